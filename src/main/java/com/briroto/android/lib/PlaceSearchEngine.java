/*
 * Runs one place search at a time for a term and location. It answers from a small term-keyed
 * cache when a cached result lies close enough, and otherwise queues a network job on a
 * single-worker queue. Jobs report back through completed or failed, which ignore any request
 * other than the current m_request, so a newer search supersedes an older one. Results and
 * failures go out as type 16 events through m_contextMap, which also backs every listener and
 * context method. start must run before searches; stop clears the state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

class PlaceSearchEngine
    implements GPlaceSearchEnginePrivate
{
    public PlaceSearchEngine()
    {
        // Created in the constructor, so listeners can be added before start; stop removes
        // listeners but keeps the sink itself.
        m_contextMap = new CommonSink(Helpers.staticString("SearchEngine"));
    }

    /**
     * Returns null for empty input or input that is only whitespace, e.g. "  " trims to length 0;
     * otherwise it returns the trimmed term, so "  cafe " searches as "cafe".
     */
    private String normalizeTerm(String term)
    {
        if (Helpers.isEmpty(term))
        {
            return null;
        }

        term = term.trim();
        if (0 == term.length())
        {
            return null;
        }

        return term;
    }

    private void cacheResults(GPlaceSearchResults results)
    {
        GPlaceSearchRequest request = results.getRequest();

        // create local object to encapsulate results
        if (null != request.getContext())
        {
            // A request carrying a caller context is rebuilt with a null context before caching,
            // so the cache keeps no reference to that context.
            results = new PlaceSearchResultsImpl(results.getResults(), new PlaceSearchRequestImpl(request.getSearchTerm(), request.getLocation(), null));
        }

        // and put into the cache
        m_cache.cache(request.getSearchTerm(), results);
    }

    /**
     * Hits only when an entry exists for the exact term, both locations are known, and they are
     * within 240 of each other as measured by Location.distance; a missing location on either side
     * always misses.
     */
    private GPlaceSearchResults findCachedResults(String term, GLatLng location)
    {
        // look for cache entry
        GPlaceSearchResults cached = (GPlaceSearchResults)m_cache.extract(term);
        if (null == cached)
        {
            return null;
        }

        // distance needs to be near
        GLatLng cachedLocation = cached.getRequest().getLocation();
        if ((null == location) || (null == cachedLocation))
        {
            return null;
        }
        double distance = Location.distance(location.getLatitude(), location.getLongitude(),
                                            cachedLocation.getLatitude(), cachedLocation.getLongitude());
        if (distance > 240.0)
        {
            return null;
        }

        // good enough, return it
        return cached;
    }

    @Override
    public void completed(GPlaceSearchResults results)
    {
        // ignore if mismatched
        GPlaceSearchRequest temp = results.getRequest();
        // Results for any request other than the current m_request, such as one replaced by a
        // newer search, are dropped.
        if (temp != m_request)
        {
            return;
        }

        // should be processing a request
        m_request = null;
        if (null == m_briroto)
        {
            return;
        }

        // cache results and notify
        cacheResults(results);
        // Event type 16 with code 1 carries the results object, while code 2 in failed carries the
        // request.
        eventsOccurred(m_briroto, 16, 1, results);
    }

    @Override
    public void failed(GPlaceSearchRequest request)
    {
        // ignore if mismatched
        if (request != m_request)
        {
            return;
        }

        // should be processing a request
        m_request = null;
        if (null == m_briroto)
        {
            return;
        }

        // failed, notify
        eventsOccurred(m_briroto, 16, 2, request);
    }

    /**
     * Returns null, starting nothing, when not started, without an access token, for a blank term,
     * or when the term equals the one already in flight.
     */
    @Override
    public GPlaceSearchRequest search(String term, GLatLng location, Object context)
    {
        // ensure working with briroto instance and a valid access token
        if ((null == m_briroto) || !m_briroto.isStarted() || Helpers.isEmpty(m_briroto.getServerPost().getAccessToken()))
        {
            return null;
        }

        // ensure valid term
        term = normalizeTerm(term);
        if (null == term)
        {
            return null;
        }

        // if we are already processing a request, see if this is a duplicate
        if (null != m_request)
        {
            String currentTerm = m_request.getSearchTerm();
            if (term.equals(currentTerm))
            {
                return null;
            }
            // A different term replaces the in-flight request; its job is not cancelled, but its
            // callback will fail the identity check in completed or failed.
            m_request = null;
        }

        // create request
        m_request = new PlaceSearchRequestImpl(term, location, context);

        // see if we can find it in the cache
        GPlaceSearchResults results = findCachedResults(term, location);
        // On a cache hit the copy is tied to the new m_request so completed accepts it, and it is
        // posted to the handler so completion arrives after search has returned the request.
        if (null != results)
        {
            // if it is from cache, make a copy to associate with the new request
            results = new PlaceSearchResultsImpl(results.getResults(), m_request);

            // and send off completion event on the next handler loop
            m_briroto.getHandler().post(new CompletedNotifier(Helpers.wrapThis(this), results));
        }
        else
        {
            // need to search, try the configured places provider first
            boolean enqueued = false;
            GPrimitive searchProvider = m_briroto.getConfig().getPlacesProvider();
            // The configured provider is used only when its src is 1 and its data holds both
            // app_id and app_code; any other setup falls through to PlaceSearchJob with the
            // platform language.
            if ((null != searchProvider) && (1 == (int)searchProvider.getLong(Helpers.staticString("src"))))
            {
                // If "data" is missing this returns whatever get gives for an absent key, and
                // hasKey is called on it only when that is not null.
                GPrimitive data = searchProvider.get(Helpers.staticString("data"));
                if ((null != data) && data.hasKey(Helpers.staticString("app_id")) && data.hasKey(Helpers.staticString("app_code")))
                {
                    PlaceAutosuggestJob job = new PlaceAutosuggestJob(m_briroto,
                                                              Helpers.wrapThis(this),
                                                              m_request, searchProvider);
                    m_jobQueue.addJob(job);
                    enqueued = true;
                }
            }

            // did not successfully enqueue, fall back to default
            if (!enqueued)
            {
                PlaceSearchJob job = new PlaceSearchJob(m_briroto,
                                                        Helpers.wrapThis(this),
                                                        m_request, Platform.getLanguage());
                m_jobQueue.addJob(job);
            }
        }

        return m_request;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        // A fresh cache on each start, so a stop and start discard earlier results.
        m_cache = new LruMemoryCache(10, 16);
        m_jobQueue = new JobQueueImpl(briroto.getHandler());
        m_jobQueue.start(1);
    }

    @Override
    public void stop()
    {
        // Whether running network requests are aborted depends on
        // StaticConfig.canAbortNetworkRequest.
        m_jobQueue.stop(StaticConfig.canAbortNetworkRequest());
        m_contextMap.removeAllListeners();

        m_request = null;
        m_cache = null;
        m_jobQueue = null;
        // With m_briroto null, search returns null until start runs again.
        m_briroto = null;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_contextMap.addListener(listener);
    }

    @Override
    public void associateContext(long eventMask, Object context)
    {
        m_contextMap.associateContext(eventMask, context);
    }

    @Override
    public void clearContext(long eventMask)
    {
        m_contextMap.clearContext(eventMask);
    }

    @Override
    public void deriveContext(GEventSink target)
    {
        m_contextMap.deriveContext(target);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object info)
    {
        // Passes a wrapped reference to this engine as the event source.
        m_contextMap.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, info);
    }

    @Override
    public Object getContext(long eventMask)
    {
        return m_contextMap.getContext(eventMask);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_contextMap.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_contextMap.getListeners();
    }

    @Override
    public boolean hasContext(long eventMask)
    {
        return m_contextMap.hasContext(eventMask);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_contextMap.removeListener(listener);
    }

    /**
     * Defers delivery of cached results to the handler loop, calling completed on the engine it
     * holds.
     */
    private static class CompletedNotifier implements Runnable
    {
        public CompletedNotifier(GPlaceSearchEnginePrivate engine, GPlaceSearchResults results)
        {
            m_engine  = engine;
            m_results = results;
        }

        @Override
        public void run()
        {
            m_engine.completed(m_results);
        }

        private GPlaceSearchEnginePrivate m_engine;
        private GPlaceSearchResults       m_results;
    }

    private GBrirotoPrivate         m_briroto;
    private GPlaceSearchRequest     m_request;
    private GMemoryCache            m_cache;
    private GJobQueue               m_jobQueue = null;
    private CommonSink              m_contextMap;
}
