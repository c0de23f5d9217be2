/*
 * Lets the user hand-edit and fire an intent modeled on one entry from the top-apps list, to try
 * how that app answers. onCreateDialog fills the fields and tick boxes from the entry. The Launch
 * button runs doLaunch, which reads only the ticked fields back from the live dialog and builds
 * the intent from them. onResume puts a numbered test message in the message field. The counter is
 * static, so every instance of this dialog in the process shares it, and it advances only when
 * startActivity does not throw.
 */
package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroto.android.coreui.DialogFragmentBase;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;

public class DialogTestApp extends DialogFragmentBase {
    /**
     * Reads the views from the dialog currently shown and does nothing if there is none or it is
     * not an AlertDialog. An unticked box yields null for its field, so that field is ignored even
     * if it holds text.
     */
    private void doLaunch() {
        AlertDialog dialog = Helpers.tryCast(getDialog(), AlertDialog.class);
        if (dialog != null) {
            String action = ((CheckBox)dialog.findViewById(R.id.check_action)).isChecked() ? ((EditText)dialog.findViewById(R.id.edit_action)).getText().toString() : null;
            String type = ((CheckBox)dialog.findViewById(R.id.check_type)).isChecked() ? ((EditText)dialog.findViewById(R.id.edit_type)).getText().toString() : null;
            String scheme = ((CheckBox)dialog.findViewById(R.id.check_scheme)).isChecked() ? ((EditText)dialog.findViewById(R.id.edit_scheme)).getText().toString() : null;
            String plot = null;
            String pkg = ((CheckBox)dialog.findViewById(R.id.check_package)).isChecked() ? ((EditText)dialog.findViewById(R.id.edit_package)).getText().toString() : null;
            String cls = ((CheckBox)dialog.findViewById(R.id.check_class)).isChecked() ? ((EditText)dialog.findViewById(R.id.edit_class)).getText().toString() : null;
            String message = ((CheckBox)dialog.findViewById(R.id.check_message)).isChecked() ? ((EditText)dialog.findViewById(R.id.edit_message)).getText().toString() : null;

            // Ticked flags are ORed together; with none ticked the value stays 0 and addFlags is
            // skipped.
            int flags = 0;
            flags |= ((CheckBox)dialog.findViewById(R.id.check_flag_activity_new_task)).isChecked() ? Intent.FLAG_ACTIVITY_NEW_TASK : 0;
            flags |= ((CheckBox)dialog.findViewById(R.id.check_flag_activity_clear_task)).isChecked() ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0;
            flags |= ((CheckBox)dialog.findViewById(R.id.check_flag_activity_multiple_task)).isChecked() ? Intent.FLAG_ACTIVITY_MULTIPLE_TASK : 0;
            flags |= ((CheckBox)dialog.findViewById(R.id.check_flag_activity_clear_top)).isChecked() ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0;
            flags |= ((CheckBox)dialog.findViewById(R.id.check_flag_activity_reset_task_if_needed)).isChecked() ? Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED : 0;

            // Turns a bare scheme into a data URI with an empty body, so scheme mailto gives
            // mailto:.
            if (!Helpers.isEmpty(scheme)) {
                plot = Uri.fromParts(scheme, "", null).toString();
            }

            Intent intent;
            if (!Helpers.isEmpty(action)) {
                intent = new Intent(action);
            } else {
                intent = new Intent();
            }
            // Type and data go through setDataAndType together because Intent.setType clears the
            // data and setData clears the type; setting them one after the other would keep only
            // the last.
            if (!Helpers.isEmpty(type) && !Helpers.isEmpty(plot)) {
                intent.setDataAndType(Uri.parse(plot), type);
            } else if (!Helpers.isEmpty(type)) {
                intent.setType(type);
            } else if (!Helpers.isEmpty(plot)) {
                intent.setData(Uri.parse(plot));
            }

            if (!Helpers.isEmpty(message)) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }

            // Package plus class targets one exact activity, and package alone lets the system
            // choose among that package's matching activities. A class without a package is
            // ignored.
            if (!Helpers.isEmpty(pkg) && !Helpers.isEmpty(cls)) {
                intent.setComponent(new ComponentName(pkg, cls));
            } else if (!Helpers.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }

            if (flags != 0) {
                intent.addFlags(flags);
            }

            // Any failure, such as no matching activity, is logged and the counter is left alone,
            // so the next message reuses the same number.
            try {
                getActivity().startActivity(intent);
                ++_testNumber;
            } catch (Throwable ex) {
                Debug.ex(ex, false);
            }
        }
    }

    public static DialogTestApp newInstance(DialogTopApps.TopApp topApp) {
        DialogTestApp dialogTestApp = new DialogTestApp();

        Bundle args = new Bundle();
        attachFragmentObject(args, new Data(topApp));
        dialogTestApp.setArguments(args);

        return dialogTestApp;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_test_app, null, false);
        builder.setView(v);

        Data data = getFragmentObject(Data.class);
        // Each field is filled through safeStr even when the entry has no value, and its box is
        // ticked only when it has one, so a first launch rebuilds the intent the entry was found
        // with.
        if (data != null && data._topApp != null) {
            ((ImageView) v.findViewById(R.id.image)).setImageDrawable(data._topApp._drawable);
            ((TextView) v.findViewById(R.id.text_name)).setText(data._topApp._name);
            ((TextView) v.findViewById(R.id.text_rank)).setText(String.format("Rank: %d", data._topApp._rank));
            ((EditText) v.findViewById(R.id.edit_action)).setText(Helpers.safeStr(data._topApp._action));
            ((EditText) v.findViewById(R.id.edit_type)).setText(Helpers.safeStr(data._topApp._type));
            ((EditText) v.findViewById(R.id.edit_scheme)).setText(Helpers.safeStr(data._topApp._scheme));
            ((EditText) v.findViewById(R.id.edit_package)).setText(Helpers.safeStr(data._topApp._package));
            ((EditText) v.findViewById(R.id.edit_class)).setText(Helpers.safeStr(data._topApp._class));
            ((CheckBox) v.findViewById(R.id.check_action)).setChecked(!Helpers.isEmpty(data._topApp._action));
            ((CheckBox) v.findViewById(R.id.check_type)).setChecked(!Helpers.isEmpty(data._topApp._type));
            ((CheckBox) v.findViewById(R.id.check_scheme)).setChecked(!Helpers.isEmpty(data._topApp._scheme));
            ((CheckBox) v.findViewById(R.id.check_package)).setChecked(!Helpers.isEmpty(data._topApp._package));
            ((CheckBox) v.findViewById(R.id.check_class)).setChecked(!Helpers.isEmpty(data._topApp._class));
        }

        // Launch is a view inside the layout rather than an AlertDialog button, so pressing it
        // does not close the dialog and repeated launches are possible.
        v.findViewById(R.id.button_launch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLaunch();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = Helpers.tryCast(getDialog(), AlertDialog.class);
        // Runs on every resume, so returning from a launched activity shows the next number, e.g.
        // Test 2 after the first successful launch.
        if (dialog != null) {
            ((EditText) dialog.findViewById(R.id.edit_message)).setText(String.format("Test %d", _testNumber));
        }
    }

    /**
     * Starts at 1 and, being static, keeps counting across dialogs for the life of the process.
     */
    private static int _testNumber = 1;

    private static class Data {
        private DialogTopApps.TopApp _topApp;

        private Data(DialogTopApps.TopApp topApp) {
            _topApp = topApp;
        }
    }
}
