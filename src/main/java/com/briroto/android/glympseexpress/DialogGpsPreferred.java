package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.briroto.android.coreui.DialogFragmentBase;
import com.briroto.android.lib.Debug;

/**
 * Device GPS preferred Dialog
 * <p>
 * Displays a message asking the user to enable the GPS provider.
 */
public class DialogGpsPreferred extends DialogFragmentBase
{
    /**
     * Static, so once send is pressed the dialog is not offered again for the rest of the process,
     * across instances.
     */
    private static boolean _sendPressed;

    /**
     * Listener interface
     * <p>
     * Called after user has pressed send button.
     */
    public interface GpsPreferredListener
    {
        void onGpsPreferredSend(FragmentActivity activity);
    }

    private static class Data
    {
        private GpsPreferredListener _gpsPreferredListener;

        private Data(GpsPreferredListener gpsPreferredListener)
        {
            _gpsPreferredListener = gpsPreferredListener;
        }
    }
    
    /**
     * Fragment boilerplate
     */
    public DialogGpsPreferred()
    {
    }
    
    /**
     * Construct a new instance of this dialog.
     *
     * @param gpsPreferredListener send callback
     * @return new instance of this dialog
     */
    public static DialogGpsPreferred newInstance(GpsPreferredListener gpsPreferredListener)
    {
        DialogGpsPreferred dialog = new DialogGpsPreferred();

        Bundle args = new Bundle();
        attachFragmentObject(args, new Data(gpsPreferredListener));
        dialog.setArguments(args);
        
        return dialog;
    }

    /**
     * Return true if dialog should be shown
     * <p>
     * Dialog is shown if the user has never pressed the send button,
     * location settings can be opened, the GPS provider is available,
     * and GPS provider is not enabled.
     */
    public static boolean shouldShow()
    {
        boolean result = false;

        // Without a settings screen to open, the prompt would be useless, so it is not shown.
        if (!_sendPressed && Util.isActivityIntentAvailable(Util.getLocationSettingsIntent()))
        {
            try
            {
                Util.BuiltInSupport builtInSupport = Util.getBuiltInSupport();

                if (builtInSupport._gpsAvailable && !builtInSupport._gpsEnabled)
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
        builder.setTitle(R.string.dialog_gps_preferred_title);

        builder.setMessage(R.string.dialog_gps_preferred_prompt_kitkat);

        builder.setPositiveButton(R.string.dialog_gps_preferred_button_settings, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Launch location settings activity
                Util.startActivity(getActivity(), Util.getLocationSettingsIntent(), true);
            }
        });
        // The negative slot carries "send": the user skips enabling GPS and sends anyway.
        builder.setNegativeButton(R.string.dialog_gps_preferred_button_send, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Set before the callback so shouldShow already returns false if the listener
                // shows the dialog again.
                _sendPressed = true;
                Data data = getFragmentObject(Data.class);
                if (data != null && data._gpsPreferredListener != null)
                {
                    // Continue to send ticket
                    data._gpsPreferredListener.onGpsPreferredSend(getActivity());
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }
}
