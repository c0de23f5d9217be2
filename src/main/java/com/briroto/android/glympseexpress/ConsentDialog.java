package com.briroto.android.glympseexpress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GConsentManager;

/**
 * Asks the user for consent to share location data, once, while the SDK holds none.
 */
public class ConsentDialog
{
    public interface ConsentDialogListener
    {
        void onAccept();
        void onDeny();
    }

    /**
     * Shows the dialog when the user has not given consent yet.
     *
     * @return true if the dialog is shown; the listener then hears the user's answer.
     */
    public static boolean showIfNeeded(GBriroto briroto, Activity activity, final ConsentDialogListener listener)
    {
        final GConsentManager consentManager = briroto.getConsentManager();
        // On false the listener is not called; the caller goes on by itself.
        if (consentManager.hasConsent())
        {
            return false;
        }
        // Not cancelable, so the dialog closes only through a button and the listener always hears
        // one answer.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.consent_title)
            .setMessage(R.string.consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Consent is granted before onAccept, so the listener already sees hasConsent
                    // true.
                    consentManager.grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
                    listener.onAccept();
                }
            })
            .setNegativeButton(R.string.consent_deny, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Nothing is recorded on deny, so the next showIfNeeded asks again.
                    listener.onDeny();
                }
            })
            .show();
        return true;
    }
}
