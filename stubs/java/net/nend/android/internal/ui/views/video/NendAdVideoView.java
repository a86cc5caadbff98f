// Stand-in for the nend SDK's NendAdVideoView: a plain view with the playback callback interface `a` (no nend ad network here).
package net.nend.android.internal.ui.views.video;

import android.content.Context;
import android.view.View;

public class NendAdVideoView extends View {
    public NendAdVideoView(Context context) {
        super(context);
    }

    // Playback callbacks, implemented by net.nend.android.a.b.a.VideoEventListener.
    public interface a {
        void onProgress(int progressMsec, int remainingMsec);

        void onPrepared();

        void onStartPlay();

        void onCompletion(int seekTimeMsec, boolean isCompletion);

        void onError(int errorCode, String errorMessage);
    }
}
