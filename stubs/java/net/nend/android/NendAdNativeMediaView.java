// Stand-in for the nend SDK's NendAdNativeMediaView: the plain view the native video ad view m extends (no nend ad network here).
package net.nend.android;

import android.content.Context;
import android.widget.FrameLayout;

public class NendAdNativeMediaView extends FrameLayout {
    public NendAdNativeMediaView(Context context) {
        super(context);
    }
}
