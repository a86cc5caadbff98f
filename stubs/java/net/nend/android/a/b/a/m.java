// Stand-in for the nend SDK's internal native media view m: the fields and methods VideoEventListener and MediaResultReceiver touch, doing nothing (no nend ad network here).
package net.nend.android.a.b.a;

import android.content.Context;
import android.view.View;

import net.nend.android.NendAdNativeMediaView;
import net.nend.android.internal.ui.views.video.NendAdVideoView;

class m extends NendAdNativeMediaView {
    // The video ad behind the view: b.getSeekTime(), b.a(a) and b.a(a, clickUrl, true).
    interface VideoAd {
        int getSeekTime();

        void a(Context context);

        void a(Context context, String clickUrl, boolean b);
    }

    // Told when the full-screen player closes (result code 1).
    interface StateListener {
        void onCloseFullScreen(NendAdNativeMediaView view);
    }

    Context a;
    VideoAd b;
    NendAdVideoView c;
    View d;
    boolean f;
    int g;
    int h;
    boolean n;
    boolean o;
    StateListener p;

    m(Context context) {
        super(context);
        this.a = context;
    }

    void a(int seekTimeMsec, boolean isCompletion, StateListener listener, boolean flag) {
    }

    void b(int width, int height) {
    }

    void b(int seekTimeMsec) {
    }

    void c(int seekTimeMsec) {
    }

    void d() {
    }

    void e() {
    }

    void j() {
    }

    void k() {
    }

    void l() {
    }

    void n() {
    }

    static void access$4800(m view, int progressMsec, int remainingMsec) {
    }

    static void access$4900(m view, int errorCode, String errorMessage) {
    }
}
