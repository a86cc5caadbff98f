/*
 * Renders one saved search as a single line of text that sums up its keyword and filters. Taps on
 * the row go to the listener with that search.
 */
package jp.pelvovo.furimaalert.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.model.ConditionType;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.ShippingPayer;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    public interface OnClickHistoryViewHolder {
        void onClickHistoryViewHolder(SearchWord searchword);
    }

    public View view;

    public SearchWord data;
    OnClickHistoryViewHolder clickListener;
    TextView titleTextView;

    public HistoryViewHolder(View view, OnClickHistoryViewHolder cl) {
        super(view);
        this.view = view;
        this.clickListener = cl;

        this.titleTextView = view.findViewById(R.id.titleTextView);
        FurimaAlert.setFontFamily(this.titleTextView, false);
    }

    public void refresh(SearchWord data) {
        this.data = data;

        String searchText = this.data.keyword;

        // 除外ワード
        if(this.data.excludeWord.length() > 0) {
            // excludeWord must not be null; an empty string adds nothing.
            searchText += " -("+this.data.excludeWord+")";
        }

        // 価格
        if(this.data.minPrice != 0 || this.data.maxPrice != 0) {
            String minPriceStr = (this.data.minPrice > 0)? String.valueOf(this.data.minPrice)+"円" : "";
            String maxPriceStr = (this.data.maxPrice > 0)? String.valueOf(this.data.maxPrice)+"円" : "";
            // If either bound is non-zero, the range is shown, and a bound at 0 stays blank. For
            // example, keyword "bag", exclude "red", min 1000, max 0 gives "bag -(red) [1000円～]".
            searchText += " ["+minPriceStr+"～"+maxPriceStr+"]";
        }

        // 商品状態
        if(this.data.conditionType != ConditionType.NONE) {
            // The condition and shipping tags follow with no space, each only when it is not NONE.
            searchText += "["+this.data.conditionType.getName()+"]";
        }

        // 配送料
        if(this.data.shippingPayer != ShippingPayer.NONE) {
            searchText += "["+this.data.shippingPayer.getName()+"]";
        }

        this.titleTextView.setText(searchText);

        // クリック
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the SearchWord parameter captured at this refresh, which is the same object
                // stored in the data field.
                clickListener.onClickHistoryViewHolder(data);
            }
        });
    }
}
