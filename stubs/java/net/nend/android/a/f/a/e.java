// Stand-in for the nend SDK's internal view helper e: a(width, height, view) leaves the view as it is (no nend ad network here).
package net.nend.android.a.f.a;

import android.view.View;

public final class e {
    private e() {
    }

    public static void a(int width, int height, View view) {
    }
}
