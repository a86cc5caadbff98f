/*
 * Forwards video view events to the owning m instance. Progress is stored in owner.h and sent
 * through m.access$4800, the call MediaResultReceiver's code 11 also makes. Errors take the same
 * m.access$4900 route as that receiver's code 13 fallback.
 */
package net.nend.android.a.b.a;

import android.animation.ObjectAnimator;
import android.view.View;

import net.nend.android.internal.ui.views.video.NendAdVideoView;

class VideoEventListener implements NendAdVideoView.a {
    final m owner;

    VideoEventListener(m owner) {
        this.owner = owner;
    }

    public void onProgress(int progressMsec, int remainingMsec) {
        this.owner.h = progressMsec;
        m.access$4800(this.owner, progressMsec, remainingMsec);
    }

    public void onPrepared() {
        // Passes b.getSeekTime() to c before k() runs.
        this.owner.c(this.owner.b.getSeekTime());
        this.owner.k();
    }

    public void onStartPlay() {
        // Reads owner.c's size directly, so c must be non-null here, unlike MediaResultReceiver
        // code 10, which falls back to the owner's size.
        this.owner.b(this.owner.c.getWidth(), this.owner.c.getHeight());
        // The one-second alpha fade from 0 to 1 runs only when d is not already visible.
        if (this.owner.d.getVisibility() != View.VISIBLE) {
            net.nend.android.a.f.a.e.a(this.owner.getWidth(), this.owner.getHeight(), this.owner.d);
            ObjectAnimator imageFadeinAnimator = ObjectAnimator.ofFloat(this.owner.d, "alpha", 0.0f, 1.0f);
            imageFadeinAnimator.setDuration(1000);
            imageFadeinAnimator.setStartDelay(0);
            // Animator events go to a new h bound to this listener.
            imageFadeinAnimator.addListener(new h(this));
            imageFadeinAnimator.start();
        }
        // n() runs whether or not the fade was started.
        this.owner.n();
    }

    public void onCompletion(int seekTimeMsec, boolean isCompletion) {
        // Passes false as the last argument, where MediaResultReceiver code 12 passes owner.o.
        this.owner.a(seekTimeMsec, isCompletion, this.owner.p, false);
        net.nend.android.a.g.l.a("onCompletion isWindowVisible: " + this.owner.f);
        // b(0) and l() run only when playback completed and f is true; a completion while f is
        // false is only recorded and logged.
        if (this.owner.f && isCompletion) {
            this.owner.b(0);
            this.owner.l();
        }
    }

    public void onError(int errorCode, String errorMessage) {
        m.access$4900(this.owner, errorCode, errorMessage);
    }
}
