/*
 * Lets the user toggle two display preferences and persist them. onCreateView inflates the layout,
 * applies the app font to its children and sets both switches from SharedData. The save button
 * writes both switch states back to SharedData, shows a long toast and closes this child screen.
 */
package jp.pelvovo.furimaalert.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;

public class UISettingFragment extends TabChildFragment {

    private Switch watchListOnOffSwitch;
    private Switch itemDeleteConfirmSwitch;

    public static UISettingFragment newInstance() {
        UISettingFragment fragment = new UISettingFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ui_setting, container, false);

        watchListOnOffSwitch = view.findViewById(R.id.switch1);
        itemDeleteConfirmSwitch = view.findViewById(R.id.switch2);

        FurimaAlert.setFontFamilyChildren((ViewGroup) view, false);

        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSetting();
            }
        });

        // The switches reflect stored values each time the view is built, so toggles left unsaved
        // are replaced by the stored values when the view is rebuilt.
        watchListOnOffSwitch.setChecked(SharedData.loadWatchListSwitchEnable());
        itemDeleteConfirmSwitch.setChecked(SharedData.loadItemDeleteConfirmEnable());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Read by the parent's setupToolbar; returns an empty title when detached, since getActivity
     * is then null.
     */
    @Override
    public String getToolbarTitle() {
        if (getActivity() != null) {
            return getActivity().getString(R.string.other_settings_ui);
        }
        return "";
    }

    /**
     * Both switches are saved together and only when this runs, and the screen closes right after
     * the toast.
     */
    public void saveSetting() {
        SharedData.saveWatchListSwitchEnable(
                watchListOnOffSwitch.isChecked());
        SharedData.saveItemDeleteConfirmEnable(
                itemDeleteConfirmSwitch.isChecked());

        FurimaAlert.showToast(
                getString(R.string.toast_uisetting_update),
                Toast.LENGTH_LONG);

        closeFragment();
    }
}
