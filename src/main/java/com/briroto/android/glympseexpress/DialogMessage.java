package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.briroto.android.coreui.DialogFragmentBase;

/**
 * Message Dialog
 * <p>
 * Display a generic message.
 */
public class DialogMessage extends DialogFragmentBase
{
    private static class Data
    {
        private int _messageResId;

        private Data(int messageResId)
        {
            _messageResId = messageResId;
        }
    }

    /**
     * Fragment boilerplate
     */
    public DialogMessage()
    {
    }

    /**
     * Construct a new instance of this dialog.
     *
     * @param messageResId message display string
     * @return new instance of this dialog
     */
    public static DialogMessage newInstance(int messageResId)
    {
        DialogMessage dialog = new DialogMessage();
        Bundle args = new Bundle();
        attachFragmentObject(args, new Data(messageResId));
        dialog.setArguments(args);

        return dialog;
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
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.button_ok, null);

        Data data = getFragmentObject(Data.class);
        if (data != null)
        {
            // With no Data the dialog shows only the title and OK button.
            builder.setMessage(data._messageResId);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
