/*
 * Edits which marketplaces the user wants watched, stored as a bitmask of FurimaType int values.
 * onCreateView ticks each switch from the mask that SharedData.loadTargetFurima returns and hides
 * the rows of marketplaces not set in FurimaAlert.gEnableFurima. Each row's hint button shows a
 * localized title and description. saveSetting rebuilds the mask from the switches and refuses an
 * empty selection with a hint dialog. Otherwise it sends the mask through httpUpdateUser, and only
 * an "ok" answer shows a toast and closes the screen.
 */
package jp.pelvovo.furimaalert.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.model.FurimaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FurimaSettingFragment#newInstance} factory method to create an instance of this fragment.
 */
public class FurimaSettingFragment extends TabChildFragment {
	// Views
	private Switch frilSwitch;
	private Switch otamartSwitch;
	private Switch mercariSwitch;
	private Switch yafuokuSwitch;
	private Switch mobaokuSwitch;
	private Switch paypaySwitch;
	private Button saveBtn;

	public FurimaSettingFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FurimaSettingFragment.
	 */
	public static FurimaSettingFragment newInstance() {
		FurimaSettingFragment fragment = new FurimaSettingFragment();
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

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_furima_setting, container, false);

		// Each switch id is paired with its FurimaType by hand here, and that type's row (furimaN)
		// and hint (hintN) ids use the same number. Adding a marketplace means wiring all three
		// the same way.
		mercariSwitch = view.findViewById(R.id.switch1);
		frilSwitch = view.findViewById(R.id.switch2);
		otamartSwitch = view.findViewById(R.id.switch5);
		yafuokuSwitch = view.findViewById(R.id.switch7);
		mobaokuSwitch = view.findViewById(R.id.switch8);
		paypaySwitch = view.findViewById(R.id.switch3);
		saveBtn = view.findViewById(R.id.saveBtn);

		// Save
		saveBtn.setOnClickListener(
			new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveSetting();
				}
			}
		);

		{
			int target = SharedData.loadTargetFurima();
			// A switch starts checked when its type's bit is in the saved mask. For example, a
			// mask holding only the Mercari and Paypay bits checks just those two switches.
			mercariSwitch.setChecked((FurimaType.Mercari.getInt() & target) > 0);
			frilSwitch.setChecked((FurimaType.Fril.getInt() & target) > 0);
			otamartSwitch.setChecked((FurimaType.Otamart.getInt() & target) > 0);
			yafuokuSwitch.setChecked((FurimaType.Yafuoku.getInt() & target) > 0);
			mobaokuSwitch.setChecked((FurimaType.Mobaoku.getInt() & target) > 0);
			paypaySwitch.setChecked((FurimaType.Paypay.getInt() & target) > 0);
			// A row missing from gEnableFurima is hidden, but its switch still holds the saved
			// state, so saveSetting can still include that hidden type's value.
			view.findViewById(R.id.furima1).setVisibility((FurimaAlert.gEnableFurima & FurimaType.Mercari.getInt()) > 0 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.furima2).setVisibility((FurimaAlert.gEnableFurima & FurimaType.Fril.getInt()) > 0 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.furima5).setVisibility((FurimaAlert.gEnableFurima & FurimaType.Otamart.getInt()) > 0 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.furima7).setVisibility((FurimaAlert.gEnableFurima & FurimaType.Yafuoku.getInt()) > 0 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.furima8).setVisibility((FurimaAlert.gEnableFurima & FurimaType.Mobaoku.getInt()) > 0 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.furima3).setVisibility((FurimaAlert.gEnableFurima & FurimaType.Paypay.getInt()) > 0 ? View.VISIBLE : View.GONE);
		}

		// Each hint button is paired explicitly with its own localizedStr title and spec keys,
		// whose numbers differ from the view id numbers.
		view.findViewById(R.id.hint1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("furima1_title"), FurimaAlert.localizedStr("furima1_spec"), null);
			}
		});
		view.findViewById(R.id.hint2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("furima2_title"), FurimaAlert.localizedStr("furima2_spec"), null);
			}
		});
		view.findViewById(R.id.hint5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("furima16_title"), FurimaAlert.localizedStr("furima16_spec"), null);
			}
		});
		view.findViewById(R.id.hint7).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("furima64_title"), FurimaAlert.localizedStr("furima64_spec"), null);
			}
		});
		view.findViewById(R.id.hint8).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("furima128_title"), FurimaAlert.localizedStr("furima128_spec"), null);
			}
		});
		view.findViewById(R.id.hint3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("furima4_title"), FurimaAlert.localizedStr("furima4_spec"), null);
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Returns an empty string when detached, since getString needs the activity.
	 */
	@Override
	public String getToolbarTitle() {
		if (null != getActivity()) {
			return getActivity().getString(R.string.other_settings_furima);
		}
		return "";
	}

	/**
	 * Builds the mask by adding each checked switch's type value. With only Mercari and Fril
	 * checked, target equals Mercari.getInt() plus Fril.getInt().
	 */
	public void saveSetting() {

		int target = 0;
		if (mercariSwitch.isChecked()) {
			target += FurimaType.Mercari.getInt();
		}
		if (frilSwitch.isChecked()) {
			target += FurimaType.Fril.getInt();
		}
		if (otamartSwitch.isChecked()) {
			target += FurimaType.Otamart.getInt();
		}
		if (yafuokuSwitch.isChecked()) {
			target += FurimaType.Yafuoku.getInt();
		}
		if (mobaokuSwitch.isChecked()) {
			target += FurimaType.Mobaoku.getInt();
		}
		if (paypaySwitch.isChecked()) {
			target += FurimaType.Paypay.getInt();
		}

		// With nothing selected no request is sent, and a hint dialog is shown on the child
		// fragment manager instead.
		if (target == 0) {
			HintDialogFragment
				.newInstance(getString(R.string.toast_valid_appsetting))
				.show(getChildFragmentManager(), "TAG");
			return;
		}

		// Update furima settings.
		FurimaAlert.httpUpdateUser(target, getActivity(), new FurimaAlert.OnApiResultCallback() {
			@Override
			public void onResult(JSONObject results) {
				// Any result other than "ok", or a response without a result key (its
				// JSONException is swallowed), leaves the screen open with no message.
				try {
					if (results.getString("result").equals("ok")) {
						// Show Toast for successed update.
						FurimaAlert.showToast(getString(R.string.toast_appsetting_update), Toast.LENGTH_LONG);

						// close this fragment
						closeFragment();
					}
				} catch (JSONException e) {
				}
			}
		});

	}

}
