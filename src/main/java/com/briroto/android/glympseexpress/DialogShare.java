/*
 * Shows a dialog where the user picks how long to share with one recipient. Once fine-location
 * permission is granted, it saves that duration and reports the recipient and duration to a
 * listener. The recipient, listener and current duration live in one Data object attached to the
 * fragment arguments. The timer view writes the duration into it as the user changes it, and the
 * permission callback reads it back. The Share button only starts the permission check; the
 * listener is called from the grant callback, not from the button.
 */
package com.briroto.android.glympseexpress;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.briroto.android.coreui.DialogFragmentBase;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener;

public class DialogShare extends DialogFragmentBase {
    /**
     * Receives the outcome of a granted share; duration is in the same unit as DEFAULT_DURATION
     * and the stored last duration.
     */
    public interface DialogShareListener {
        void onDialogShareSuccess(FragmentActivity fragmentActivity, Recipient recipient, long duration);
    }

    private void askLocationPermission() {
        // The composite listener passes each result to both parts. The denied listener shows the
        // rationale dialog with a single OK button when permission is refused. The base listener's
        // grant override moves on to success, and a grant shows nothing extra.
        Dexter.withActivity(getActivity()).withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new CompositePermissionListener(DialogOnDeniedPermissionListener.Builder.withContext(getActivity())
                        .withTitle(R.string.location_permission)
                        .withMessage(R.string.location_permission_rationale)
                        .withButtonText(android.R.string.ok)
                        .build()
                        , new BasePermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        success();
                    }
                })).check();
    }

    public static DialogShare newInstance(Recipient recipient, DialogShareListener dialogShareListener) {
        DialogShare dialogShare = new DialogShare();

        Bundle args = new Bundle();
        // Recipient and listener travel with the fragment inside the Data holder rather than as
        // plain bundle values, and Data picks up the last used duration at this point.
        attachFragmentObject(args, new Data(recipient, dialogShareListener));
        dialogShare.setArguments(args);

        return dialogShare;
    }

    private void showAppInfo() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + App.instance().getPackageName()));
        startActivity(intent);
    }

    private void success() {
        // Does nothing if the holder or its listener is missing. Otherwise the chosen duration is
        // written under LastDuration before the listener runs, so the next Data created starts
        // from it.
        Data data = getFragmentObject(Data.class);
        if (data != null && data._dialogShareListener != null) {
            App.instance().getPrefsManager().put("LastDuration", data._duration, true);
            data._dialogShareListener.onDialogShareSuccess(getActivity(), data._recipient, data._duration);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_timer, null, false);
        builder.setView(v);
        builder.setTitle(R.string.dialog_share_title);

        GTimerExpressView timer = (GTimerExpressView)v.findViewById(R.id.timer);
        timer.setTimeProvider(App.instance().getBrirotoManager());
        Data data = getFragmentObject(Data.class);
        if (data != null) {
            // Narrowed to int for the timer; the default of 900000 is well inside int range.
            timer.setDurationMode((int)data._duration);
        }
        timer.setOnDurationChangedListener(new GTimerExpressView.OnDurationChangedListener() {
            @Override
            public void onDurationChanged(GTimerExpressView view, int newDuration) {
                Data data = getFragmentObject(Data.class);
                if (data != null) {
                    // Keeps the holder current so success reads the latest choice; without this
                    // the duration loaded at creation would be reported and saved.
                    data._duration = newDuration;
                }
            }
        });

        builder.setPositiveButton(R.string.button_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                askLocationPermission();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000, used when no duration has been
     * saved yet.
     */
    public static final long DEFAULT_DURATION = 15 * 60 * 1000;

    private static class Data {
        private Recipient _recipient;
        private DialogShareListener _dialogShareListener;
        private long _duration;

        private Data(Recipient recipient, DialogShareListener dialogShareListener) {
            _recipient = recipient;
            _dialogShareListener = dialogShareListener;
            // Reads back what success stored, falling back to DEFAULT_DURATION when nothing is
            // stored yet.
            _duration = App.instance().getPrefsManager().getLong("LastDuration", DEFAULT_DURATION);
        }
    }
}
