// Stand-in for Google Mobile Ads' NativeExpressAdView: a plain grey "広告" box in the list (no ad network here).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressAdView extends FrameLayout {
    public NativeExpressAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("広告");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(adSize.widthDp > 0 ? Math.round(adSize.widthDp * density) : 0);
        setMinimumHeight(adSize.heightDp > 0 ? Math.round(adSize.heightDp * density) : 0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        // Nothing to fetch; the placeholder is already drawn.
    }
}
