// Stand-in for Google Mobile Ads' NativeExpressAdView: the AdView stand-in's plain grey "広告" box, in the list (no ad network here).
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
