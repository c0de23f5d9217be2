package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Parses push notification JSON, runs the work for each message type and tells listeners. Sync
 * flags that cannot be applied yet are kept in preferences under sync_flags_v2.
 */
class NotificationCenterImpl implements GNotificationCenter
{
    ///////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////

    public NotificationCenterImpl(GContextHolder context, String settingsName)
    {
        prefs = HalFactory.openSharedPreferences(context.getContext(), settingsName);
        sink = new CommonSink(Helpers.staticString("Notifications"));
        // The flag set is stored as a long but handled as an int bitmap: 1 is user, 2 is history,
        // 4 is linked accounts.
        m_flagsKey = Helpers.staticString("sync_flags_v2");
        pushEnabled = false;
    }

    /**
     * Handle the case in which the server wants us to sync/refresh certain information.
     *
     * @param msg The GNotificationMsg representing the sync.
     * @return The flags representing what needs to be refreshed, or null if nothing should be refreshed.
     */
    private Long handleRefresh(GPrimitive msg)
    {
        // Grab all the flags
        String flagStr = msg.getString(Helpers.staticString("flags"));
        if (Helpers.isEmpty(flagStr)) return null;

        // Split this up by ','
        Vector flags = Helpers.split(flagStr, ",");

        // Set flags
        int flagSet = 0;
        int length = flags.size();
        for (int i = 0; i < length; ++i)
        {
            String flag = (String)flags.elementAt(i);
            if (flag.equals("user"))
            {
                flagSet |= 1;
            }
            else if (flag.equals("history"))
            {
                flagSet |= 2;
            }
            else if (flag.equals("linked_accounts"))
            {
                flagSet |= 4;
            }
            else if (flag.equals("card_types"))
            {
                GBrirotoPrivate briroto = m_briroto;
                if(null != briroto)
                {
                    GCardManagerPrivate cm = briroto.getCardManagerPrivate();
                    if(null != cm)
                    {
                        cm.handleCardTypesNotification();
                    }
                }
            }
            else if (flag.equals("pois"))
            {
                GBrirotoPrivate briroto = m_briroto;
                if(null != briroto)
                {
                    GPoiManagerPrivate pm = briroto.getPoiManagerPrivate();
                    if(null != pm)
                    {
                        pm.syncWithServer();
                    }
                }
            }
        }

        // Nothing to sync?
        if (0 == flagSet) return null;

        // We have settings to sync.  Let's sync them (or save).
        sync(flagSet);
        return Long.valueOf(flagSet);
    }

    /**
     * Handle the case in which the server wants us to echo back data.
     *
     * @param msg The GNotificationMsg representing the echo.
     * @return The raw data that was received.
     */
    private String handleEcho(GPrimitive msg)
    {
        // Make sure data was provided in our message
        String data = msg.getString(Helpers.staticString("data"));
        if (Helpers.isEmpty(data)) return null;

        // Check our briroto components
        GBrirotoPrivate briroto = m_briroto;
        // Echo data is still returned, and so still reported to listeners, even when echoing is
        // off or Briroto is stopped.
        if (null != briroto && briroto.isStarted() && briroto.isPushEchoingEbabled())
        {
            // Lets echo it back to the server
            briroto.getServerPost().invokeEndpoint(new EchoJob(briroto, data), false);

            // After handling the echo data, refresh invites.
            briroto.getTicketProtocol().refreshInvites();
        }

        return data;
    }

    /**
     * Handle the case in which we're getting invited.
     *
     * @param msg The GNotificationMsg representing the invite.
     * @param inviteText The raw text of the invite to start.
     * @param webLink The address to set on the invite.
     * @return The invite code if one was found.
     */
    private String handleInvite(GPrimitive msg, String inviteText, String webLink)
    {
        // Make sure we were able to parse the data
        String code = msg.getString(Helpers.staticString("code"));
        if (Helpers.isEmpty(code)) return null;

        // Process the invite
        GBrirotoPrivate briroto = m_briroto;
        if (null != briroto)
        {
            // Create the invite.
            GInvitePrivate invite = new InviteImpl(6, null, null, null);
            invite.setText(inviteText);

            invite.setAddress(webLink);

            // Open the invite.
            briroto.decodeInvite(code, 1, invite);
        }

        // Return invite code
        return code;
    }

