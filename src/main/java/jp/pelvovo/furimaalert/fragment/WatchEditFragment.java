/*
 * Provides the screen for creating, editing and deleting a watch setting. A watch is either a
 * keyword search or a seller-based watch. Each of the three factories stores one kind of argument:
 * a watch id, a search-word id, or a seller. onCreateView uses these to choose which form group to
 * show and what to pre-fill. The register button passes the form through
 * getWatchSettingFromLayout, then calls the register or update API depending on whether
 * editWatchSetting was found. On success the parent WatchTabFragment takes over navigation, and
 * editWatchSetting is the shared state that separates edit mode from create mode.
 */
package jp.pelvovo.furimaalert.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.model.ConditionDir;
import jp.pelvovo.furimaalert.model.ConditionType;
import jp.pelvovo.furimaalert.model.FurimaType;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.Seller;
import jp.pelvovo.furimaalert.model.ShippingPayer;
import jp.pelvovo.furimaalert.model.WatchSetting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ウォッチ編集画面
 */
public class WatchEditFragment extends TabChildFragment {

    /**
     * Bundle keys shared by the factories and onCreate; the seller keys are only written together,
     * by newInstanceForSeller.
     */
    private static final String ARG_WATCH_ID = "watch_id";
    private static final String ARG_SEARCH_ID = "search_id";
    private static final String ARG_SELLER_ID = "seller_id";
    private static final String ARG_SELLER_NAME = "seller_name";
    private static final String ARG_FURIMA_TYPE = "furima_type";

    /**
     * registBtn is relabelled update or register in onCreateView, and deleteBtn is only visible
     * when an existing watch was loaded.
     */
    Button registBtn, deleteBtn;

    /**
     * The text of sellerIdText is the seller id that getWatchSettingFromLayout saves, so an empty
     * label means a keyword watch.
     */
    TextView sellerIdText;
    ImageView furimaTypeImage;
    /**
     * Normalised to "" in onCreate when absent, so later code can test isEmpty without a null
     * check.
     */
    private String argWatchId;
    private String argSearchId;
    /**
     * Non-null only when the fragment was opened from a seller with a non-empty id; it stays null
     * when editing an existing seller watch.
     */
    private Seller argSeller;
    /**
     * Non-null means edit mode: the register button then calls updateWatchSetting, and delete and
     * the exclude-seller editor become usable.
     */
    private WatchSetting editWatchSetting;

    ViewGroup itemWatchGroup, sellerWatchGroup;
    EditText nameEditText;
    EditText keywordEditText;
    EditText excludeEditText;
    Switch enableSwitch;
    EditText minPriceEditText;
    EditText maxPriceEditText;
    Spinner conditionTypeSpinner;
    Spinner shippingPayerSpinner;
    ViewGroup excludeSellerGroup;
    Button excludeSellerBtn;

    /**
     * Help icons, each wired in onCreateView to a message dialog for its field.
     */
    View hintNameBtn, hintKeywordBtn, hintExcludeBtn, hintPriceBtn, hintConditionTypeBtn,
            hintShippingPayerBtn, hintEnableBtn, hintExcludeSellerBtn, hintSellerBtn;


    public WatchEditFragment() {
        // Required empty public constructor
    }

