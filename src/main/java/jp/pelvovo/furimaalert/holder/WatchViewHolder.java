/*
 * Binds one WatchSetting to a RecyclerView row. The constructor looks up the row's child views
 * once. refresh stores the setting, fills the title and the new-arrival badge, shows or hides the
 * on/off area according to SharedData.loadWatchListSwitchEnable(), and attaches click listeners.
 * Tapping the row passes the bound setting to the listener. Tapping the on or off button flips the
 * setting's enable flag in place, swaps which button shows, and then reports the new state to the
 * listener.
 */
package jp.pelvovo.furimaalert.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.model.WatchSetting;

public class WatchViewHolder extends RecyclerView.ViewHolder {
    /**
     * Callbacks the owner supplies: one for a tap on the whole row, and one for a toggle, which
     * receives the already-updated setting and its new enable value.
     */
    public interface OnClickWatchViewHolder {
        void onClickWatchViewHolder(WatchSetting watchSetting);
        void onClickWatchOnOff(WatchSetting watchSetting, boolean enable);
    }

    public View view;
    OnClickWatchViewHolder clickListener;
    TextView titleTextView;
    ImageView newImageView;
    ViewGroup watchEnableLayout;
    ImageButton watchOnImageView;
    ImageButton watchOffImageView;

    /**
     * The click handlers read this field when clicked, not when attached, so they act on the most
     * recently bound setting.
     */
    public WatchSetting data;

    public WatchViewHolder(@NonNull View itemView, OnClickWatchViewHolder listener) {
        super(itemView);

        view = itemView;
        clickListener = listener;
        titleTextView = itemView.findViewById(R.id.titleTextView);
        newImageView = itemView.findViewById(R.id.newImageView);
        watchEnableLayout = itemView.findViewById(R.id.watchEnableLayout);
        watchOnImageView = itemView.findViewById(R.id.watchOn);
        watchOffImageView = itemView.findViewById(R.id.watchOff);

        FurimaAlert.setFontFamily(titleTextView, false);
    }

    @NonNull
    @Override
    public String toString() {
        // Appends the bound setting's id in quotes; data must be non-null when this is called.
        return super.toString() + " '" + data.id+ "'";
    }

    public void refresh(WatchSetting newData){
        data = newData;
        // A null setting only replaces the binding; the views and handlers keep what the previous
        // bind set up.
        if(data == null){
            return;
        }

        titleTextView.setText(data.name);
        // The badge shows only for a positive count, e.g. 3 shows it and 0 hides it.
        newImageView.setVisibility(data.newArrivalCount > 0 ? View.VISIBLE : View.GONE);
        if(SharedData.loadWatchListSwitchEnable()) {
            watchEnableLayout.setVisibility(View.VISIBLE);
        }else{
            watchEnableLayout.setVisibility(View.GONE);
        }
        // Must come after the assignment to data, because it reads data.enable.
        updateWatchOnOff();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClickWatchViewHolder(data);
            }
        });

        watchOnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on button is visible while the setting is enabled, so tapping it turns the
                // watch off; the off button does the reverse.
                setWatchOnOff(false);
            }
        });

        watchOffImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWatchOnOff(true);
            }
        });
    }

    private void updateWatchOnOff(){
        if(data.enable){
            watchOnImageView.setVisibility(View.VISIBLE);
            watchOffImageView.setVisibility(View.GONE);
        }else{
            watchOnImageView.setVisibility(View.GONE);
            watchOffImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the model first, then the buttons, then notifies, so the listener receives a setting
     * that is already updated.
     */
    private void setWatchOnOff(boolean enable){
        data.enable = enable;
        updateWatchOnOff();
        clickListener.onClickWatchOnOff(data, enable);
    }
}