    /**
     * Handle the case in which we need to checked for refreshed settings
     *
     * @param msg The GNotificationMsg representing the sync.
     * @return The message.
     */
    private GPrimitive handleSync(GPrimitive msg)
    {
        // Grab the version of the favorites
        String favoritesEtag = msg.getString(Helpers.staticString("favorites"));
        if (!Helpers.isEmpty(favoritesEtag))
        {
            GBriroto briroto = m_briroto;
            // While Briroto is stopped, a favorites etag only saves flag bit 1, the user refresh,
            // and the etag itself is dropped.
            if (null != briroto && briroto.isStarted())
            {
                GFavoritesManagerPrivate favs = (GFavoritesManagerPrivate)briroto.getFavoritesManager();
                favs.checkFavoritesVersion(favoritesEtag);
            }
            else
            {
                saveFlags(1);
            }
        }

        return msg;
    }

    /**
     * Handle the case in which we need to send update or delete primitives to GUserManager.
     *
     * @param msg The GNotificationMsg representing the data row.
     * @return The user message, or null if it was not accepted.
     */
    private GUserMessage handleDataValue(GPrimitive msg)
    {
        String userId = msg.getString(Helpers.staticString("id"));
        GPrimitive dataVal = msg.get(Helpers.staticString("data"));
        if (Helpers.isEmpty(userId) || (null == dataVal))
        {
            return null;
        }

        // Create the data row
        long dtime = dataVal.getLong(Helpers.staticString("t"));
        long pid = dataVal.getLong(Helpers.staticString("pid"));
        String lbl = dataVal.getString(Helpers.staticString("n"));
        GPrimitive val = dataVal.get(Helpers.staticString("v"));
        // A zero time, a missing label or a missing value makes the row invalid and the message is
        // dropped.
        if ((0 == dtime) || (null == lbl) || (null == val))
        {
            return null;
        }
        DataRowImpl data = new DataRowImpl(dtime, pid, lbl, val);

        // Get our GBriroto instance
        GBrirotoPrivate briroto = m_briroto;
        UserMessageImpl msgOut;

        // Make sure we're open
        if (null != briroto)
        {
            GUserManagerPrivate um = (GUserManagerPrivate)briroto.getUserManager();
            GUserPrivate user = um.extractFromCache(userId, true);
            if(null == user)
            {
                return null;
            }
            GUser selfUser = um.getSelf();
            // A data value for any user other than the signed-in self is dropped; with no self
            // known it is accepted.
            if((null != selfUser) && !Helpers.safeEquals(userId, selfUser.getId()))
            {
                return null;
            }
            msgOut = new UserMessageImpl(user, data);

            // Tell anyone who is listening that we have a new message
            briroto.eventsOccurred(briroto, 65538, 4096, msgOut);
        }
        else
        {
            // Create a temp message if the briroto isn't provided.
            GUserPrivate user = new UserImpl();
            user.setId(userId);
            msgOut = new UserMessageImpl(user, data);
        }

        return msgOut;
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * Post any outstanding data if allowed.
     */
    private void postIfReady()
    {
        // Check to see if we're ready to post
        GBrirotoPrivate briroto = m_briroto;
        if ((null != briroto) && briroto.okToPost())
        {
            // If the Briroto is not active fetch the active ticket list first
            if (!briroto.isActive())
            {
                briroto.getTicketProtocol().refreshInvites();
            }

            briroto.getServerPost().doPost();
        }
    }

    /**
     * Handle the case in which the server wants us to fetch a new config.
     *
     * @param msg The GNotificationMsg representing the config change.
     */
    private void handleConfig(GPrimitive msg)
    {
        GBrirotoPrivate briroto = m_briroto;
        if(null == briroto)
        {
            return;
        }

        // Request config from server
        briroto.getServerPost().invokeEndpoint(new ConfigFetchEndpoint(briroto), true);
    }

    /**
     * Handle the case in which there are new cards to fetch from the server.
     *
     * @param msg The GNotificationMsg representing the cards.
     * @return The message.
     */
    private GPrimitive handleCardsFeed(GPrimitive msg)
    {
        GBrirotoPrivate briroto = m_briroto;
        if(null == briroto)
        {
            return msg;
        }

        GCardManagerPrivate cm = briroto.getCardManagerPrivate();
        if(null != cm)
        {
            cm.handleCardsFeedNotification(msg);
        }

        return msg;
    }

    /**
     * Handle the case in which there are new PUSH cards to fetch from the server.
     *
     * @param msg The GNotificationMsg representing the cards.
     * @return The message.
     */
    private GPrimitive handleCard(GPrimitive msg)
    {
        GBrirotoPrivate briroto = m_briroto;
        if(null == briroto)
        {
            return msg;
        }

        GCardManagerPrivate cm = briroto.getCardManagerPrivate();
        if(null != cm)
        {
            cm.handleCardNotification(msg);
        }

        return msg;
    }

    /**
     * Applies a sync operation, based on the given flags.
     *
     * @param flags The flags indicating the data to be synced.
     */
    private void applyFlags(int flags)
    {
        // Do we need to refresh the user info?
        GBrirotoPrivate briroto = m_briroto;
        // Assumes m_briroto is not null; callers only call this while started.
        if ((flags & 1) != 0)
        {
            GUserManagerPrivate userMgr = (GUserManagerPrivate)briroto.getUserManager();
            userMgr.refreshUser((GUserPrivate)userMgr.getSelf());
        }

        // Do we need to refresh any of the invites?
        if ((flags & 2) != 0)
        {
            briroto.getTicketProtocol().refreshInvites(true);
        }

        // Do we need to refresh the linked accounts?
        if ((flags & 4) != 0)
        {
            briroto.getLinkedAccountsManager().refresh();
        }
    }

    /**
     * Gets any saved flags that need to be synced.
     *
     * @return The refresh flags and clears the saved ones from the settings.
     */
    private int takeSavedFlags()
    {
        // Grab and clear flags.
        int flags = (int)prefs.getLong(m_flagsKey, 0);
        prefs.putLong(m_flagsKey, 0);
        return flags;
    }

    private void saveFlags(int flags)
    {
        // Merge the new flags.
        flags |= (int)prefs.getLong(m_flagsKey, 0);
        prefs.putLong(m_flagsKey, flags);
    }

    ///////////////////////////////////////////////////////////////////////
    // GNotificationCenter Methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void handle(String event)
    {
        handle(event,null);
    }

    @Override
    public void handle(String event, String webLink)
    {
        int type = 0;
        // Check to see if we should force a refresh
        GBrirotoPrivate briroto = m_briroto;
        // A forced refresh retries every queued job whenever a notification arrives, even when the
        // event is empty.
        if((null != briroto) && briroto.isStarted() && briroto.getConfigPrivate().shouldForceRefresh())
        {
            briroto.getJobQueue().retryAll(false);
        }

        // Grab data
        if (Helpers.isEmpty(event)) return;

        // Parse the data
        GPrimitive msg = JsonSerializer.toPrimitive(event);
        if (null == msg) return;

        // Get type
        String msgtype = msg.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(msgtype)) return;

        // Any message with a type, even an unknown one, marks push as working.
        pushEnabled = true;

        // Check what we're getting
        Object notificationData = null;

        if(msgtype.equals("n_invite"))
        {
            notificationData = handleInvite(msg, event, webLink);
            if(null != notificationData)
            {
                type = 1;
            }
        }
        else if(msgtype.equals("n_group"))
        {
            // Nothing to do
        }
        else if(msgtype.equals("n_viewer"))
        {
            // Check for and execute pending records to upload
            postIfReady();
            type = 4;
        }
        else if(msgtype.equals("n_data_value"))
        {
            notificationData = handleDataValue(msg);
            if(null != notificationData)
            {
                type = 8;
            }
        }
        else if(msgtype.equals("n_refresh"))
        {
            notificationData = handleRefresh(msg);
            if(null != notificationData)
            {
                type = 16;
            }
        }
        else if(msgtype.equals("n_echo"))
        {
            notificationData = handleEcho(msg);
            if(null != notificationData)
            {
                type = 32;
            }
        }
        else if(msgtype.equals("n_sync"))
        {
            notificationData = handleSync(msg);
            if(null != notificationData)
            {
                type = 64;
            }
        }
        else if(msgtype.equals("n_config"))
        {
            handleConfig(msg);
            type = 128;
        }
        else if(msgtype.equals("n_cards_feed"))
        {
            // Card messages always report an event, even when Briroto is stopped and no card
            // manager ran.
            notificationData = handleCardsFeed(msg);
            type = 256;
        }
        else if(msgtype.equals("n_card"))
        {
            notificationData = handleCard(msg);
            type = 512;
        }

        // Inform listeners
        if (0 != type)
        {
            eventsOccurred(m_briroto, 65542, type, notificationData);
        }
    }

