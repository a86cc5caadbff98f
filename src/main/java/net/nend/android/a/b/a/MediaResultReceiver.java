/*
 * Dispatches integer result codes, delivered on the given Handler, to the owning m instance,
 * reading Bundle extras for some codes. Codes 1 and 13 are handled even when owner.b is null, and
 * every other code is then ignored. That guard keeps the owner.b calls for codes 2 and 3 from
 * running on null. Codes 2 and 3 set owner.n to true, which changes how a later code 12 ends.
 */
package net.nend.android.a.b.a;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;

import net.nend.android.NendAdNativeMediaView;

class MediaResultReceiver extends ResultReceiver {
    final m owner;

    MediaResultReceiver(m owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // For example, code 11 with owner.b null does nothing, while code 13 with owner.b and
        // owner.c both null reaches the error branch.
        if (this.owner.b != null || resultCode == 1 || resultCode == 13) {
            if (resultCode != 1) {
                if (resultCode != 2) {
                    if (resultCode != 3) {
                        switch (resultCode) {
                            case 10:
                                // The owner's own size is passed unless owner.c is set, in which
                                // case c's width and height are used.
                                View changedView = this.owner;
                                if (this.owner.c != null) {
                                    changedView = this.owner.c;
                                }
                                this.owner.b(changedView.getWidth(), changedView.getHeight());
                                return;
                            case 11:
                                // Reuses the stored position owner.h with the fresh remainingMsec
                                // extra; VideoEventListener.onProgress keeps h current.
                                m.access$4800(this.owner, this.owner.h, resultData.getInt("remainingMsec"));
                                return;
                            case 12:
                                boolean isCompletion = resultData.getBoolean("isCompletion");
                                this.owner.a(this.owner.g, isCompletion, this.owner.p, this.owner.o);
                                // When incomplete with n false, c(g) runs and n stays false;
                                // otherwise n is cleared and d() runs, so after a code 2 or 3 the
                                // next incomplete code 12 takes the d() path once.
                                if (!isCompletion) {
                                    if (!this.owner.n) {
                                        this.owner.c(this.owner.g);
                                        return;
                                    }
                                }
                                this.owner.n = false;
                                this.owner.d();
                                return;
                            case 13:
                                // A non-null c takes precedence over b, and only when both are
                                // null are errorCode and errorMessage forwarded, the same call
                                // VideoEventListener.onError makes.
                                if (this.owner.c != null) {
                                    this.owner.e();
                                    this.owner.l();
                                    return;
                                } else if (this.owner.b != null) {
                                    this.owner.j();
                                    return;
                                } else {
                                    m.access$4900(this.owner, resultData.getInt("errorCode"), resultData.getString("errorMessage"));
                                    return;
                                }
                            default:
                                return;
                        }
                    } else {
                        this.owner.b.a(this.owner.a);
                        this.owner.n = true;
                        return;
                    }
                } else {
                    this.owner.b.a(this.owner.a, resultData.getString("click_url"), true);
                    this.owner.n = true;
                    return;
                }
            } else {
                // Clears o first; j() runs only when c is null and b is set, then
                // onCloseFullScreen is called on p if p is set.
                this.owner.o = false;
                if (this.owner.c == null && this.owner.b != null) {
                    this.owner.j();
                }
                if (this.owner.p != null) {
                    this.owner.p.onCloseFullScreen((NendAdNativeMediaView) this.owner);
                }
            }
        }
    }
}
