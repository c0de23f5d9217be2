package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.briroto.android.coreui.DialogFragmentBase;

/**
 * Exit Dialog
 * <p>
 * Display an exit message.
 */
public class DialogExit extends DialogFragmentBase
{
    /**
     * Listener interface
     * </p>
     * Called when dialog is dismissed.
     */
    public interface DismissListener
    {
        /**
         * exit is true only if the exit button was pressed; cancel, back or an outside touch give
         * false.
         */
        void onDismiss(boolean exit);
    }

    private static class Data
    {
        /**
         * Set by the positive button and read in onDismiss, which runs after the button's click
         * handler.
         */
        private boolean _exit;
        private DismissListener _listener;

        private Data(DismissListener listener)
        {
            _listener = listener;
        }
    }

    /**
     * Fragment boilerplate
     */
    public DialogExit()
    {
    }
    
    /**
     * Construct a new instance of this dialog.
     * 
     * @param listener dismiss callback
     * @return new instance of this dialog
     */
    public static DialogExit newInstance(DismissListener listener)
    {
        DialogExit dialog = new DialogExit();
        Bundle args = new Bundle();
        attachFragmentObject(args, new Data(listener));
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
        builder.setMessage(R.string.dialog_exit_message);
        builder.setTitle(R.string.dialog_exit_title);
        builder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Data data = getFragmentObject(Data.class);
                if (data != null)
                {
                    data._exit = true;
                }
            }
        });
        // A null listener only dismisses, leaving _exit false.
        builder.setNegativeButton(R.string.button_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Every kind of dismissal reports here, so the listener fires once for buttons, back and
        // outside touch alike.
        super.onDismiss(dialog);

        Data data = getFragmentObject(Data.class);
        if (data != null && data._listener != null)
        {
            data._listener.onDismiss(data._exit);
        }
    }
}
