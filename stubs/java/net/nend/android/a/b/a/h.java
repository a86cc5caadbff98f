// Stand-in for the nend SDK's internal animator listener h: VideoEventListener's fade-in listener, doing nothing (no nend ad network here).
package net.nend.android.a.b.a;

import android.animation.AnimatorListenerAdapter;

class h extends AnimatorListenerAdapter {
    h(VideoEventListener listener) {
    }
}
