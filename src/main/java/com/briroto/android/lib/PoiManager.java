package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/*package-local*/ class PoiManager implements GPoiManagerPrivate
{
    public PoiManager()
    {
    }

    /**
     * Reconciles the local list with the server's full POI list; the server list is treated as
     * authoritative for every POI that already has an id.
     */
    private void applyServerPois(GPrimitive poiList)
    {
        // Clone pois vector to track things that get removed.
        GVector<GPoi> poisCopy = (GVector<GPoi>)m_pois.clone();

        // Update state for all POIs provided by server.
        int poiCount = poiList.size();
        for (int i = 0; i < poiCount; ++i)
        {
            // See if we can find a match in the POI manager already.
            GPrimitive poiData = poiList.get(i);
            String newId = poiData.getString(Helpers.staticString("id"));
            // An empty or null id never matches because findPoiById returns null for it, so such
            // entries are always created as new local POIs.
            GPoiPrivate poi = (GPoiPrivate)findPoiById(newId);
            if (null == poi)
            {
                // POI doesn't exist - create new POI.
                poi = new PoiImpl();
                PoiSerializer.readPoi(poi, poiData);
                // New POIs are not in poisCopy, so they cannot be removed by the second loop
                // below.
                addLocalPoi(poi);
            }
            else
            {
                // POI exists - ensure up-to-date state.
                PoiSerializer.readPoi(poi,  poiData);
                poisCopy.removeElement(poi);
            }
        }

        // Remove all POIs that server didn't know about.
        int poiClonedCount = poisCopy.length();
        for (int i = 0; i < poiClonedCount; ++i)
        {
            // Index loop is safe here because removeLocalPoi changes m_pois, not the clone being
            // iterated.
            GPoiPrivate poiPrivate = (GPoiPrivate)poisCopy.elementAt(i);

            // If the POI already had an identity assigned then it must
            // have been removed by the server.  Don't remove POIs that
            // have not yet been sent to the server yet.
            if (!Helpers.isEmpty(poiPrivate.getId()))
            {
                // POIs still awaiting their create response have no id and are kept, so a sync
                // that races a pending add does not drop them.
                removeLocalPoi(poiPrivate);
            }
        }
    }

    /**
     * Removes from both the list and the id map; a POI without an id was never put into the map,
     * so only the list entry goes.
     */
    private void removeLocalPoi(GPoi poi)
    {
        // Remove from our POI containers.
        m_pois.removeElement(poi);
        if (null != poi.getId())
        {
            m_poisById.remove(poi.getId());
        }

        // Fire event.
        eventsOccurred(m_briroto, 26, 8, poi);
    }

    /**
     * The event fires even when poiDst is null, in which case listeners receive a null object.
     */
    private void mergePoi(GPoi poiDst, GPoi poiSrc)
    {
        // Update destination POI properties if source is not null.
        GPoiPrivate poiPrivate = (GPoiPrivate)poiDst;
        if (null != poiPrivate)
        {
            poiPrivate.merge(poiSrc);
        }

        // Fire event.
        eventsOccurred(m_briroto, 26, 4, poiDst);
    }

    /**
     * POIs added before the server assigns an id live only in m_pois; onPoiCreated adds the map
     * entry later.
     */
    private void addLocalPoi(GPoi poi)
    {
        // Add to our POI list container.
        m_pois.addElement(poi);
        if (null != poi.getId())
        {
            m_poisById.put(poi.getId(), poi);
        }

        // Fire event.
        eventsOccurred(m_briroto, 26, 2, poi);
    }

    //============================================================================
    // Request Handlers
    //============================================================================

    public void onPoiCreated(GPoiPrivate poi, GPrimitive poiData)
    {
        // Update server-assigned POI properties.
        PoiSerializer.readPoi(poi, poiData);
        // The create response supplies the id, so this is the first point at which the POI can be
        // found by id.
        m_poisById.put(poi.getId(), poi);

        // Allow periodic POI syncing now.
        m_config.setPoiCreated(true);

        // Fire event.
        eventsOccurred(m_briroto, 26, 4, poi);
    }

    /**
     * An empty or missing response leaves the POI untouched and fires no event.
     */
    public void onPoiUpdated(GPoi poi, GPrimitive poiData)
    {
        if ((null != poiData) && (poiData.size() > 0))
        {
            // Update server-assigned POI properties.
            PoiSerializer.readPoi(poi, poiData);

            // Fire event.
            eventsOccurred(m_briroto, 26, 4, poi);
        }
    }

    /**
     * Used when an update or remove fails with a transient error; the result is reported to
     * PoiRetryCallback.
     */
    public void retryPoiPost(GPoi poi)
    {
        // Create/retry job.
        PoiRequestJob job = new PoiRequestJob(m_briroto, new PoiRetryCallback(Helpers.wrapThis(this), poi), poi);
        m_briroto.getServerPost().invokeEndpoint(job, false, true);
    }

    public void onPoiRemoved(GPoi poi)
    {
        removeLocalPoi(poi);
    }

    /**
     * A failed create drops the POI locally, so the earlier add is undone and listeners get a
     * removal event.
     */
    public void onPoiCreateFailed(GPoiPrivate poi)
    {
        // Remove local POI.
        onPoiRemoved(poi);
    }

    /**
     * Periodic syncing stays enabled only while at least one POI exists after applying the server
     * list.
     */
    public void onPoisLoaded(GPrimitive nestedPois)
    {
        // Mark as 'synced'.
        m_synced = true;

        // Use POI data provided by server.
        applyServerPois(nestedPois);

        // Allow periodic POI syncing now.
        m_config.setPoiCreated(m_pois.length() > 0);

        // Fire event to notify that we've loaded POIs.
        eventsOccurred(m_briroto, 26, 1, m_pois);
    }

    //============================================================================
    // GPoiManager Interface
    //============================================================================

    @Override
    public GArray<GPoi> getPois()
    {
        // Return reference to our managed POI list.
        return m_pois;
    }

    /**
     * Only POIs with no id are accepted; an id means the POI already came from the server.
     */
    @Override
    public void addPoi(GPoi poi)
    {
        if (null == poi)
        {
            return;
        }

        // Make sure POI isn't already in the system.
        String poiId = poi.getId();
        if (null != poiId)
        {
            return;
        }

        // Ignore operation if user has not consented to their data being gathered/sent.
        if (!m_briroto.getConsentManager().hasConsent())
        {
            return;
        }

        // Create post job.
        PoiPostJob job = new PoiPostJob(m_briroto, new CreateCallback(Helpers.wrapThis(this), poi), poi);
        // The job is queued before the local add, but the POI appears locally at once, before the
        // server confirms it.
        m_briroto.getServerPost().invokeEndpoint(job, false, true);

        // Add to our local list and fire event.
        addLocalPoi(poi);
    }

    /**
     * Nothing changes locally until the server answers; RemoveCallback performs the local removal.
     */
    @Override
    public void removePoi(GPoi poi)
    {
        if (null == poi)
        {
            return;
        }

        // Create request job to remove POI.
        PoiRequest job = new PoiRequest(m_briroto, new RemoveCallback(Helpers.wrapThis(this), poi), poi);
        m_briroto.getServerPost().invokeEndpoint(job, false, true);
    }

    /**
     * The local copy is merged immediately, without waiting for the server; the update callback
     * may later overwrite or remove it.
     */
    @Override
    public void updatePoi(GPoi poiDst, GPoi poiSrc)
    {
        if (null == poiSrc)
        {
            return;
        }

        // Make sure POI is already have an id before changing it.
        if ((null == poiDst) || (null == poiDst.getId()))
        {
            return;
        }

        // Ignore operation if user has not consented to their data being gathered/sent.
        if (!m_briroto.getConsentManager().hasConsent())
        {
            return;
        }

        // Create update job.
        PoiUpdateRequest job = new PoiUpdateRequest(m_briroto, new UpdateCallback(Helpers.wrapThis(this), poiDst), poiDst, poiSrc);
        m_briroto.getServerPost().invokeEndpoint(job, false, true);

        // Merge results into local POI and fire event.
        mergePoi(poiDst, poiSrc);
    }

    /**
     * Only POIs that have an id are in the map, so POIs still being created cannot be found here.
     */
    @Override
    public GPoi findPoiById(String poiId)
    {
        if (Helpers.isEmpty(poiId))
        {
            return null;
        }

        return m_poisById.get(poiId);
    }

    /**
     * When no server fetch is needed, the first call still reports a loaded state once, so
     * listeners waiting on sync are not left hanging.
     */
    @Override
    public void syncWithServer()
    {
        // Only need to reload POI data if we have created a POI in the past or we have potentially
        // linked to external accounts in the past.
        if (m_config.hasPoiBeenCreated() || m_config.areAccountsLinked())
        {
            PoisRequest job = new PoisRequest(m_briroto, new SyncCallback(Helpers.wrapThis(this)));
            m_briroto.getServerPost().invokeEndpoint(job, false, true);
        }
        else if (!m_synced)
        {
            // We didn't have to sync with server - mark that the current state is correct.
            m_synced = true;
            // Posted rather than fired directly, unlike onPoisLoaded, so listeners are not called
            // from inside syncWithServer itself.
            ListenerEvent.post(m_briroto, Helpers.wrapThis(this),
                                26, 1, m_pois);
        }
    }

    @Override
    public boolean isSynced()
    {
        return m_synced;
    }

    /**
     * Needs the briroto instance before syncWithServer, which uses m_config and the server post
     * queue.
     */
    @Override
    public void start(GBriroto briroto)
    {
        // Store our core.
        m_briroto = (GBrirotoPrivate)briroto;
        m_config = m_briroto.getConfigPrivate();

        // Allocate listener to watch for changes in configuration.
        m_configListener = new ConfigListener(Helpers.wrapThis(this));
        m_briroto.getConfig().addListener(m_configListener);

        // Load POI state from server.
        syncWithServer();
    }

    /**
     * After stop every field is null, so any later call on this manager, or a late server
     * callback, throws.
     */
    @Override
    public void stop()
    {
        // Clear out POI list.
        m_pois.removeAllElements();
        m_pois = null;
        m_poisById.clear();
        m_poisById = null;

        // Unregister with config manager.
        m_briroto.getConfig().removeListener(m_configListener);
        m_configListener = null;

        // Clear other member variables.
        m_briroto = null;
        m_sink = null;
    }

    //============================================================================
    // GEventSink Interface
    //============================================================================

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public void associateContext(long ctxId, Object ctxObj)
    {
        m_sink.associateContext(ctxId, ctxObj);
    }

    @Override
    public void clearContext(long ctxId)
    {
        m_sink.clearContext(ctxId);
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        m_sink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int arg, Object obj)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, eventType, arg, obj);
    }

    @Override
    public Object getContext(long ctxId)
    {
        return m_sink.getContext(ctxId);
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
    public boolean hasContext(long ctxId)
    {
        return m_sink.hasContext(ctxId);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    //============================================================================
    // Local Classes
    //============================================================================

    private static class ConfigListener implements GEventListener
    {
        public ConfigListener(PoiManager manager)
        {
            m_manager = manager;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int arg, Object obj)
        {
            // Type 11 is a configuration event; bit 8 of arg triggers a new POI sync.
            if (11 == type)
            {
                // See if we should run the POI sync algorithm.
                if (0 != (arg & 8))
                {
                    m_manager.syncWithServer();
                }
            }
        }

        private PoiManager m_manager;
    }

    private static class SyncCallback implements ServerRequestTask.RequestListener
    {
        public SyncCallback(PoiManager manager)
        {
            m_manager = manager;
        }

        @Override
        public void onSuccess(ServerRequestTask job, GPrimitive data, GPrimitive root)
        {
            // Store locally on success.
            if (1 == data.type())
            {
                m_manager.onPoisLoaded(data);
            }
        }

        @Override
        public void onError(ServerRequestTask job, String error)
        {
        }

        /**
         * Progress data is handled exactly like a final result.
         */
        @Override public void onProgress(ServerRequestTask job, GPrimitive data)
        {
            onSuccess(job, data, null);
        }

        private PoiManager m_manager;
    }

    private static class CreateCallback implements ServerRequestTask.RequestListener
    {
        public CreateCallback(PoiManager manager, GPoi poi)
        {
            m_manager = manager;
            m_poi = (GPoiPrivate)poi;
        }

        @Override
        public void onSuccess(ServerRequestTask job, GPrimitive data, GPrimitive root)
        {
            m_manager.onPoiCreated(m_poi, data);
        }

        @Override
        public void onError(ServerRequestTask job, String error)
        {
            m_manager.onPoiCreateFailed(m_poi);
        }

        @Override
        public void onProgress(ServerRequestTask job, GPrimitive data)
        {
            onSuccess(job, data, null);
        }

        private PoiManager m_manager;
        private GPoiPrivate m_poi;
    }

    private static class UpdateCallback implements ServerRequestTask.RequestListener
    {
        public UpdateCallback(PoiManager manager, GPoi poi)
        {
            m_manager = manager;
            m_poi = (GPoiPrivate)poi;
        }

        @Override
        public void onSuccess(ServerRequestTask job, GPrimitive data, GPrimitive root)
        {
            m_manager.onPoiUpdated(m_poi, data);
        }

        @Override
        public void onError(ServerRequestTask job, String error)
        {
            // Error codes other than the three named ones are ignored, and the local POI keeps its
            // merged state.
            if (error.equals("invalid_access") || error.equals("invalid_poi"))
            {
                // These error codes are not considered transient -
                // remove POI instead of trying to retry update.
                m_manager.removeLocalPoi(m_poi);
            }
            else if (error.equals("failed_to_update"))
            {
                // Treat this error as transient and retry posting the POI.
                m_manager.retryPoiPost(m_poi);
            }
        }

        @Override
        public void onProgress(ServerRequestTask job, GPrimitive data)
        {
            onSuccess(job, data, null);
        }

        private PoiManager m_manager;
        private GPoiPrivate m_poi;
    }

    private static class PoiRetryCallback implements ServerRequestTask.RequestListener
    {
        public PoiRetryCallback(PoiManager manager, GPoi poi)
        {
            m_manager = manager;
            m_poi = (GPoiPrivate)poi;
        }

        @Override
        public void onSuccess(ServerRequestTask job, GPrimitive response, GPrimitive root)
        {
            m_manager.onPoiUpdated(m_poi, response);
        }

        @Override
        public void onError(ServerRequestTask job, String error)
        {
            // The retry does not retry again; any other error ends the attempt.
            if (error.equals("invalid_access") || error.equals("invalid_poi"))
            {
                // These error codes are not considered transient - remove POI.
                m_manager.removeLocalPoi(m_poi);
            }
        }

        @Override
        public void onProgress(ServerRequestTask job, GPrimitive data)
        {
            onSuccess(job, data, null);
        }

        private PoiManager m_manager;
        private GPoiPrivate m_poi;
    }

    private static class RemoveCallback implements ServerRequestTask.RequestListener
    {
        public RemoveCallback(PoiManager manager, GPoi poi)
        {
            m_manager = manager;
            m_poi = (GPoiPrivate)poi;
        }

        @Override
        public void onSuccess(ServerRequestTask job, GPrimitive response, GPrimitive root)
        {
            m_manager.onPoiRemoved(m_poi);
        }

        @Override
        public void onError(ServerRequestTask job, String error)
        {
            if (error.equals("invalid_access") || error.equals("invalid_poi"))
            {
                // These error codes are not considered transient - remove POI locally.
                m_manager.removeLocalPoi(m_poi);
            }
            else if (error.equals("failed_to_remove"))
            {
                // Treat this error as transient and retry.
                m_manager.retryPoiPost(m_poi);
            }
        }

        @Override
        public void onProgress(ServerRequestTask job, GPrimitive data)
        {
            onSuccess(job, data, null);
        }

        private PoiManager m_manager;
        private GPoiPrivate m_poi;
    }

    //============================================================================
    // Member Variables
    //============================================================================

    private GBrirotoPrivate m_briroto;
    private GConfigPrivate m_config;
    private ConfigListener m_configListener;
    private CommonSink m_sink = new CommonSink(Helpers.staticString("PoiManager"));
    private GVector<GPoi> m_pois = new GVector<GPoi>();
    private GHashtable<String, GPoi> m_poisById = new GHashtable<String, GPoi>();
    private boolean m_synced = false;
}
