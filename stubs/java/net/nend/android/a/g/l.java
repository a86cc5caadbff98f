// Stand-in for the nend SDK's internal logger l: writes the message to the log (no nend ad network here).
package net.nend.android.a.g;

import android.util.Log;

public final class l {
    private static final String TAG = "nend";

    private l() {
    }

    public static void a(String message) {
        Log.d(TAG, message);
    }
}
