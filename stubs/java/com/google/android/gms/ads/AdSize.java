// Stand-in for Google Mobile Ads' AdSize: a width and height in dp, FULL_WIDTH for the parent's width (no ad network here).
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final AdSize BANNER = new AdSize(320, 50);

    // Read by the stand-in ad views to size their placeholder.
    final int widthDp;
    final int heightDp;

    public AdSize(int width, int height) {
        this.widthDp = width;
        this.heightDp = height;
    }
}
