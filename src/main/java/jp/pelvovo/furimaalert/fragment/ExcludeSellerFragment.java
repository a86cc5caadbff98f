/*
 * Lists the sellers excluded from one watch setting and lets the user open a seller's page or lift
 * the exclusion. onCreateView finds the setting whose id matches the watch_id argument in
 * FurimaAlert's shared list. refreshListView then turns that setting's excludeSeller string into
 * Seller rows through createSellerList. Row taps come back through the
 * OnClickExcludeSellerViewHolder callbacks, and a removal calls the block-seller API with false,
 * writes the returned exclusion string into the shared setting and rebuilds the list.
 */
package jp.pelvovo.furimaalert.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.holder.ExcludeSellerViewHolder;
import jp.pelvovo.furimaalert.holder.MyRecyclerViewAdapter;
import jp.pelvovo.furimaalert.model.FurimaType;
import jp.pelvovo.furimaalert.model.Seller;
import jp.pelvovo.furimaalert.model.WatchSetting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ExcludeSellerFragment#newInstance} factory method to create an instance of this fragment.
 */
public class ExcludeSellerFragment extends TabChildFragment implements ExcludeSellerViewHolder.OnClickExcludeSellerViewHolder {

	// the ARG parameters for this fragment.
	private final static String ARG_WATCH_ID = "watch_id";

	// Object.
	private WatchSetting watchSetting;

	// Views.
	private RecyclerView recyclerView;

	private String argWatchId;

	public ExcludeSellerFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 *
	 * @param watch_id Watch ID.
	 * @return A new instance of this.
	 */
	public static ExcludeSellerFragment newInstance(String watch_id) {
		ExcludeSellerFragment fragment = new ExcludeSellerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_WATCH_ID, watch_id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			argWatchId = getArguments().getString(ARG_WATCH_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
		recyclerView = view.findViewById(R.id.list);
		// Linear search by id. A null or unknown watch id leaves watchSetting null.
		for (WatchSetting setting : FurimaAlert.getWatchSettingList()) {
			if (setting.id.equals(argWatchId)) {
				watchSetting = setting;
				break;
			}
		}

		// With no matching setting the fragment closes itself and no adapter is attached, and
		// getToolbarTitle then falls back to an empty string.
		if (null == watchSetting) {
			closeFragment();
			return view;
		}

		setBaseLayoutClickHideKeyboard(view);

		refreshListView();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// 除外してある出品者のリスト用Adapter
	public class ExcludeSellerViewAdapter extends MyRecyclerViewAdapter {

		ExcludeSellerViewHolder.OnClickExcludeSellerViewHolder listener;

		public ExcludeSellerViewAdapter(List<IBindData> dataList, ExcludeSellerViewHolder.OnClickExcludeSellerViewHolder listener) {
			super(dataList);
			this.listener = listener;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == VIEW_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_exclude_seller, parent, false);
				return new ExcludeSellerViewHolder(view, listener);
			}
			return super.onCreateViewHolder(parent, viewType);
		}

		/**
		 * Only VIEW_ITEM rows carry a Seller, so other row types are bound only by the base
		 * adapter.
		 */
		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			IBindData data = dataList.get(position);
			if (data.getBindDataType() == VIEW_ITEM) {
				((ExcludeSellerViewHolder)holder).refresh((Seller)((BindDataItem)data).data);
			}
		}
	}

	@Override
	public void onClickExcludeSellerViewHolder(Seller seller) {
		FurimaAlert.openSellerDetail(seller.id, seller.furimaType);
	}

	@Override
	public void onClickExcludeSellerRemove(Seller seller) {
		// Passing false asks the server to lift the block. The list changes only after the server
		// answers "ok".
		FurimaAlert.httpWatchBlockSeller(argWatchId, seller.furimaType, seller.id, false, getActivity(), new FurimaAlert.OnApiResultCallback() {
			@Override
			public void onResult(JSONObject results) {
				// A missing result, watch_id or exclude_seller key throws JSONException, which is
				// swallowed, so the list just stays as it was.
				try {
					if (results.getString("result").equals("ok")) {
						String watch_id = results.getString("watch_id");
						String exclude_seller = results.getString("exclude_seller");
						WatchSetting update_watch_setting = null;
						// Copies the returned exclusion string onto the setting named by the
						// response's watch_id. The loop stops at the first setting whose id equals
						// this screen's id, and that setting becomes watchSetting.
						for (WatchSetting setting : FurimaAlert.getWatchSettingList()) {
							if (setting.id.equals(watch_id)) {
								setting.excludeSeller = exclude_seller;
							}
							if (setting.id.equals(argWatchId)) {
								update_watch_setting = setting;
								break;
							}
						}
						if (null != update_watch_setting) {
							watchSetting = update_watch_setting;
							refreshListView();
						}
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	@Override
	public String getToolbarTitle() {
		if (null != watchSetting) {
			return watchSetting.name;
		}
		return "";
	}

	/**
	 * Builds a fresh adapter on every call rather than updating the old one's data.
	 */
	private void refreshListView() {
		List<MyRecyclerViewAdapter.IBindData> bindDataList = new ArrayList<>();
		List<Seller> list = createSellerList();
		for (int i = 0; i < list.size(); i++) {
			Seller seller = list.get(i);
			bindDataList.add(new MyRecyclerViewAdapter.BindDataItem(seller, MyRecyclerViewAdapter.VIEW_ITEM));
		}

		ExcludeSellerViewAdapter adapter = new ExcludeSellerViewAdapter(bindDataList, this);

		// Once an adapter is attached, swapAdapter replaces it, and false means the existing views
		// are not all forcibly recycled first.
		ExcludeSellerViewAdapter rvAdapter = (ExcludeSellerViewAdapter)recyclerView.getAdapter();
		if (null != rvAdapter) {
			recyclerView.swapAdapter(adapter, false);
		} else {
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * excludeSeller is a comma-separated list of "type&id" pairs. For example, "1&abc,2&xyz"
	 * yields two Sellers with empty names, and an entry without exactly one '&' is skipped. A
	 * non-numeric type part makes parseInt throw NumberFormatException.
	 */
	private List<Seller> createSellerList() {
		List<Seller> exclude_seller = new ArrayList<>();
		// An empty string gives an empty list. Without this check split would return one empty
		// entry, which the two-part check would also drop.
		if (watchSetting.excludeSeller.length() > 0) {
			String[] exclude_seller_array = watchSetting.excludeSeller.split(",");
			for (String exclude_data : exclude_seller_array) {
				String[] data = exclude_data.split("&");
				if (data.length == 2) {
					int type = Integer.parseInt(data[0]);
					String id = data[1];
					exclude_seller.add(new Seller(id, "", FurimaType.valueOf(type)));
				}
			}
		}
		return exclude_seller;
	}

}
