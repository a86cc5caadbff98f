/*
 * Binds one excluded seller to a list row: its id text, its marketplace icon, and its icon image,
 * which loads asynchronously when a URL is available. Taps on the remove button and on the whole
 * row go to the listener with the seller currently bound.
 */
package jp.pelvovo.furimaalert.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.model.Seller;

public class ExcludeSellerViewHolder extends RecyclerView.ViewHolder {
    public View view;

    public interface OnClickExcludeSellerViewHolder {
        void onClickExcludeSellerViewHolder(Seller data);

        void onClickExcludeSellerRemove(Seller data);
    }

    public Seller data;
    OnClickExcludeSellerViewHolder clickListener;

    public ExcludeSellerViewHolder(View view, OnClickExcludeSellerViewHolder cl) {
        super(view);
        this.view = view;
        this.clickListener = cl;
    }

    public void refresh(Seller data) {
        // The seller is kept in a field because the click listeners read
        // ExcludeSellerViewHolder.this.data at tap time. So a reused holder reports the seller
        // from its latest refresh.
        this.data = data;

        TextView sellerIdTextView = view.findViewById(R.id.seller_id);
        sellerIdTextView.setText(this.data.id);
        FurimaAlert.setFontFamily(sellerIdTextView, false);

        ImageView furimaTypeImageView = view.findViewById(R.id.furima_type);
        FurimaAlert.setFurimaTypeImage(furimaTypeImageView, this.data.furimaType);

        // 画像URL
        ImageView sellerIconView = view.findViewById(R.id.seller_icon);
        // The result must not be null; an empty string hides the icon instead of loading it.
        final String iconUrl = FurimaAlert.getSellerImageUrl(data.id, data.furimaType);
        if(iconUrl.length() > 0){
            FurimaAlert.asyncLoadImage(iconUrl, sellerIconView, null);
            // Visibility is set in both branches because the holder is reused. Otherwise a row
            // without an icon URL could keep a previous seller's visible icon.
            sellerIconView.setVisibility(View.VISIBLE);
        } else {
            sellerIconView.setVisibility(View.GONE);
        }

        Button removeBtn = view.findViewById(R.id.remove_btn);
        // Listeners are reassigned on every refresh; each call replaces the previous listener
        // instead of adding another.
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClickExcludeSellerRemove(ExcludeSellerViewHolder.this.data);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClickExcludeSellerViewHolder(ExcludeSellerViewHolder.this.data);
            }
        });
    }
}
