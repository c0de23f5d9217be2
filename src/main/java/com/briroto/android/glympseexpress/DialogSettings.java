/*
 * Lets the user edit their nickname, see their avatar, start camera or gallery image picks, and
 * clear the Always choices for the SMS and mail choosers. The name typed is kept in Data._name and
 * saved through Util.setNickname in onDismiss, so there is no OK button. Clear Defaults turns off
 * _always on the two IntentActivityPref entries and then re-reads them to enable or disable its
 * own button. The camera and gallery buttons are hidden when no activity handles their intent.
 */
package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.coreui.DialogFragmentBase;
import com.briroto.android.ui.GLYImageView;
import com.briroto.android.util.ViewHelpers;

/**
 * Settings Dialog
 * </p>
 * Displays the user name and avatar.
 */
public class DialogSettings extends DialogFragmentBase
{
    /**
     * _name stays null until onCreateDialog seeds it from the user's nickname. After that, edits
     * replace it.
     */
    private static class Data
    {
        private String _name;
    }

    // Reference to the Clear Defaults button.
    private Button _buttonClearDefaults;

    /**
     * Fragment boilerplate
     */
    public DialogSettings()
    {
    }

    /**
     * Clears the default action.
     */
    private void clearDefaults()
    {
        // Uses the same two preference keys that updateClearDeafultsButton checks.
        IntentActivity.IntentActivityPref smsDefaultPref = new IntentActivity.IntentActivityPref("SmstoDefault");
        IntentActivity.IntentActivityPref mailDefaultPref = new IntentActivity.IntentActivityPref("MailtoDefault");

        // Only a valid entry whose _always is set gets rewritten. Other entries are left as they
        // are.
        if (smsDefaultPref.isValid() && smsDefaultPref._always)
        {
            smsDefaultPref._always = false;
            smsDefaultPref.save(false);
        }

        if (mailDefaultPref.isValid() && mailDefaultPref._always)
        {
            mailDefaultPref._always = false;
            mailDefaultPref.save(false);
        }

        // Called once after both possible saves, even when neither entry changed.
        App.instance().getPrefsManager().apply();

        // After clearing, neither entry has _always set, so this disables the button.
        updateClearDeafultsButton();
    }
    
    /**
     * Construct a new instance of this dialog.
     * 
     * @return new instance of this dialog
     */
    public static DialogSettings newInstance()
    {
        DialogSettings dialog = new DialogSettings();
        Bundle args = new Bundle();
        // Data starts with a null _name, which tells onCreateDialog to load the nickname.
        attachFragmentObject(args, new Data());
        dialog.setArguments(args);
        
        return dialog;
    }

    /**
     * Updates the Clear Defaults button state.
     */
    private void updateClearDeafultsButton()
    {
        IntentActivity.IntentActivityPref smsDefaultPref = new IntentActivity.IntentActivityPref("SmstoDefault");
        IntentActivity.IntentActivityPref mailDefaultPref = new IntentActivity.IntentActivityPref("MailtoDefault");

        // The button is enabled if either the SMS or the mail entry is valid and set to always.
        boolean anyEnabled = (smsDefaultPref.isValid() && smsDefaultPref._always);
        anyEnabled = anyEnabled || (mailDefaultPref.isValid() && mailDefaultPref._always);

        // Requires _buttonClearDefaults to be assigned, which is why onCreateDialog calls this
        // only after findViewById.
        _buttonClearDefaults.setEnabled(anyEnabled);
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

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_settings, null, false);
        builder.setView(view);

        GLYImageView glyImageViewAvatar = (GLYImageView)view.findViewById(R.id.image_avatar);
        final TextView textViewName = (TextView)view.findViewById(R.id.text_name);
        Button buttonFromCamera = (Button)view.findViewById(R.id.button_import_from_camera);
        Button buttonFromGollary = (Button)view.findViewById(R.id.button_import_from_gallery);
        _buttonClearDefaults = (Button)view.findViewById(R.id.button_clear_defaults);
        updateClearDeafultsButton();

        // Obtain access to the user manager. This manager will help
        // us obtain access to the currently logged in user.
        GUserManager brirotoUserManager = App.instance().getBrirotoManager().getBriroto().getUserManager();

        // Without a user manager or a current user, the name field and avatar keep their layout
        // contents.
        if (brirotoUserManager != null)
        {
            // Get currently logged in user.
            GUser brirotoMe = brirotoUserManager.getSelf();

            if (brirotoMe != null)
            {
                Data data = getFragmentObject(Data.class);
                if (data != null)
                {
                    // The nickname is loaded only while _name is null, so text already typed into
                    // this Data is not overwritten when the dialog is rebuilt.
                    if (data._name == null)
                    {
                        data._name = brirotoMe.getNickname();
                    }

                    // The text is set before the TextWatcher is added below, so filling it in does
                    // not go through afterTextChanged.
                    ViewHelpers.setText(textViewName, data._name);
                }

                // Show the user's avatar, if any
                GImage brirotoAvatar = brirotoMe.getAvatar();
                if (brirotoAvatar != null)
                {
                    glyImageViewAvatar.attachImage(brirotoAvatar);
                }
            }
        }

        builder.setTitle(R.string.dialog_settings_title);
        textViewName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                Data data = getFragmentObject(Data.class);
                if (data != null)
                {
                    // Stored trimmed. For example, "  abc " becomes "abc".
                    data._name = s.toString().trim();
                }
            }
        });

        // The intent is checked first, and the button is removed from the layout when nothing can
        // handle it.
        if (Util.isActivityIntentAvailable(Util.getCameraIntent()))
        {
            buttonFromCamera.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Camera and gallery use different request codes, 101 and 102.
                    Util.startActivityForResult(getActivity(), Util.getCameraIntent(), 101);
                }
            });
        }
        else
        {
            Util.setVisibility(buttonFromCamera, View.GONE);
        }

        if (Util.isActivityIntentAvailable(Util.getGalleryIntentWithFixForHTC()))
        {
            buttonFromGollary.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Util.startActivityForResult(getActivity(), Util.getGalleryIntentWithFixForHTC(), 102);
                }
            });
        }
        else
        {
            Util.setVisibility(buttonFromGollary, View.GONE);
        }

        _buttonClearDefaults.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearDefaults();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs on every dismissal, including a touch outside, so the name is always saved. If no
        // user was loaded and nothing was typed, _name is still null when passed on.
        Data data = getFragmentObject(Data.class);
        if (data != null)
        {
            // Update nickname
            Util.setNickname(data._name);
        }

        super.onDismiss(dialog);
    }
}
