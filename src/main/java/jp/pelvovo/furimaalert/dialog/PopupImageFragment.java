/*
 * Shows one drawable resource as an untitled dialog on a transparent window. newInstance stores
 * the resource id in the fragment arguments, onCreate copies it into argResourceId, and
 * onCreateDialog, which the framework calls after onCreate, builds an ImageView that shows it.
 */
package jp.pelvovo.furimaalert.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * 画像を1枚だけ表示するダイアログ (ウォッチタブ初回のチュートリアルなど)。
 * A framework DialogFragment, shown with activity.getFragmentManager(). A tap on the image, or
 * outside it, closes the dialog.
 */
@SuppressWarnings("deprecation")
public class PopupImageFragment extends DialogFragment {

    private static final String ARG_RESOURCE_ID = "resource_id";

    /**
     * Stays 0 when no arguments were set, and the dialog then shows an empty view.
     */
    private int argResourceId;

    public static PopupImageFragment newInstance(int resourceId) {
        PopupImageFragment fragment = new PopupImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RESOURCE_ID, resourceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept public and empty because the framework re-creates the fragment through it, restoring
     * only the arguments.
     */
    public PopupImageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argResourceId = getArguments().getInt(ARG_RESOURCE_ID, 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = new Dialog(getActivity());
        // requestFeature must run before setContentView.
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With WRAP_CONTENT, adjustViewBounds lets the view resize so the image keeps its aspect
        // ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 0 (no resource) leaves the view empty.
        if (argResourceId != 0) {
            imageView.setImageResource(argResourceId);
        }
        // タップで閉じる
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dlg.setContentView(imageView);
        // A transparent window background means no dialog frame shows around the image.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setCanceledOnTouchOutside(true);

        return dlg;
    }
}
