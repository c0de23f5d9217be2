package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.briroto.android.api.GTicket;
import com.briroto.android.coreui.DialogFragmentBase;

/**
 * Modify Dialog
 * <p>
 * Allows user to modify the ticket's expiration value.
 */
public class DialogModify extends DialogFragmentBase
{
    /**
     * Holds the ticket and the timer's latest value across dialog rebuilds.
     */
    private static class Data
    {
        private GTicket _ticket;

        // Updated with the timer widget value
        // if the expiration value changes.
        private long _expireTime;

        private Data(GTicket ticket)
        {
            _ticket = ticket;
        }
    }
    
    /**
     * Fragment boilerplate
     */
    public DialogModify()
    {
    }

    /**
     * Invokes the modify method on the ticket.
     */
    private void modifyTicket()
    {
        Data data = getFragmentObject(Data.class);
        if (data == null)
        {
            return;
        }

        // Skips the call when the timer never moved or ended up at the ticket's current expiry.
        if (data._expireTime > 0 && data._ticket.getExpireTime() != data._expireTime)
        {
            // Get current time in milliseconds
            long timeMs = App.instance().getBrirotoManager().getBriroto().getTime();

            // Calculate how many milliseconds the ticket should be active to meet the expire time constraint
            int durationMs = data._expireTime > timeMs ? (int)(data._expireTime - timeMs) : 0;

            data._ticket.modify(durationMs, null, null);
        }
    }

    /**
     * Construct a new instance of this dialog.
     * 
     * @param ticket active ticket
     * @return new instance of this dialog
     */
    public static DialogModify newInstance(GTicket ticket)
    {
        DialogModify dialog = new DialogModify();
        Bundle args = new Bundle();
        attachFragmentObject(args, new Data(ticket));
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

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_timer, null, false);
        builder.setView(view);

        GTimerExpressView timer = (GTimerExpressView)view.findViewById(R.id.timer);

        // The timer widget obtains the current time from the BrirotoManager
        timer.setTimeProvider(App.instance().getBrirotoManager());

        Data data = getFragmentObject(Data.class);
        if (data != null)
        {
            // The timer starts at the ticket's current expiry; any later change arrives through
            // the listener below.
            data._expireTime = 0;
            timer.setModifyMode(data._ticket.getExpireTime());
        }

        timer.setOnExpireTimeChangedListener(new GTimerExpressView.OnExpireTimeChangedListener()
        {
            @Override
            public void onExpireTimeChanged(GTimerExpressView timer, long expireTime)
            {
                // Save updated timer value
                Data data = getFragmentObject(Data.class);
                if (data != null)
                {
                    data._expireTime = expireTime;
                }
            }
        });

        builder.setTitle(R.string.dialog_modify_title);
        builder.setPositiveButton(R.string.button_update, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                modifyTicket();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }
}
