package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.briroto.android.coreui.DialogFragmentBase;
import com.briroto.android.lib.Debug;

/**
 * Location Required Dialog
 * <p>
 * Displays a message informing the user that the location settings are required.
 */
public class DialogLocationRequired extends DialogFragmentBase
{
    /**
     * Fragment boilerplate
     */
    public DialogLocationRequired()
    {
    }
    
    /**
     * Construct a new instance of this dialog.
     *
     * @return new instance of this dialog
     */
    public static DialogLocationRequired newInstance()
    {
        DialogLocationRequired dialog = new DialogLocationRequired();

        return dialog;
    }

    /**
     * Return true if dialog should be shown
     * <p>
     * Dialog is shown if location settings can be opened, the GPS
     * provider is available but not enabled, and network provider
     * is available but not enabled.
     */
    public static boolean shouldShow()
    {
        boolean result = false;

        if (Util.isActivityIntentAvailable(Util.getLocationSettingsIntent()))
        {
            try
            {
                Util.BuiltInSupport builtInSupport = Util.getBuiltInSupport();

                // Shown only when both providers exist and both are off; if either one is enabled,
                // location is still obtainable.
                if (builtInSupport._gpsAvailable && !builtInSupport._gpsEnabled &&
                    builtInSupport._networkAvailable && !builtInSupport._networkEnabled)
                {
                    result = true;
                }
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }

        return result;
    }

    /**
     * Override of DialogFragmentBase.onCreateDialog()
     * Builds the dialog.
     *
     * @param savedInstanceState saved instance state
     * @return built dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_location_required_title);

        builder.setMessage(R.string.dialog_location_required_prompt_kitkat);

        builder.setPositiveButton(R.string.dialog_location_required_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Launch location settings activity
                Util.startActivity(getActivity(), Util.getLocationSettingsIntent(), true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
