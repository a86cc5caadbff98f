/*
 * Shows this user's migration code with a button that copies it to the clipboard, and lets the
 * user enter another code and send it to the server through FurimaAlert.httpMigrateUser after a
 * confirmation dialog. The code shown is read from the static FurimaAlert.gMigrateCode when the
 * view is built. The same static value is copied, so what is shown and what is copied come from
 * one place. When the server replies with "result" equal to "ok", a message dialog appears, and
 * its button restarts the app. Any other reply leaves the screen as it is.
 */
package jp.pelvovo.furimaalert.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrateSettingFragment  extends TabChildFragment {

    /**
     * Shows this user's own code, filled once in onCreateView.
     */
    private TextView migrateCodeTextView;
    /**
     * Holds the code the user typed; migrateExecute reads its text as it stands, without trimming
     * or checking it here.
     */
    private TextView migrateExecTextView;
    private Button migrateExecButton;
    private Button copyButton;

    public MigrateSettingFragment() {
    }

    public static MigrateSettingFragment newInstance() {
        MigrateSettingFragment fragment = new MigrateSettingFragment();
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
        View view = inflater.inflate(R.layout.fragment_migrate_setting, container, false);
        copyButton = view.findViewById(R.id.copy_btn);
        migrateExecButton = view.findViewById(R.id.migrateBtn);
        migrateCodeTextView = view.findViewById(R.id.migrateCodeTextView);
        migrateExecTextView = view.findViewById(R.id.migrateExecTextView);
        // This is set only at inflation, so a later change to gMigrateCode appears only after the
        // view is created again.
        migrateCodeTextView.setText(FurimaAlert.gMigrateCode);
        migrateExecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Migration runs only from the positive button. The negative listener is empty, so
                // that button just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_migrate_title);
                builder.setMessage(R.string.dialog_migrate_msg);
                builder.setPositiveButton(R.string.dialog_migrate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        migrateExecute();
                    }
                });
                builder.setNegativeButton(R.string.dialog_migrate_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the same static value shown in migrateCodeTextView, then confirms with a
                // short toast.
                clipString(FurimaAlert.gMigrateCode);
                FurimaAlert.showToast(getString(R.string.copy_success), Toast.LENGTH_SHORT);
            }
        });
        return view;

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getToolbarTitle() {
        String title = "";
        // Returns an empty title while the fragment is detached, because getString needs a
        // non-null activity.
        if (getActivity() != null) {
            title = getActivity().getString(R.string.other_settings_migration);
        }
        return title;
    }

    private void migrateExecute() {
        // The typed text and the current activity go to the API helper, and the server reply
        // arrives in onResult.
        FurimaAlert.httpMigrateUser(migrateExecTextView.getText().toString(), getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    // getString throws JSONException when "result" is absent, and the catch below
                    // swallows it. A value other than "ok" also does nothing, so failures show no
                    // dialog.
                    if (response.getString("result").equals("ok")) {
                        FurimaAlert.showMessageDialog(getActivity(), getString(R.string.dialog_migrate_title), getString(R.string.toast_migrate_success), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The restart happens only after the user taps the dialog
                                    // button, so the app starts again once the migration has
                                    // succeeded.
                                    FurimaAlert.restartApp();
                                }
                            });
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Builds a ClipData holding one plain-text item under the label "text_data" and makes it the
     * primary clip. getActivity() is dereferenced, so the fragment must be attached when this
     * runs.
     */
    private void clipString(String str){
        //新しいItemを作成
        ClipData.Item item = new ClipData.Item(str);
        //MIMETypeの作成
        String[] mimeType = new String[1];
        mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
        ClipData cd = new ClipData(new ClipDescription("text_data", mimeType),item);
        //クリップボードに作成したClipDataをセット
        ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(cd);
    }

}
