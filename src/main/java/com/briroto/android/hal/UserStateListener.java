package com.briroto.android.hal;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

/**
 * Listens to the Briroto instance, the signed-in user and that user's avatar, and turns their
 * events into notify(1) or notify(2) calls for subclasses to handle in handleNotify.
 */
class UserStateListener implements GEventListener
{
    protected GBriroto _briroto;
    protected GUser _user;

    public void eventsOccurred(GBriroto briroto, int eventType, int eventFlag, Object object)
    {
        switch (eventType) {
            case 1:
                if ((eventFlag & 0x20) != 0) {
                    // Replays the existing history as added events so tickets already present get
                    // the same listener attachment as new ones.
                    briroto.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
                } else if ((eventFlag & 0x8000) != 0) {
                    final GTicket ticket = (GTicket) object;
                    if (ticket.isMine() && ((ticket.getState() & 0x12) != 0)) {
                        notify(2);
                    }
                    // Every added ticket gets this listener, so ticket state events arrive under
                    // case 4; the matching removal happens when the ticket is removed.
                    ticket.addListener(Helpers.wrapThis(this));
                } else if ((eventFlag & 0x10000) != 0) {
                    // Only removeListener is needed here, so the ticket is held through its event
                    // sink interface.
                    final GEventSink ticket = (GTicket) object;
                    if (briroto.isStarted()) {
                        notify(2);
                    }
                    ticket.removeListener(Helpers.wrapThis(this));
                }
                break;

            case 7:
                if ((eventFlag & 1) != 0) {
                    notify(1);
                }
                break;

            case 3:
                if ((eventFlag & 1) != 0) {
                    notify(1);
                }
                break;

            case 4: {
                GTicket ticket = (GTicket) object;
                if ((eventFlag & 0x10) != 0 && ticket.isMine()) {
                    notify(2);
                }
                // Both flags can be set in one event, in which case notify(2) runs twice.
                if ((eventFlag & 0x1000000) != 0 && ticket.isMine()) {
                    notify(2);
                }
                break;
            }
        }
    }

    protected void notify(final int type)
    {
        // Notifications are dropped until the user has an id, so handleNotify never sees a user
        // without one.
        if (_user.getId() == null) {
            return;
        }
        handleNotify(type);
    }

    public void handleNotify(final int type)
    {
    }

    public void setActive(boolean active)
    {
    }

    /**
     * Must run before stop, and before any event arrives, because notify reads _user and stop
     * reads _briroto without null checks.
     */
    public void start(GBriroto briroto)
    {
        _briroto = briroto;
        GEventListener wrapped = Helpers.wrapThis(this);
        _briroto.addListener(wrapped);
        _user = _briroto.getUserManager().getSelf();
        _user.addListener(wrapped);
        _user.getAvatar().addListener(wrapped);
        onStart();
    }

    public void onStart()
    {
    }

    public void stop()
    {
        // The subclass hook runs first so it still sees _briroto and _user set.
        onStop();
        GEventListener wrapped = Helpers.wrapThis(this);
        _briroto.removeListener(wrapped);
        _user.removeListener(wrapped);
        _user.getAvatar().removeListener(wrapped);
        // _user is kept after stop, so a late notify still finds a user.
        _briroto = null;
    }

    public void onStop()
    {
    }
}
