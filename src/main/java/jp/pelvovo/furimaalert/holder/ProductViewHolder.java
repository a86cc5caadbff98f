/*
 * Binds one product Item to a list row: title, price in currency format, a new-arrival badge,
 * marketplace, condition and shipping icons, an optional sold badge and an asynchronously loaded
 * thumbnail. Tapping the row opens the item's page. A seller icon, shown only for item watches
 * with a seller id, passes its tap to the listener. Views are looked up once in the constructor,
 * and refresh sets every view again on each bind because holders are reused.
 */
package jp.pelvovo.furimaalert.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.model.Item;
import jp.pelvovo.furimaalert.model.SaleStatusDiv;
import jp.pelvovo.furimaalert.model.SearchItem;
import jp.pelvovo.furimaalert.model.ShippingPayer;
import jp.pelvovo.furimaalert.model.WatchDiv;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    public interface OnClickProductViewHolder {
        void onClickProductViewHolder_Seller(final Item item);
        void onRemoveItem(Item item);
    };

    public View view;

    public Item data;
    OnClickProductViewHolder clickListener;

    ImageView newImageView;
    ImageView furimaImageView;
    TextView titleTextView;
    TextView priceTextView;
    ImageView thumbnailImageView;
    ImageView conditionTypeImage;
    ImageView shippingPayerImage;
    ImageView sellerImage;
    ImageView saleStatus;

    public ProductViewHolder(View view, OnClickProductViewHolder cl) {
        super(view);
        this.view = view;
        this.clickListener = cl;

        titleTextView = view.findViewById(R.id.titleTextView);
        priceTextView = view.findViewById(R.id.priceTextView);
        newImageView = view.findViewById(R.id.newImageView);
        furimaImageView = view.findViewById(R.id.furimaImageView);
        thumbnailImageView = view.findViewById(R.id.thumbnailImageView);
        conditionTypeImage = view.findViewById(R.id.conditionTypeImage);
        shippingPayerImage = view.findViewById(R.id.shippingPayerImage);
        sellerImage = view.findViewById(R.id.seller);
        saleStatus = view.findViewById(R.id.saleStatus);

        FurimaAlert.setFontFamily(titleTextView,false);
        FurimaAlert.setFontFamily(priceTextView,true);
    }

    @Override
    public String toString() {
        // data is null until refresh has run, so toString before that throws NullPointerException.
        return super.toString() + " '" + data.id + "'";
    }

    public void refresh(Item data, final WatchDiv watchDiv, boolean isMarkingRead) {
        this.data = data;

        this.titleTextView.setText(this.data.name);

        // The format follows the default locale; for example, price 1500 gets a yen sign and a
        // thousands separator under a Japanese locale.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        this.priceTextView.setText(numberFormat.format(this.data.price));

        // isMarkingRead hides the new badge whatever newArrival says. INVISIBLE, not GONE, keeps
        // the row layout from shifting.
        if(isMarkingRead) {
            this.newImageView.setVisibility(View.INVISIBLE);
        }
        else {
            this.newImageView.setVisibility((this.data.newArrival) ? View.VISIBLE : View.INVISIBLE);
        }
        // The drawable is cleared before the helper runs, so a reused row starts without the
        // previous item's marketplace image.
        this.furimaImageView.setImageDrawable(null);
        FurimaAlert.setFurimaTypeImage(this.furimaImageView, this.data.furimaType);

        // LEVEL_A maps to the brand-new icon, LEVEL_B through LEVEL_F to the used icon, and any
        // other value to the no-condition icon.
        switch(this.data.conditionType) {
            case LEVEL_A:
                this.conditionTypeImage.setImageResource(R.drawable.cnd_brandnew);
                break;
            case LEVEL_B:
            case LEVEL_C:
            case LEVEL_D:
            case LEVEL_E:
            case LEVEL_F:
                this.conditionTypeImage.setImageResource(R.drawable.cnd_used);
                break;
            default:
                this.conditionTypeImage.setImageResource(R.drawable.cnd_none);
        }

        // BUYER and SELLER each get their own icon, and any other payer shows the neutral icon.
        if(this.data.shippingPayer == ShippingPayer.BUYER) {
            this.shippingPayerImage.setImageResource(R.drawable.shp_buyer);
        }
        else if(this.data.shippingPayer == ShippingPayer.SELLER) {
            this.shippingPayerImage.setImageResource(R.drawable.shp_seller);
        }
        else{
            this.shippingPayerImage.setImageResource(R.drawable.shp_none);
        }

        if(saleStatus != null) {
            // Only layouts that contain saleStatus reach this cast, and there the bound item must
            // be a SearchItem or a ClassCastException is thrown. The sold badge is GONE unless the
            // status is Sold.
            SearchItem searchItem = (SearchItem)data;
            this.saleStatus.setVisibility((searchItem.saleStatus == SaleStatusDiv.Sold)? View.VISIBLE: View.GONE);
        }

        // サムネイル
        FurimaAlert.asyncLoadImage(this.data.imgUrl, this.thumbnailImageView, null);

        // タップ時の動作
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.openFurimaItemPage(data);
            }
        });

        // アイコン表示
        sellerImage.setVisibility(View.GONE);
        // The icon is hidden first so a reused row does not keep it. It is then shown only for
        // WatchDiv.Item with a non-empty sellerId, so sellerId must not be null.
        if(watchDiv == WatchDiv.Item && !this.data.sellerId.isEmpty()) {
            sellerImage.setVisibility(View.VISIBLE);
        }
        sellerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is set even while the icon is hidden, and with a null listener the
                // tap does nothing.
                if(clickListener!=null) {
                    clickListener.onClickProductViewHolder_Seller(data);
                }
            }
        });
    }
}
