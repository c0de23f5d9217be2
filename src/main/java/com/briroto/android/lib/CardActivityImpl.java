/*
 * Keeps a card's activity feed: card events held in created-time order and capped at 256, with a
 * table by id that is used to skip events already stored. addEvents merges a batch, sorts it,
 * trims the oldest entries and notifies listeners through the shared CommonSink with type 23 code
 * 1. setSynced sends code 2 the first time the feed becomes synced. Notifications need the Briroto
 * instance passed to start, and stop drops that instance along with the events and listeners.
 * Listener and context calls go straight to the sink, and the fetch flags are plain state for
 * callers.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

class CardActivityImpl implements GCardActivityPrivate
{
    /**
     * Upper bound on stored events; addEvents drops the oldest events beyond this count.
     */
    private static final int MAX_COUNT = 256;

    private CommonSink               sink;
    private String                   cardId;
    private GVector<GCardEvent>      events;
    private Comparator<GCardEvent>   eventOrder;
    /**
     * Used by addEvents to detect ids already stored; entries leave it when events are trimmed or
     * cleared.
     */
    private GHashtable<String, GCardEvent> eventsById;
    private boolean                  fetching;
    private boolean                  needToFetch;
    private boolean                  synced;
    private GBrirotoPrivate          briroto;
    /**
     * Snapshot of the newest event, taken only by updateLatestSynced and reset by clearEvents.
     */
    private GCardEvent               latestSynced;

    public CardActivityImpl()
    {
        sink = new CommonSink(Helpers.staticString("CardActivity"));
        events = new GVector<GCardEvent>();
        eventOrder = new CreatedTimeComparator();
        eventsById = new GHashtable<String, GCardEvent>();
        fetching = false;
        needToFetch = false;
        synced = false;
    }

    public void addEvents(GVector<GCardEvent> newEvents)
    {
        // An empty batch returns at once, without a sort or a notification.
        int newCount = newEvents.size();
        if (newCount == 0)
        {
            return;
        }

        // first remove any new events that already exist (iterate backwards)

        for (int ii = newCount - 1; ii >= 0; ii--)
        {
            GCardEvent event = newEvents.elementAt(ii);
            String id = event.getId();
            if (eventsById.containsKey(id))
            {
                // Removing from the caller's vector leaves only the newly added events in it, and
                // walking backwards keeps the indexes not yet visited valid.
                newEvents.removeElementAt(ii);
            }
            else
            {
                events.addElement(event);
                // Registering the id at once also catches repeats within one batch: if a batch
                // holds id "a" at indexes 0 and 1, index 1 is added and index 0 is removed.
                eventsById.put(id, event);
            }
        }
        // If every event was already known, nothing changed, so there is no sort and no
        // notification.
        if (newEvents.size() == 0)
        {
            return;
        }

        // sort the events and drop the oldest ones beyond the maximum count

        events.sort(eventOrder);

        int count = events.size();
        if (count > MAX_COUNT)
        {
            // Sorting is ascending, so the oldest events are at the front; with 260 events,
            // removeCount is 4 and indexes 0 to 3 go. Their ids are removed before removeRange,
            // while the elements can still be read.
            int removeCount = count - MAX_COUNT;
            for (int ii = 0; ii < removeCount; ii++)
            {
                GCardEvent event = events.elementAt(ii);
                eventsById.remove(event.getId());
            }
            events.removeRange(0, removeCount);
        }

        // fire off an event

        // Without a started Briroto instance the events are stored but listeners are not notified.
        if (briroto == null)
        {
            return;
        }

        // Code 1 reports new events, with this activity as the target.
        eventsOccurred(briroto, 23, 1, Helpers.wrapThis(this));
    }

    public void clearEvents()
    {
        // The ids of the cleared events leave eventsById, so the same events can be added again.
        eventsById.clear();
        events.removeAllElements();
        // The synced snapshot is forgotten as well, since it may point at a cleared event.
        latestSynced = null;
    }

    public GCardEvent getMostRecentEvent()
    {
        int size = events.size();
        if (size == 0) return null;
        // The last element is the newest, because addEvents leaves the list sorted by ascending
        // created time.
        return events.elementAt(size - 1);
    }

    /*
        Marks the activity as synced and notifies listeners the first time it becomes synced
    */

    public void setSynced(boolean isSynced)
    {
        // Only a change from false to true acts; setSynced(false) leaves the flag unchanged.
        if (synced != isSynced && isSynced)
        {
            // update flag

            synced = isSynced;

            // fire off an event

            if (briroto == null)
            {
                return;
            }

            // Code 2 tells listeners about syncing, as opposed to code 1 for new events.
            eventsOccurred(briroto, 23, 2, Helpers.wrapThis(this));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // start - stop
    ///////////////////////////////////////////////////////////////////////////

    public void start(GBrirotoPrivate p)
    {
        briroto = p;
    }

    public void stop()
    {
        events.removeAllElements();
        sink.removeAllListeners();
        // From here on, addEvents and setSynced still update state but notify nobody until start
        // is called again.
        briroto = null;
    }

    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    public void associateContext(long key, Object context)
    {
        sink.associateContext(key, context);
    }

    public void clearContext(long key)
    {
        sink.clearContext(key);
    }

    public void deriveContext(GEventSink source)
    {
        sink.deriveContext(source);
    }

    public void eventsOccurred(GBriroto briroto, int type, int code, Object target)
    {
        // The sink receives this activity, wrapped, as the source, together with the given
        // instance, type, code and target.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, target);
    }

    public String getCardId()
    {
        return cardId;
    }

    public Object getContext(long key)
    {
        return sink.getContext(key);
    }

    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    public GArray<GCardEvent> getEvents()
    {
        // Returns the internal vector itself, so callers see later additions and trimming.
        return events;
    }

    public GCardEvent getLatestSynched()
    {
        return latestSynced;
    }

    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    public boolean hasContext(long key)
    {
        return sink.hasContext(key);
    }

    public boolean isFetching()
    {
        return fetching;
    }

    public boolean isSynced()
    {
        return synced;
    }

    public boolean needToFetch()
    {
        return needToFetch;
    }

    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    public void setCardId(String id)
    {
        cardId = id;
    }

    public void setFetching(boolean f)
    {
        fetching = f;
    }

    public void setNeedToFetch(boolean needs)
    {
        needToFetch = needs;
    }

    public void updateLatestSynced()
    {
        // Null when the feed has no events.
        latestSynced = getMostRecentEvent();
    }

    private interface EventComparator extends Comparator<GCardEvent> {}

    private static class CreatedTimeComparator implements EventComparator
    {
        public int compare(GCardEvent e1, GCardEvent e2)
        {
            long time1 = e1.getCreatedTime();
            long time2 = e2.getCreatedTime();
            // An explicit comparison is used because subtracting the longs and narrowing to int
            // could give the wrong sign.
            return (time1 < time2) ? -1 : (time1 > time2) ? 1 : 0;
        }
    }
}
