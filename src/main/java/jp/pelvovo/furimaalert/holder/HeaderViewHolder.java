/*
 * Holds a section header row whose text is the name from HeaderViewHolderData. The font is set
 * once in the constructor, and refresh only changes the text.
 */
package jp.pelvovo.furimaalert.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    /**
     * A plain id/name pair: the name is displayed, and the id appears only in toString.
     */
    public static class HeaderViewHolderData {
        public String id;
        public String name;

        public HeaderViewHolderData(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public View mView;
    public HeaderViewHolderData data;

    LinearLayout layout;
    TextView nameTextView;

    public HeaderViewHolder(View view) {
        super(view);
        this.mView = view;

        layout = view.findViewById(R.id.sectionLayout);
        nameTextView = view.findViewById(R.id.name);
        FurimaAlert.setFontFamily(nameTextView, true);
    }

    @Override
    public String toString() {
        // data stays null until refresh runs, so calling toString before that throws
        // NullPointerException.
        return super.toString() + " '" + data.id + "'";
    }

    public void refresh(HeaderViewHolderData data) {
        this.data = data;

        nameTextView.setText(this.data.name);
    }
}
