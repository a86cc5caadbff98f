/*
 * Shows a full-screen, untitled dialog with a seller's name, id, icon and marketplace badge, and
 * reports the user's choice back to the fragment that opened it. newInstance packs the seller
 * fields and a watch flag into the arguments bundle, onCreate unpacks them into fields, and
 * onCreateDialog binds them to the layout and wires the buttons. The watch, block and close
 * buttons all go through closeSelf, which dismisses the dialog and passes a RETURN_DIV code plus
 * the seller data to the target fragment's onActivityResult.
 */
package jp.pelvovo.furimaalert.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.model.FurimaType;
import jp.pelvovo.furimaalert.model.Item;

public class ItemDetailDialog extends DialogFragment {

	// Enum
	public enum RETURN_DIV {
		CANCEL(0x00),
		WATCH(0x01),
		BLOCK(0x02);
		private final int val;
		RETURN_DIV(int val) {
			this.val = val;
		}
		public int getInt() {
			return this.val;
		}
		/**
		 * Reverse lookup by a linear scan of the constants: 2 gives BLOCK, while a value such as 5
		 * matches nothing and throws IllegalArgumentException.
		 */
		public static RETURN_DIV valueOf(int val) {
			for (RETURN_DIV v : RETURN_DIV.values()) {
				if (v.getInt() == val) {
					return v;
				}
			}
			throw new IllegalArgumentException("no such enum object for the val: " + val);
		}
	}

	// Args
	final private static String ARG_SELLER_ID = "seller_id";
	final private static String ARG_SELLER_NAME = "seller_name";
	final private static String ARG_FURIMA_TYPE = "furima_type";
	final private static String ARG_IS_WATCH = "is_watch";

	// Args
	private String argSellerId;
	private String argSellerName;
	private FurimaType argFurimaType;
	private boolean argIsWatch;

	/**
	 * The target is registered with request code 0, which closeSelf passes back through
	 * getTargetRequestCode. The furima type goes into the bundle as its int and is rebuilt with
	 * FurimaType.valueOf in onCreate.
	 */
	public static ItemDetailDialog newInstance(Fragment target, Item item, boolean is_watch) {
		ItemDetailDialog fragment = new ItemDetailDialog();
		fragment.setTargetFragment(target, 0);

		Bundle args = new Bundle();
		args.putInt(ARG_FURIMA_TYPE, item.furimaType.getInt());
		args.putString(ARG_SELLER_ID, item.sellerId);
		args.putString(ARG_SELLER_NAME, item.sellerName);
		args.putBoolean(ARG_IS_WATCH, is_watch);
		fragment.setArguments(args);
		return fragment;
	}

	public ItemDetailDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The defaults apply only when a key is missing: type int 1, an empty id and name, and
			// watch mode on, which keeps the block button visible.
			argFurimaType = FurimaType.valueOf(getArguments().getInt(ARG_FURIMA_TYPE, 1));
			argSellerId = getArguments().getString(ARG_SELLER_ID, "");
			argSellerName = getArguments().getString(ARG_SELLER_NAME, "");
			argIsWatch = getArguments().getBoolean(ARG_IS_WATCH, true);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg =  new Dialog(getActivity());
		// requestFeature has to run before setContentView below, because Android rejects feature
		// requests once content has been added.
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dlg.setContentView(R.layout.dialog_item_detail);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A touch outside dismisses the dialog without going through closeSelf, so the target
		// fragment gets no result in that case.
		dlg.setCanceledOnTouchOutside(true);
		FrameLayout rootLayout = dlg.findViewById(R.id.layout_root);
		FurimaAlert.setFontFamilyChildren(rootLayout, true);

		// Set Seller Data
		((TextView)dlg.findViewById(R.id.seller_name)).setText(argSellerName);
		((TextView)dlg.findViewById(R.id.seller_id)).setText(argSellerId);
		ImageView seller_icon = dlg.findViewById(R.id.seller_icon);
		String icon_url = FurimaAlert.getSellerImageUrl(argSellerId, argFurimaType);
		// An empty URL means there is no icon to load, so the view is set to GONE instead of being
		// left blank.
		if (icon_url.length() > 0) {
			FurimaAlert.asyncLoadImage(icon_url, seller_icon, null);
			seller_icon.setVisibility(View.VISIBLE);
		} else {
			seller_icon.setVisibility(View.GONE);
		}
		FurimaAlert.setFurimaTypeImage(dlg.findViewById(R.id.furima_type), argFurimaType);

		// Button Actions
		Button button;
		ImageButton imgbutton;

		// Transit to Seller Items Page.
		button = dlg.findViewById(R.id.jump_seller_page);
		// Opens the seller page without dismissing the dialog or reporting a result.
		button.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FurimaAlert.openSellerDetail(argSellerId, argFurimaType);
				}
			}
		);

		// Register this seller for the watch settings.
		button = dlg.findViewById(R.id.regist_watch);
		button.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeSelf(RETURN_DIV.WATCH);
				}
			}
		);

		// Block this seller item
		button = dlg.findViewById(R.id.block_seller);
		// The block button is shown only when the dialog was opened with is_watch true.
		button.setVisibility(!argIsWatch ? View.GONE : View.VISIBLE);
		button.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeSelf(RETURN_DIV.BLOCK);
				}
			}
		);

		imgbutton = dlg.findViewById(R.id.close_btn);
		imgbutton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeSelf(RETURN_DIV.CANCEL);
				}
			}
		);

		return dlg;
	}

	/**
	 * Dismisses first, then hands the Intent straight to the target's onActivityResult if a target
	 * is set. The result code is always RESULT_OK, so a CANCEL also arrives as OK with div 0, and
	 * the receiver must branch on div.
	 */
	private void closeSelf(RETURN_DIV status) {
		dismiss();

		Fragment callingFragment = getTargetFragment();
		if (null != callingFragment) {
			Intent data = new Intent();
			data.putExtra("div", status.getInt());
			data.putExtra("furima_type", argFurimaType.getInt());
			data.putExtra("seller_id", argSellerId);
			data.putExtra("seller_name", argSellerName);
			callingFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
	}

}
