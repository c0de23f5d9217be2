/*
 * Keeps the user's consent state as a property map that is persisted through a SettingsStore and
 * kept in line with the server. start must run first: it opens storage, loads the map, raises
 * event type 28 code 1 when no consent is recorded, and registers an auth listener that syncs on
 * sign-in. grantConsent and revokeConsent write the map locally and then post a ConsentRequest, or
 * wait for sign-in when the auth state is 1. The callbacks save the map and raise type-28 events
 * (grant 2/4, revoke 8/16, sync 32/64). m_busy makes sync replies be ignored while a grant or
 * revoke is pending, and the exempt flag short-circuits both the state and syncing.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

class ConsentManager implements GConsentManagerPrivate
{
    public ConsentManager()
    {
        m_sink = new CommonSink(Helpers.staticString("ConsentManager"));
        m_storage = new SettingsStore();
        // Consent is required by default; exemption must be turned on explicitly through
        // exemptFromConsent.
        m_exempt = false;
    }

    @Override
    public void exemptFromConsent(boolean enable)
    {
        m_exempt = enable;
    }

    @Override
    public String getConsentState()
    {
        // Order matters: exemption wins over any stored value, so an exempt user reports exempt
        // even after consent was stored as no.
        if (m_exempt)
        {
            return BrirotoConstants.USER_CONSENT_EXEMPT();
        }
        // Before start or load has run the map is null, so the state is none rather than an error.
        if (null == m_properties)
        {
            return BrirotoConstants.USER_CONSENT_NONE();
        }
        if (m_properties.hasKey(Helpers.staticString("consent")))
        {
            return m_properties.getString(Helpers.staticString("consent"));
        }
        return BrirotoConstants.USER_CONSENT_NONE();
    }

    @Override
    public void grantConsent(String type, long partnerId)
    {
        // Grant is ignored when not started (or after stop), when partnerId is negative, or when
        // the type is neither subject nor guardian; for example, partnerId -1 returns with nothing
        // changed.
        if (null == m_briroto)
        {
            return;
        }
        if (partnerId < 0)
        {
            return;
        }
        if (!Helpers.safeEquals(type, BrirotoConstants.CONSENT_TYPE_SUBJECT())
            && !Helpers.safeEquals(type, BrirotoConstants.CONSENT_TYPE_GUARDIAN()))
        {
            return;
        }

        // The map and logging consent are updated before the server answers; the map is only
        // written to storage in onGrantSuccess.
        fillConsent(true, type, partnerId);
        Debug.updateLoggingConsent(BrirotoConstants.USER_CONSENT_YES());

        // While set, onSyncComplete drops server replies so they cannot overwrite the grant being
        // sent.
        m_busy = true;

        GServerPost postManager = m_briroto.getServerPost();

        int authState = postManager.getAuthState();
        // In auth state 1 the post is deferred: a one-shot grant listener sends it after sign-in,
        // and the standing sync listener from start is removed so the sign-in triggers only the
        // grant post.
        if (1 == authState)
        {
            AuthStateListener listener = new AuthStateListener(
                    Helpers.<ConsentManager>wrapThis(this), true);
            m_briroto.addListener(listener);

            if (null != m_authListener)
            {
                m_briroto.removeListener(m_authListener);
                m_authListener = null;
            }
            postManager.authenticate();
        }
        else
        {
            // Any other auth state posts the filled map at once, with GrantCallback resolving the
            // busy flag.
            postManager.invokeEndpoint(new ConsentRequest(
                    new GrantCallback(Helpers.<ConsentManager>wrapThis(this)), m_properties), true);
        }
    }

    @Override
    public boolean hasConsent()
    {
        // Exempt counts as consent, so hasConsent is true for an exempt user who never granted.
        return (Helpers.safeEquals(getConsentState(), BrirotoConstants.USER_CONSENT_YES())
                || Helpers.safeEquals(getConsentState(), BrirotoConstants.USER_CONSENT_EXEMPT()));
    }

    @Override
    public void revokeConsent(long partnerId)
    {
        // Unlike grantConsent, there is no null check on m_briroto, so this must only be called
        // between start and stop.
        fillConsent(false, null, partnerId);
        Debug.updateLoggingConsent(BrirotoConstants.USER_CONSENT_NO());

        // In auth state 1, just keep the values stored locally.
        // Otherwise, send revocation to server and wait for response.
        GServerPost postManager = m_briroto.getServerPost();
        int authState = postManager.getAuthState();
        // In auth state 1 nothing is sent; the revoke is only saved locally until a later grant
        // or sync.
        if (1 != authState)
        {
            // The busy flag is raised only when a request is actually sent, since only
            // RevokeCallback clears it.
            m_busy = true;
            postManager.invokeEndpoint(new ConsentRequest(
                    new RevokeCallback(Helpers.<ConsentManager>wrapThis(this)), m_properties), true);
        }
        else
        {
            // With no request, no callback will save the map, so it is written here directly.
            save();
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Save briroto reference.
        m_briroto = briroto;

        // Open storage associated with consent manager.
        m_storage.openStorage(briroto.getContextHolder(), m_briroto.getPrefix(), null, Helpers.staticString("consent_manager"));

        // After load the map is never null, even on first run.
        load();

        // Clears any busy flag left from an earlier session, since callbacks from before stop no
        // longer apply.
        m_busy = false;

        // Exempt users get no "needs consent" event and no auth listener, leaving m_authListener
        // null for stop.
        if (m_exempt)
        {
            return;
        }

        if (Helpers.safeEquals(getConsentState(), BrirotoConstants.USER_CONSENT_NONE()))
        {
            // Code 1 tells listeners that consent still has to be asked for.
            eventsOccurred(m_briroto, 28, 1, null);
        }

        // Create listener for auth events so we sync up with server when
        // user signs in.
        m_authListener = new AuthStateListener(Helpers.<ConsentManager>wrapThis(this), false);
        m_briroto.addListener(m_authListener);
    }

    @Override
    public void stop()
    {
        // Clearing m_briroto last makes a later grantConsent return early rather than posting.
        m_storage.stop();
        if (null != m_authListener)
        {
            m_briroto.removeListener(m_authListener);
            m_authListener = null;
        }
        m_briroto = null;
    }

    @Override
    public void syncWithServer()
    {
        // Exempt users never contact the server for consent.
        if (m_exempt)
        {
            return;
        }
        ConsentRequestJob job = new ConsentRequestJob(new SyncCallback(Helpers.<ConsentManager>wrapThis(this)));
        m_briroto.getServerPost().invokeEndpoint(job, false, true);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        m_sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        m_sink.eventsOccurred(Helpers.<GEventSink>wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public GPrimitive getProperties()
    {
        return m_properties;
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    private void load()
    {
        // Pull consent properties from storage.
        m_properties = m_storage.load();
        // With nothing stored, an empty map of primitive type 2 is used, so the put calls in
        // fillConsent have a target.
        if (null == m_properties)
        {
            m_properties = CoreFactory.createPrimitive(2);
        }
    }

    /**
     * Overwrites every field on each call; on revoke, type is stored as null and partnerId is kept
     * as given.
     */
    private void fillConsent(boolean consent, String type, long partnerId)
    {
        if (null == m_properties)
        {
            load();
        }

        if (consent)
        {
            m_properties.put(Helpers.staticString("consent"), BrirotoConstants.USER_CONSENT_YES());
        }
        else
        {
            m_properties.put(Helpers.staticString("consent"), BrirotoConstants.USER_CONSENT_NO());
        }

        m_properties.put(Helpers.staticString("created_time"), m_briroto.getTime());
        m_properties.put(Helpers.staticString("type"), type);
        m_properties.put(Helpers.staticString("partner_id"), partnerId);
        m_properties.put(Helpers.staticString("application"), Platform.getAppName(m_briroto.getContextHolder().getContext()));
        m_properties.put(Helpers.staticString("app_version"), Platform.getAppVersion(m_briroto.getContextHolder().getContext()));
        // Both policy versions are fixed at 1 on every grant or revoke.
        m_properties.put(Helpers.staticString("privacy_policy_version"), 1L);
        m_properties.put(Helpers.staticString("terms_conditions_version"), 1L);
    }

    private void save()
    {
        // Save consent object to storage.
        m_storage.save(m_properties);
    }

    /**
     * Leaves m_busy as it is, since a sync never raises it.
     */
    private void notifySyncFailed(String error)
    {
        eventsOccurred(m_briroto, 28, 64, error);
    }

    private void notifyGrantFailed(String error)
    {
        m_busy = false;
        eventsOccurred(m_briroto, 28, 4, error);
    }

    private void notifyRevokeFailed(String error)
    {
        m_busy = false;
        eventsOccurred(m_briroto, 28, 16, error);
    }

    /**
     * Save happens only after the server confirms, so storage then holds the granted state.
     */
    private void onGrantSuccess()
    {
        m_busy = false;
        save();
        eventsOccurred(m_briroto, 28, 2, null);
    }

    private void onRevokeSuccess()
    {
        m_busy = false;
        save();
        eventsOccurred(m_briroto, 28, 8, null);
    }

    private void onSyncComplete(GPrimitive response)
    {
        // If we have a revoke or grant request pending, ignore this response.
        if (m_busy)
        {
            return;
        }

        // If we got an actual consent response from the server, store it and notify.
        GPrimitive id = response.get(Helpers.staticString("id"));
        // Only a reply whose id is present and not of primitive type 64 is treated as a stored
        // consent record.
        if (null != id && 64 != id.type())
        {
            // Fields missing from the reply keep their local values, because copyProperty skips
            // absent keys.
            copyProperty(response, Helpers.staticString("consent"));
            copyProperty(response, Helpers.staticString("created_time"));
            copyProperty(response, Helpers.staticString("type"));
            copyProperty(response, Helpers.staticString("partner_id"));
            copyProperty(response, Helpers.staticString("application"));
            copyProperty(response, Helpers.staticString("app_version"));
            copyProperty(response, Helpers.staticString("privacy_policy_version"));
            copyProperty(response, Helpers.staticString("terms_conditions_version"));
            save();
        }

        // Notify that we've synced with the server.
        eventsOccurred(m_briroto, 28, 32, null);
    }

    /**
     * Only values of primitive type 8, read as long, and type 32, read as string, are copied; any
     * other type leaves the local value untouched.
     */
    private void copyProperty(GPrimitive src, String key)
    {
        if ( src.hasKey(key) )
        {
            GPrimitive property = src.get(key);
            if ( property.type() == 8 )
            {
                m_properties.put(key, property.getLong());
            }
            else if ( property.type() == 32 )
            {
                String str = src.getString(key);
                m_properties.put(key, str);
            }
        }
    }

    /**
     * Builds the same file name that start opens (prefix plus "consent_manager"), so it removes
     * that store.
     */
    public static void deleteConsentFile(GDirectory dir, String prefix)
    {
        dir.deleteFile(SettingsStore.buildFileName(prefix, Helpers.staticString("consent_manager")));
    }

    /**
     * onProgress forwards to onSuccess with a null request, so either path completes the revoke
     * exactly once per call.
     */
    private static class RevokeCallback implements ServerRequestTask.RequestListener
    {
        public RevokeCallback(ConsentManager owner)
        {
            m_owner = owner;
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            onSuccess(task, response, null);
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive response, GPrimitive request)
        {
            m_owner.onRevokeSuccess();
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            m_owner.notifyRevokeFailed(error);
        }

        private ConsentManager m_owner;
    }

    private static class GrantCallback implements ServerRequestTask.RequestListener
    {
        public GrantCallback(ConsentManager owner)
        {
            m_owner = owner;
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            onSuccess(task, response, null);
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive response, GPrimitive request)
        {
            m_owner.onGrantSuccess();
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            m_owner.notifyGrantFailed(error);
        }

        private ConsentManager m_owner;
    }

    private static class SyncCallback implements ServerRequestTask.RequestListener
    {
        public SyncCallback(ConsentManager owner)
        {
            m_owner = owner;
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive response)
        {
            onSuccess(task, response, null);
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive response, GPrimitive request)
        {
            m_owner.onSyncComplete(response);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            m_owner.notifySyncFailed(error);
        }

        private ConsentManager m_owner;
    }

    /**
     * Waits for an event of type 1 with bit 4 set in the code; in grant mode it posts the current
     * map, otherwise it runs a sync, and then it removes itself, so it acts at most once.
     */
    private static class AuthStateListener implements GEventListener
    {
        public AuthStateListener(ConsentManager owner, boolean grant)
        {
            m_owner = owner;
            m_grant = grant;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            if (1 == type
                && 0 != (code & 4))
            {
                if (m_grant)
                {
                    ConsentRequest request = new ConsentRequest(
                            new GrantCallback(m_owner), m_owner.getProperties());
                    ((GBrirotoPrivate) briroto).getServerPost().invokeEndpoint(request, true);
                }
                else
                {
                    m_owner.syncWithServer();
                }
                briroto.removeListener(Helpers.<AuthStateListener>wrapThis(this));
            }
        }

        private ConsentManager m_owner;
        private boolean m_grant;
    }

    private GPrimitive m_properties;
    /**
     * True from a grant or sent revoke until its callback reports success or failure.
     */
    private boolean m_busy;
    private GBrirotoPrivate m_briroto;
    private CommonSink m_sink;
    private SettingsStore m_storage;
    /**
     * Holds the sync-mode listener from start, so stop or grantConsent can unregister it.
     */
    private GEventListener m_authListener;
    private boolean m_exempt;
}
