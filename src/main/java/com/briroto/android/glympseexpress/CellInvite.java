/*
 * Shows one invite of a ticket as a list cell with a name label, an expiry timer and a
 * viewer-count badge. The constructor subscribes the cell to the ticket's events, and
 * eventsOccurred refreshes the timer or badge as they arrive. getView builds the view once and
 * caches it. onStop unsubscribes, cancels the pending badge refresh and returns the timer to
 * duration mode, and a click opens DialogModify for the ticket.
 */
package com.briroto.android.glympseexpress;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.util.ViewHelpers;

public class CellInvite extends Cell implements GEventListener, Runnable
{
    private Handler _handler = new Handler();
    private GTicket _ticket;
    private GInvite _invite;
    /**
     * Last badge styling applied; it starts false, so the active style is set only once viewing
     * has been seen.
     */
    private boolean _beingViewed;
    protected View _view;

    public CellInvite(GTicket ticket, GInvite invite)
    {
        _ticket = ticket;
        _invite = invite;
        if (ticket != null)
        {
            ticket.addListener(this);
        }
    }

    /**
     * Requires _view to have been inflated by getView. The timer is reset only when the ticket's
     * expiry differs from the one it already shows, so repeated events do not restart modify mode.
     */
    private void updateTimer()
    {
        if (_ticket != null)
        {
            GTimerExpressView timer = (GTimerExpressView)_view.findViewById(R.id.timer);
            if (_ticket.getExpireTime() != timer.getExpireTime())
            {
                timer.setModifyMode(_ticket.getExpireTime());
            }
        }
    }

    private void updateViewCount()
    {
        TextView badge = (TextView)_view.findViewById(R.id.text_badge);
        boolean beingViewed = false;
        if (_invite != null)
        {
            badge.setText(String.valueOf(_invite.getViewers()));
            badge.invalidate();
            beingViewed = _invite.getViewing() > 0;
        }
        // Styling changes only on a transition: viewing going from 0 to 2 switches to the active
        // badge, while a later drop from 2 to 1 leaves it as it is.
        if (beingViewed != _beingViewed)
        {
            _beingViewed = beingViewed;
            badge.setBackgroundResource(beingViewed ? R.drawable.badge_active : R.drawable.badge_inactive);
            badge.setTextColor(ContextCompat.getColor(App.instance(), beingViewed ? R.color.briroto_blue_dark : R.color.briroto_grey_1));
        }
    }

    public void eventsOccurred(GBriroto briroto, int type, int detail, Object extra)
    {
        // ticket events
        if (4 == type)
        {
            // Detail is tested as a bit mask, so one event can trigger several of the branches
            // below; 0x4004 matches if either of its bits is set.
            if ((detail & 0x2) != 0)
            {
                updateTimer();
                if (extra instanceof GTicket)
                {
                    // An expired ticket is reported to the briroto manager so it can react to the
                    // expiry.
                    App.instance().getBrirotoManager().ticketExpired((GTicket)extra);
                }
            }
            if ((detail & 0x10) != 0)
            {
                updateTimer();
            }
            if ((detail & 0x4004) != 0)
            {
                updateViewCount();
            }
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View view, ViewGroup parent)
    {
        // Inflates only on the first call; the recycled view argument is ignored, and every later
        // call returns the same cached view.
        if (_view == null)
        {
            _view = inflater.inflate(R.layout.cell_invite, parent, false);
            GTimerExpressView timer = (GTimerExpressView)_view.findViewById(R.id.timer);
            if (timer != null)
            {
                timer.setTimeProvider(App.instance().getBrirotoManager());
            }
            TextView label = (TextView)_view.findViewById(R.id.text);
            ViewHelpers.setText(label, getText());
            updateTimer();
            updateViewCount();
            // Schedules run() once, about one millisecond later, to refresh the badge again; run()
            // does not repost itself.
            _handler.postDelayed(this, 1);
        }
        return _view;
    }

    @Override
    public Drawable getDrawable()
    {
        return null;
    }

    @Override
    public String getText()
    {
        return (_invite != null) ? _invite.getName() : "";
    }

    @Override
    public void onClick(FragmentActivity activity)
    {
        if (_ticket != null)
        {
            DialogModify.newInstance(_ticket).show(activity.getSupportFragmentManager(), DialogModify.class.toString());
        }
    }

    /**
     * Detaches the cell from its ticket and handler so no further events or delayed refreshes
     * reach it, then puts the timer back in duration mode with 0.
     */
    public void onStop()
    {
        _handler.removeCallbacks(this);
        if (_ticket != null)
        {
            _ticket.removeListener(this);
        }
        if (_view != null)
        {
            GTimerExpressView timer = (GTimerExpressView)_view.findViewById(R.id.timer);
            if (timer != null)
            {
                timer.setDurationMode(0);
            }
        }
    }

    public void run()
    {
        updateViewCount();
    }

    public GTicket getTicket()
    {
        return _ticket;
    }
}