    /**
     * ウォッチ編集
     * @param watchId
     */
    public static WatchEditFragment newInstance(String watchId) {
        // Only the watch id is set, so onCreate leaves the search id as "" and argSeller as null.
        WatchEditFragment fragment = new WatchEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WATCH_ID, watchId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 検索ワードからウォッチを追加
     * @param searchId
     */
    public static WatchEditFragment newInstanceForSearch(String searchId) {
        // The watch id is absent here, so the screen opens in create mode and is pre-filled from
        // the matching saved search word.
        WatchEditFragment fragment = new WatchEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_ID, searchId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * セラーからウォッチを追加
     * @param sellerId
     * @param sellerName
     * @param furimaType
     */
    public static WatchEditFragment newInstanceForSeller(String sellerId, String sellerName, int furimaType) {
        // The marketplace type is passed as an int and turned back into a FurimaType in onCreate.
        WatchEditFragment fragment = new WatchEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELLER_ID, sellerId);
        args.putString(ARG_SELLER_NAME, sellerName);
        args.putInt(ARG_FURIMA_TYPE, furimaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instances are expected to come from one of the factories, because onCreateView calls
        // isEmpty on argWatchId and argSearchId.
        if (getArguments() != null) {
            argWatchId = getArguments().getString(ARG_WATCH_ID);
            argSearchId = getArguments().getString(ARG_SEARCH_ID);
            if (argWatchId == null) {
                argWatchId = "";
            }
            if (argSearchId == null) {
                argSearchId = "";
            }
            String sellerId = getArguments().getString(ARG_SELLER_ID);
            // A null or empty seller id leaves argSeller null, so the seller branch in
            // onCreateView is skipped.
            if (sellerId != null && !sellerId.isEmpty()) {
                String sellerName = getArguments().getString(ARG_SELLER_NAME);
                FurimaType furimaType = FurimaType.valueOf(getArguments().getInt(ARG_FURIMA_TYPE));
                argSeller = new Seller(sellerId, sellerName, furimaType);
            } else {
                argSeller = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_watch_edit, container, false);

        itemWatchGroup = view.findViewById(R.id.itemWatchGroup);
        sellerWatchGroup = view.findViewById(R.id.sellerWatchGroup);
        nameEditText = view.findViewById(R.id.nameEditText);
        keywordEditText = view.findViewById(R.id.keywordEditText);
        excludeEditText = view.findViewById(R.id.excludeEditText);
        enableSwitch = view.findViewById(R.id.enableSwitch);
        minPriceEditText = view.findViewById(R.id.minPriceEditText);
        maxPriceEditText = view.findViewById(R.id.maxPriceEditText);
        conditionTypeSpinner = view.findViewById(R.id.conditionTypeSpinner);
        shippingPayerSpinner = view.findViewById(R.id.shippingPayerSpinner);
        excludeSellerGroup = view.findViewById(R.id.excludeSellerGroup);
        excludeSellerBtn = view.findViewById(R.id.excludeSellerBtn);

        furimaTypeImage = view.findViewById(R.id.furimaTypeImage);
        sellerIdText = view.findViewById(R.id.sellerIdText);
        // Cleared so that a keyword watch saves an empty seller id; setWatchSettingToLayout or
        // setSellerToLayout fill it for seller watches.
        sellerIdText.setText("");

        hintNameBtn = view.findViewById(R.id.hint_name);
        hintKeywordBtn = view.findViewById(R.id.hint_keyword);
        hintExcludeBtn = view.findViewById(R.id.hint_exclude);
        hintPriceBtn = view.findViewById(R.id.hint_price);
        hintConditionTypeBtn = view.findViewById(R.id.hint_condition_type);
        hintShippingPayerBtn = view.findViewById(R.id.hint_shipping_payer);
        hintEnableBtn = view.findViewById(R.id.hint_enable);
        hintExcludeSellerBtn = view.findViewById(R.id.hint_exclude_seller);
        hintSellerBtn = view.findViewById(R.id.hint_seller);

        registBtn = view.findViewById(R.id.registButton);
        deleteBtn = view.findViewById(R.id.deleteButton);

        // Each of the nine hint listeners shows a dialog whose title and body come from
        // localizedStr keys named after the field, with no callback.
        hintNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_name_title"),
                        FurimaAlert.localizedStr("watch_name_explain"),
                        null);
            }
        });

        hintKeywordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_keyword_title"),
                        FurimaAlert.localizedStr("watch_keyword_explain"),
                        null);
            }
        });

        hintExcludeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_exclude_title"),
                        FurimaAlert.localizedStr("watch_exclude_explain"),
                        null);
            }
        });

        hintPriceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_price_title"),
                        FurimaAlert.localizedStr("watch_price_explain"),
                        null);
            }
        });

        hintConditionTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_condition_title"),
                        FurimaAlert.localizedStr("watch_condition_explain"),
                        null);
            }
        });

        hintShippingPayerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_shippingpayer_title"),
                        FurimaAlert.localizedStr("watch_shippingpayer_explain"),
                        null);
            }
        });

        hintEnableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_enable_title"),
                        FurimaAlert.localizedStr("watch_enable_explain"),
                        null);
            }
        });

        hintExcludeSellerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_excludeseller_title"),
                        FurimaAlert.localizedStr("watch_excludeseller_explain"),
                        null);
            }
        });

        hintSellerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FurimaAlert.showMessageDialog(getActivity(),
                        FurimaAlert.localizedStr("watch_seller_title"),
                        FurimaAlert.localizedStr("watch_seller_explain"),
                        null);
            }
        });

        // Opens seller details only when argSeller exists; for an existing seller watch opened by
        // id, tapping the label does nothing.
        sellerIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (argSeller != null) {
                    FurimaAlert.openSellerDetail(argSeller.id, argSeller.furimaType);
                }
            }
        });

        // Passes the current watch id, which is "" in create mode; the exclude-seller group is
        // hidden in that mode, so in practice this runs only while editing.
        excludeSellerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExcludeSellerFragment(argWatchId);
            }
        });


        // The choice depends on whether a saved watch matched argWatchId, not just on whether an
        // id was passed.
        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editWatchSetting == null) {
                    registWatchSetting();
                } else {
                    updateWatchSetting();
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWatchSetting();
            }
        });

        // ヘルプリンク
        TextView howtoText = view.findViewById(R.id.howtoText);
        // Opens the help URL from resources in an external viewer; FLAG_ACTIVITY_NEW_TASK is set
        // because startActivity is called on the context.
        howtoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ヘルプページをブラウザで開く
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.howto_url)))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // The spinners hold enum display names in a fixed order, and setSpinnerItem and
        // valueNameOf both match on these names, so the shown text is also the stored value.
        String[] conditionItems = new String[] { ConditionType.NONE.getName(), ConditionType.LEVEL_A.getName(), ConditionType.LEVEL_B.getName() };
        ArrayAdapter<String> conditionAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, conditionItems);
        conditionTypeSpinner.setAdapter(conditionAdapter);

        String[] shippingPayerItems = new String[] { ShippingPayer.NONE.getName(), ShippingPayer.SELLER.getName() };
        ArrayAdapter<String> shippingPayerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, shippingPayerItems);
        shippingPayerSpinner.setAdapter(shippingPayerAdapter);

        // 編集ウォッチがあれば読み込む
        editWatchSetting = null;
        // A linear search of the cached watch list; if no id matches, editWatchSetting stays null
        // and the screen behaves as create mode.
        if (!argWatchId.isEmpty()) {
            for (WatchSetting watchSetting : FurimaAlert.getWatchSettingList()) {
                if (watchSetting.id.equals(argWatchId)) {
                    editWatchSetting = watchSetting;
                    break;
                }
            }
        }

        SearchWord searchWord = null;
        if (!argSearchId.isEmpty()) {
            // The search word is loaded from SharedData; an id with no match leaves searchWord
            // null and falls through to the seller or blank form.
            for (SearchWord word : SharedData.loadSearchWordList()) {
                if (word.id.equals(argSearchId)) {
                    searchWord = word;
                    break;
                }
            }
        }

        if (editWatchSetting != null) {
            registBtn.setText(R.string.buttonUpdate);
            deleteBtn.setVisibility(View.VISIBLE);
            // The mode comes from the saved seller id: for example, sellerId "" shows the keyword
            // group and hides the seller group, and any non-empty id does the reverse.
            sellerWatchGroup.setVisibility(editWatchSetting.sellerId.isEmpty() ? View.GONE : View.VISIBLE);
            itemWatchGroup.setVisibility(editWatchSetting.sellerId.isEmpty() ? View.VISIBLE : View.GONE);
            setWatchSettingToLayout(editWatchSetting);
        } else {
            registBtn.setText(R.string.buttonRegist);
            deleteBtn.setVisibility(View.GONE);
            // A new watch has no id yet, so the exclude-seller editor, which is keyed by watch id,
            // is hidden.
            excludeSellerGroup.setVisibility(View.GONE);

            // The search word is checked before the seller, so it wins if both arguments are
            // present.
            if (searchWord != null) {
                sellerWatchGroup.setVisibility(View.GONE);
                itemWatchGroup.setVisibility(View.VISIBLE);
                setSearchWordToLayout(searchWord);
                // Informs the user that the fields were imported from the search, using an empty
                // title.
                FurimaAlert.showMessageDialog(getActivity(),
                        "",
                        getActivity().getResources().getString(R.string.notice_watch_import_by_search),
                        null);
            } else if (argSeller != null) {
                sellerWatchGroup.setVisibility(View.VISIBLE);
                itemWatchGroup.setVisibility(View.GONE);
                setSellerToLayout(argSeller);
            } else {
                sellerWatchGroup.setVisibility(View.GONE);
                itemWatchGroup.setVisibility(View.VISIBLE);
            }
        }

        // Lets taps on the scrolling base layout dismiss the soft keyboard through the inherited
        // helper.
        setBaseLayoutClickHideKeyboard(view.findViewById(R.id.nestedLayout));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public String getToolbarTitle() {
        // Returns the Japanese title for "edit watch" when a watch id was given and "create watch"
        // otherwise; argWatchId is null only if no arguments were set.
        return argWatchId != null && argWatchId.length() > 0 ? "ウォッチ編集" : "ウォッチ作成";
    }

    /**
     * 除外セラー編集を更新
     */
    public void updateExcludeSeller() {
        // Does nothing in create mode, since there is no saved watch whose exclusions could
        // change.
        if (editWatchSetting != null) {

            // 古い情報を最新の情報に更新する
            for (WatchSetting watchSetting : FurimaAlert.getWatchSettingList()) {
                // Swaps in the newer object from the watch list with the same id so the exclusion
                // count is current; if the id is gone, the old object is kept.
                if (editWatchSetting.id.equals(watchSetting.id)) {
                    editWatchSetting = watchSetting;
                    break;
                }
            }
            updateExcludeSellerLabel(editWatchSetting);
        }
    }

    /**
     * レイアウトから入力値を取得する
     */
    private WatchSetting getWatchSettingFromLayout() {

        // Reads every field before validating; blank price fields become 0, which
        // setWatchSettingToLayout also shows as blank, so 0 round-trips as "no limit".
        String name = nameEditText.getText().toString();
        String keyword = keywordEditText.getText().toString();
        String excludeWord = excludeEditText.getText().toString();
        boolean enable = enableSwitch.isChecked();
        int minPrice = 0;
        String minPriceText = minPriceEditText.getText().toString();
        if (minPriceText.length() > 0) {
            minPrice = Integer.parseInt(minPriceText);
        }

        int maxPrice = 0;
        String maxPriceText = maxPriceEditText.getText().toString();
        if (maxPriceText.length() > 0) {
            maxPrice = Integer.parseInt(maxPriceText);
        }

        // 保存して良い値か判定
        if (name.length() == 0) {
            // A null return tells registWatchSetting and updateWatchSetting to stop, and the toast
            // explains why.
            FurimaAlert.showToast(getString(R.string.toast_valid_watch_name), Toast.LENGTH_SHORT);
            return null;
        }

        // The seller id comes from the label rather than argSeller, so edited seller watches keep
        // their id through the round trip.
        String sellerId = sellerIdText.getText().toString();
        // 検索条件が何も入力されてない場合はNG
        // セラーID指定時はキーワードなしでOK
        if (keyword.length() == 0 && sellerId.isEmpty()) {
            // The keyword may be blank only for a seller watch: keyword "" with label "abc"
            // passes, but keyword "" with an empty label is rejected.
            FurimaAlert.showToast(getString(R.string.toast_valid_watch_keyword), Toast.LENGTH_SHORT);
            return null;
        }

        // getSelectedItem returns one of the adapter strings, so valueNameOf gets a name that was
        // built from the enums in onCreateView.
        String val = shippingPayerSpinner.getSelectedItem().toString();
        ShippingPayer shippingPayer = ShippingPayer.valueNameOf(val);
        val = conditionTypeSpinner.getSelectedItem().toString();
        ConditionType conditionType = ConditionType.valueNameOf(val);

        // LEVEL_B is stored with UNDER and every other condition with OVER; for example, choosing
        // LEVEL_A saves (LEVEL_A, OVER).
        ConditionDir conditionDir = ConditionDir.OVER;
        if (conditionType == ConditionType.LEVEL_B) {
            conditionDir = ConditionDir.UNDER;
        }

        // The target marketplace is kept from the edited watch, or taken from the seller when
        // creating from one; otherwise it stays 0.
        int targetFurima = 0;

        if (editWatchSetting != null) {
            targetFurima = editWatchSetting.targetFurima;
        } else if (argSeller != null) {
            targetFurima = argSeller.furimaType.getInt();
        }

        // The id is left "" here; updateWatchSetting sets it afterwards, and registWatchSetting
        // reads the new id from the response.
        WatchSetting watchSetting = new WatchSetting(
                "",
                name,
                keyword,
                excludeWord,
                minPrice,
                maxPrice,
                shippingPayer,
                conditionType,
                conditionDir,
                enable,
                targetFurima,
                sellerId);

        return watchSetting;
    }

    /**
     * WatchSettingの設定値をレイアウトに反映する
     * @param watchSetting
     */
    private void setWatchSettingToLayout(WatchSetting watchSetting) {
        nameEditText.setText(watchSetting.name);
        keywordEditText.setText(watchSetting.keyword);
        excludeEditText.setText(watchSetting.excludeWord);
        enableSwitch.setChecked(watchSetting.enable);

        // Zero prices leave the field empty, matching how getWatchSettingFromLayout reads a blank
        // field as 0.
        if (watchSetting.minPrice > 0) {
            minPriceEditText.setText(String.valueOf(watchSetting.minPrice));
        }
        if (watchSetting.maxPrice > 0) {
            maxPriceEditText.setText(String.valueOf(watchSetting.maxPrice));
        }

        setSpinnerItem(conditionTypeSpinner, watchSetting.conditionType.getName());

        setSpinnerItem(shippingPayerSpinner, watchSetting.shippingPayer.getName());

        // Shows the exclusion count for the saved watch, which updateExcludeSeller refreshes
        // later.
        updateExcludeSellerLabel(watchSetting);

        // Only seller watches fill the label and marketplace icon, so a keyword watch keeps the
        // empty label from onCreateView.
        if (watchSetting.sellerId.length() > 0) {
            FurimaType furimaType = FurimaType.valueOf(watchSetting.targetFurima);
            FurimaAlert.setFurimaTypeImage(furimaTypeImage, furimaType);
            sellerIdText.setText(watchSetting.sellerId);
        }
    }

    /**
     * 検索ワードをUIにセットする
     * @param searchWord
     */
    private void setSearchWordToLayout(SearchWord searchWord) {
        // The name is left blank, so the name check in getWatchSettingFromLayout makes the user
        // choose one before saving.
        nameEditText.setText("");
        keywordEditText.setText(searchWord.keyword);
        excludeEditText.setText(searchWord.excludeWord);
        enableSwitch.setChecked(true);

        if (searchWord.minPrice > 0) {
            minPriceEditText.setText(String.valueOf(searchWord.minPrice));
        }
        if (searchWord.maxPrice > 0) {
            maxPriceEditText.setText(String.valueOf(searchWord.maxPrice));
        }

        setSpinnerItem(conditionTypeSpinner, searchWord.conditionType.getName());

        setSpinnerItem(shippingPayerSpinner, searchWord.shippingPayer.getName());

        // The exclude-seller label is cleared, although its group is already hidden in create
        // mode.
        excludeSellerBtn.setText("");
    }

    /**
     * セラーをUIにセットする
     * @param seller
     */
    private void setSellerToLayout(Seller seller) {
        // Uses the seller name as the default watch name and puts the id in the label, which makes
        // the keyword optional during validation.
        nameEditText.setText(seller.name);
        sellerIdText.setText(seller.id);
        FurimaAlert.setFurimaTypeImage(furimaTypeImage, seller.furimaType);
    }

    /**
     * ウォッチを新規登録する
     */
    private void registWatchSetting() {
        // Validation failures have already shown a toast, so this returns without a request.
        WatchSetting watchSetting = getWatchSettingFromLayout();
        if (watchSetting == null) {
            return;
        }

        FurimaAlert.httpRegistWatch(watchSetting, getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                try {
                    // Only a "result" of "ok" changes anything; other results, and JSON missing
                    // "result" or "watch", end the callback silently because the JSONException is
                    // caught and ignored.
                    if (jsonObject.getString("result").equals("ok")) {

                        FurimaAlert.showToast(getString(R.string.toast_watchsetting_add), Toast.LENGTH_LONG);

                        closeFragment();

                        // 結果をもとにウォッチの商品画面を開く
                        WatchTabFragment parent = (WatchTabFragment)getParentFragment();
                        parent.showInterstitial();
                        parent.showWatchProductFragment(true, new WatchSetting(jsonObject.getJSONObject("watch")).id);
                    }
                } catch (JSONException e) {}
            }
        });
    }

    /**
     * ウォッチを更新する
     */
    private void updateWatchSetting() {
        // editWatchSetting is non-null here, because the register listener calls this only in edit
        // mode.
        WatchSetting watchSetting = getWatchSettingFromLayout();
        if (watchSetting == null) {
            return;
        }
        // Copies the saved id into the newly built setting so the update targets the existing
        // watch.
        watchSetting.id = editWatchSetting.id;

        FurimaAlert.httpUpdateWatch(watchSetting, getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                try {
                    // Success handling matches registWatchSetting: toast, close, then open the
                    // product list for the watch returned by the server.
                    if (jsonObject.getString("result").equals("ok")) {

                        FurimaAlert.showToast(getString(R.string.toast_watchsetting_update), Toast.LENGTH_LONG);

                        closeFragment();

                        // 結果をもとにウォッチの商品画面を開く
                        WatchTabFragment parent = (WatchTabFragment)getParentFragment();
                        parent.showInterstitial();
                        parent.showWatchProductFragment(true, new WatchSetting(jsonObject.getJSONObject("watch")).id);
                    }
                } catch (JSONException e) {}
            }
        });
    }

    /**
     * ウォッチ削除
     */
    private void deleteWatchSetting() {
        // Nothing is deleted until the user confirms, and the delete button is only visible when
        // editing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_deletewatch_title);
        builder.setMessage(R.string.dialog_deletewatch_msg);

        builder.setPositiveButton(R.string.dialog_deletewatch_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteWatchExecute();
            }
        });
        // The negative button has an empty listener, so choosing it only dismisses the dialog.
        builder.setNegativeButton(R.string.dialog_deletewatch_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * ウォッチ削除を実行する
     */
    private void deleteWatchExecute() {
        // Relies on editWatchSetting being set, which holds because the delete button is hidden in
        // create mode.
        FurimaAlert.httpDeleteWatch(editWatchSetting.id, getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                try {
                    if (jsonObject.getString("result").equals("ok")) {

                        FurimaAlert.showToast(getString(R.string.toast_watchsetting_delete), Toast.LENGTH_LONG);

                        // After a successful delete the parent returns to the watch list top,
                        // rather than this fragment closing itself as register and update do.
                        WatchTabFragment parent = (WatchTabFragment)getParentFragment();
                        parent.showInterstitial();

                        // ウォッチ一覧に戻す
                        parent.backToTop();
                    }
                } catch (JSONException e) {}
            }
        });
    }


    /**
     * Selects the first adapter entry equal to name; if nothing matches, the spinner keeps its
     * current selection, which is index 0 for a fresh adapter.
     */
    private void setSpinnerItem(Spinner spinner, String name) {
        // The unchecked cast holds because onCreateView sets both spinners to
        // ArrayAdapter<String>.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner.getAdapter();
        for (int index = 0; index < adapter.getCount(); index++) {
            if (name.equals(adapter.getItem(index))) {
                spinner.setSelection(index);
                break;
            }
        }
    }

    /**
     * 除外セラーの件数表示
     * @param watchSetting
     */
    private void updateExcludeSellerLabel(WatchSetting watchSetting) {

        // The count comes from the comma-separated exclusion string; the empty check matters
        // because "".split(",") has length 1, so "" gives 0 while "a,b,c" gives 3.
        String text = getString(R.string.exclude_seller_count,
                watchSetting.excludeSeller.length() > 0 ? watchSetting.excludeSeller.split(",").length : 0);
        excludeSellerBtn.setText(text);
    }

}
