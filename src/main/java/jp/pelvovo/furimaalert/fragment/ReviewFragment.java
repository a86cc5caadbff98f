/*
 * Builds a two-button AlertDialog that asks for a store review. The positive button opens the
 * app's store listing through openStorePage, which tries the store app's link first and then a web
 * link.
 */
package jp.pelvovo.furimaalert.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.pelvovo.furimaalert.SharedData;

/**
 * ストアレビューをお願いするダイアログ (MainActivity.checkRequestReview から表示)。
 * A framework DialogFragment, shown with activity.getFragmentManager(). Either button records
 * SharedData.saveRequestedReview(true), so the request is not repeated until versionCheck clears
 * the flag for a new version. Closing it with the back key records nothing, so it may be asked
 * again later.
 */
@SuppressWarnings("deprecation")
public class ReviewFragment extends DialogFragment {

    /**
     * The package name is appended to build the listing link that an app handling the market
     * scheme opens.
     */
    private static final String MARKET_URL = "market://details?id=";
    /**
     * Used only when no app handles the market link; a browser normally opens it.
     */
    private static final String WEB_STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static ReviewFragment newInstance() {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ReviewFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured once as final so the click listener can use it. getActivity can return null
        // when the fragment is detached, and openStorePage checks for that.
        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("レビューのお願い");
        builder.setMessage("いつもフリマアラートをご利用いただきありがとうございます。\nよろしければストアでレビューをお願いします。");
        builder.setPositiveButton("レビューする", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saved before the store opens, so the flag is recorded even if no app can show
                // the listing.
                SharedData.saveRequestedReview(true);
                openStorePage(activity);
            }
        });
        builder.setNegativeButton("しない", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedData.saveRequestedReview(true);
            }
        });

        return builder.create();
    }

    /**
     * ストアアプリを開く。ストアアプリが無ければブラウザでストアのページを開く。
     */
    private static void openStorePage(Activity activity) {
        if (activity == null) {
            return;
        }
        String packageName = activity.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE_URL + packageName));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                // 開けるアプリが無い
            }
        }
    }
}
