/*
 * Saves the ticket list to a per-access-token settings file named "history_v2" and reloads
 * completed tickets whose expire times fall in a recent window. start loads the file.
 * expireInvites moves the invites of the leading active tickets from state 2 to state 8 and
 * switches saving on. saveUnlessPaused or finish later write the whole list back, and finish also
 * stops the storage. Until expireInvites has run, every save is skipped.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class TicketHistoryStore implements GCommon
{

	public TicketHistoryStore()
	{
		_enabled = false;
		_locExpireTime = 0L;
		_tickets = new GVector<GTicketPrivate>();
		_latestExpireTime = 0;
		_expireLowerBound = 0;
		_expireUpperBound = 0;
	}
	
	public void finish(GVector<GTicket> tickets)
	{
		saveHistory(tickets);
		_storage.stop();
		_storage = null;
		_briroto = null;
	}

	public void expireInvites(GVector<GTicket> tickets)
	{
	    // expire already active invites
		int count = tickets.size();
		// The loop stops at the first inactive ticket, so only the active tickets at the front of
		// the list have their invites updated.
		for(int i=0; i<count; i++)
		{
		    GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(i);
		    if(false == ticket.isActive())
		    {
		        break;
		    }
		    
		    GArray<GInvite> invites = ticket.getInvites();
		    int invCount = invites.length();
		    for(int j=0; j<invCount; j++)
		    {
		        GInvitePrivate invite = (GInvitePrivate)invites.at(j);
		        if(2 == invite.getState())
		        {
		            invite.setState(8);
		            _briroto.getTicketProtocol().updateInvite(invite);
		        }
		    }
		}

        // reset the location expire time and enable
        _locExpireTime = 0;
		// Saving is switched on only here.
		_enabled = true;
	}
	
	public void start(GBrirotoPrivate briroto)
	{
		_briroto = briroto;
		_correctedTime = briroto.getCorrectedTime();
        long lookback = briroto.getHistoryLookback();
        // A lookback of -1 selects the default of 2592000000 ms, which is 30 days.
        _historyLookback = (-1 == lookback) ? 2592000000L : lookback;
		_storage = new SettingsStore();
		_storage.start(_briroto, null, Helpers.staticString("history_v2"));
		load();
	}

	public static void deleteHistoryFile(GDirectory dir, String accessToken)
    {
        dir.deleteFile(SettingsStore.buildFileName(accessToken, Helpers.staticString("history_v2")));
    }

	public void saveUnlessPaused(boolean isPaused, GVector<GTicket> tickets)
	{
		if(!isPaused)
		{
			saveHistory(tickets);
		}
	}

    /**
     * The window ends 14400000 ms (4 hours) before now and reaches back by the lookback. With the
     * default lookback and now at 3,000,000,000 ms, the window runs from 408,000,000 to
     * 2,985,600,000.
     */
    private void updateExpireBounds()
    {
        long now = _correctedTime.getTime();
        _expireLowerBound = now - _historyLookback;
        _expireUpperBound = now - 14400000L;
    }

	private boolean isInHistoryWindow(GTicket ticket)
	{
		long expires = ticket.getExpireTime();
	    // Both bounds are inclusive, and only completed tickets qualify.
	    return ticket.isCompleted() && (_expireLowerBound <= expires) && (expires <= _expireUpperBound);
	}
	
	private void saveHistory(GVector<GTicket> tickets)
	{
		if(!_enabled)
		{
			return;
		}
		
		updateExpireBounds();

        // Every ticket is written whatever its expire time, because window filtering happens only
        // on load. With no tickets, only "locExpTs" is saved, with the value 0.
        long maxLocExpire = 0;
        GPrimitive items = new Primitive(2);
        int count = tickets.length();

		if(count > 0)
		{
		    // encode all elements of tickets array
            Primitive primTickets = new Primitive(1);
	        for(int i=0; i<count; i++)
	        {
	            GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(i);
	            GPrimitive primTicket = new Primitive(2);
	            ticket.encode(primTicket, 0);
	            primTickets.put(primTicket);
	            // Every ticket is stored, but only the active ones count toward maxLocExpire.
	            if(false == ticket.isActive())
	            {
	                continue;
	            }
	            maxLocExpire = Math.max(maxLocExpire, ticket.getExpireTime());
	        }
	        items.put(Helpers.staticString("expired"), primTickets);
		}
        items.put(Helpers.staticString("locExpTs"), maxLocExpire);

	    _storage.save(items);
	}
	
	private void load()
	{
		GPrimitive items = _storage.load();
		// With no stored data, _tickets and _locExpireTime keep their current values.
		if (items == null)
		{
		    return;
		}

        updateExpireBounds();
		
		// The stored latest active expire time is restored even if none of the stored tickets pass
		// the window check.
		_locExpireTime = items.getLong(Helpers.staticString("locExpTs"));
		_tickets.removeAllElements();
	
		GPrimitive storedTickets = items.get(Helpers.staticString("expired"));
		if(null != storedTickets)
		{
			int count = storedTickets.size();
            for(int i = 0; i < count; ++i)
            {
                GPrimitive primTicket = storedTickets.get(i);
                TicketImpl ticket = new TicketImpl(false);
                ticket.decode(primTicket);
                if(isInHistoryWindow(ticket))
                {
                    _tickets.addElement(ticket);
                    _latestExpireTime = Math.max(_latestExpireTime, ticket.getExpireTime());
                }
            }
		}
	}

	GBrirotoPrivate _briroto;
	private boolean _enabled;
	public long _locExpireTime;			// latest expire time of the active tickets, stored as "locExpTs"
	private SettingsStore _storage;
	public GVector<GTicketPrivate> _tickets;
	public long _latestExpireTime;
	private GCorrectedTime _correctedTime;
	public long _historyLookback;
	private long _expireLowerBound;
	private long _expireUpperBound;
}
