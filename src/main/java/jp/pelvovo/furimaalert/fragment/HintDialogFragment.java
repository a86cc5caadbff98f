/*
 * Shows a fixed message with one OK button. newInstance puts the text in the arguments, and
 * onCreate copies it into argMessage before onCreateDialog builds the AlertDialog.
 */
package jp.pelvovo.furimaalert.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * メッセージとOKボタンだけのダイアログ (フリマ設定で何も選ばれていない時など)。
 */
public class HintDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    /**
     * Stays empty when no arguments were set, so the dialog then shows no message text.
     */
    private String argMessage = "";

    public static HintDialogFragment newInstance(String message) {
        HintDialogFragment fragment = new HintDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept public and empty so the framework can re-create the fragment and restore its arguments.
     */
    public HintDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argMessage = getArguments().getString(ARG_MESSAGE, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(argMessage);
        // The button only closes the dialog.
        builder.setPositiveButton("OK", null);
        return builder.create();
    }
}