    @Override
    public boolean isPushEnabled()
    {
        return pushEnabled;
    }

    @Override
    public void skipSync(int flags)
    {
        // Grab saved flags.  Clear the specified bits.
        flags = (int)prefs.getLong(m_flagsKey, 0) & (0xFFFFFFFF & ~flags);

        // Save bitmap to settings.
        prefs.putLong(m_flagsKey, flags);
    }

    @Override
    public void sync(int flags)
    {
        // If the briroto is not started or has nothing active then just
        // save the flags for now so we can deal with them later
        GBrirotoPrivate briroto = m_briroto;
        // Flags are applied only while started and while a forced refresh, an active session or
        // active history needs them; otherwise they are kept for later.
        boolean postingData = ((null != briroto) && briroto.isStarted())
                && (briroto.getConfigPrivate().shouldForceRefresh() || briroto.isActive()
                || briroto.getHistoryManager().anyActive(false));

        if (postingData)
        {
            applyFlags(flags);
        }
        else
        {
            saveFlags(flags);
        }
    }
    
    @Override
    public void setActive(boolean active)
    {
        // If we were inactive and we are going to be active (starting), we sync
        // anything that got stored away.
        if (active && (null != m_briroto))
        {
            applyFlags(takeSavedFlags());
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // GSource Methods
    ///////////////////////////////////////////////////////////////////////
    
    @Override
    public void associateContext(long key, Object context)
    {
        sink.associateContext(key, context);
    }
    
    @Override
    public void clearContext(long key)
    {
        sink.clearContext(key);
    }
    
    @Override
    public void deriveContext(GEventSink parent)
    {
        sink.deriveContext(parent);
    }
    
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object data)
    {
        sink.eventsOccurred(briroto, type, code, data);
    }

    @Override
    public Object getContext(long key)
    {
        return sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }
    
    @Override
    public boolean hasContext(long key)
    {
        return sink.hasContext(key);
    }
    
    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }
    
    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }
    
    ///////////////////////////////////////////////////////////////////////
    // GPausable Methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Save off our GBriroto object
        m_briroto = briroto;

        // If we saved off any flags, apply those syncs
        applyFlags(takeSavedFlags());
    }

    @Override
    public void stop()
    {
        m_briroto = null;
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate m_briroto;
    private GSharedPreferences prefs;           // Internal sync bitmap
    private CommonSink sink;                    // Event sink
    private String m_flagsKey;                  // Flags key
    private boolean pushEnabled;                // Is push enabled
}
