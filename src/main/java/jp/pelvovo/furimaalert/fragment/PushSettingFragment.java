/*
 * Lets the user turn two push notification options on or off, price and thumbnail image. The
 * switches start from the setting stored in SharedData, and the choice goes to the server when the
 * user taps save. Only when the server replies with "result" equal to "ok" is a setting stored,
 * built from the response rather than the switches. A toast is then shown and the fragment closed.
 * On any other reply the screen stays open and nothing is stored.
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
import jp.pelvovo.furimaalert.model.PushSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSettingFragment extends TabChildFragment {

    private Switch priceSwitch;
    private Switch thumbnailSwitch;

    public static PushSettingFragment newInstance() {
        PushSettingFragment fragment = new PushSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_setting, container, false);
        // switch1 controls the price option and switch2 the thumbnail image option.
        priceSwitch = view.findViewById(R.id.switch1);
        thumbnailSwitch = view.findViewById(R.id.switch2);
        FurimaAlert.setFontFamilyChildren((ViewGroup)view, false);
        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSetting();
            }
        });

        // The switches take the stored values, not the server's, when the view is created.
        PushSetting setting = SharedData.loadPushSetting();
        priceSwitch.setChecked(setting.pushPriceEnable);
        thumbnailSwitch.setChecked(setting.pushImageEnable);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getToolbarTitle() {
        String title = "";
        if (getActivity() != null) {
            title = getActivity().getString(R.string.other_settings_push);
        }
        return title;
    }

    public void saveSetting() {

        // Sends the current switch states with the activity as context, and the reply arrives in
        // onResult.
        FurimaAlert.httpPushPriceSetting(priceSwitch.isChecked(),
                                         thumbnailSwitch.isChecked(),
                                         getActivity(),
                                         new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    if (response.getString("result").equals("ok")) {
                        // Storing a PushSetting parsed from the response keeps local data matching
                        // what the server accepted. A missing "result" throws JSONException, which
                        // is swallowed below.
                        SharedData.savePushSetting(new PushSetting(response));
                        FurimaAlert.showToast(getString(R.string.toast_pushsetting_update), Toast.LENGTH_LONG);
                        closeFragment();
                    }
                } catch (JSONException e) {

                }
            }
        });
    }
}
