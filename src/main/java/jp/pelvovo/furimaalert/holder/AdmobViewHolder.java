/*
 * Hosts a native express ad in a list row. The constructor builds the ad view in code, fills
 * adContainer with it, and fixes its size and unit id; refresh then loads the given AdRequest into
 * it.
 */
package jp.pelvovo.furimaalert.holder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import jp.pelvovo.furimaalert.R;

public class AdmobViewHolder extends RecyclerView.ViewHolder {
    public View view;

    NativeExpressAdView adView;

    public AdmobViewHolder(View view, String unitId) {
        super(view);
        this.view = view;

        adView = new NativeExpressAdView(view.getContext());
        ViewGroup adContainer = view.findViewById(R.id.adContainer);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adContainer.addView(adView);

        // The ad is full container width by 100 dp. Size and unit id are set here, once per
        // holder, because the ads SDK needs both before loadAd.
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 100));
        adView.setAdUnitId(unitId);
    }

    public void refresh(AdRequest adRequest) {
        adView.loadAd(adRequest);
    }
}
