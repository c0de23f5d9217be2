/*
 * Holds one image's url, drawable and load state, where 0 is unloaded, 1 is loading and 2 is
 * loaded, and relies on an attached GImageCache to fetch the image. load asks the cache to extract
 * this url, and unload drops the drawable; both give up when no cache is attached. m_state changes
 * only through the constructors, setState and unload. GCommon and GEventSource calls go to a
 * CommonSink, with this image wrapped as the event source.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class ImageImpl implements GImagePrivate
{
    public ImageImpl()
    {
        m_cacheSupport = 3;
        m_state        = 0;

        m_sink = new CommonSink(Helpers.staticString("Image"));
    }

    public ImageImpl(String url, GDrawable drawable)
    {
        // A drawable given here counts as loaded. For example, new ImageImpl(url, d) starts in
        // state 2, so load returns true at once without touching a cache.
        m_url          = url;
        m_drawable     = drawable;
        // Both constructors use the same default cache-support value; setSupportedCache can
        // replace it.
        m_cacheSupport = 3;
        // Loaded if a drawable was given
        m_state        = (m_drawable != null ? 2 : 0);

        m_sink = new CommonSink(Helpers.staticString("Image"));
    }

    //=========================================================================
    // Methods from GImage
    //=========================================================================

    @Override
    public String getUrl()
    {
        return m_url;
    }

    @Override
    public void setUrl(String url)
    {
        m_url = url;
    }

    @Override
    public GDrawable getDrawable()
    {
        return m_drawable;
    }

    @Override
    public void setDrawable(GDrawable drawable)
    {
        m_drawable = drawable;
    }

    @Override
    public int getSupportedCache()
    {
        return m_cacheSupport;
    }

    @Override
    public void setSupportedCache(int caches)
    {
        m_cacheSupport = caches;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    @Override
    public String getHashCode()
    {
        return m_hashCode;
    }

    @Override
    public void setHashCode(String hashCode)
    {
        m_hashCode = hashCode;
    }

    @Override
    public boolean unload()
    {
        // Currently loading?
        if (1 == m_state) {
            // An image that is still loading can't be unloaded; it returns false and keeps its
            // state.
            return false;
        }

        // No cache to load from?
        GImageCache cache = m_cache;
        if (cache == null) {
            // Without a cache the drawable could not be fetched again, so it is kept.
            return false;
        }

        // Unload the image
        m_drawable = null;
        // Example: a loaded image with a cache ends with a null drawable, state 0 and a true
        // result, and a later load fetches it again.
        m_state    = 0;
        return true;
    }

    @Override
    public boolean load()
    {
        // Already loaded or loading?
        if ((2 == m_state) || (1 == m_state)) {
            // Returns true in both cases, so this value can't tell a finished load from one still
            // in progress.
            return true;
        }

        // An empty url has nothing to load
        if (Helpers.isEmpty(m_url)) {
            // An empty url clears any drawable, leaves m_state unchanged and reports success.
            m_drawable = null;
            return true;
        }

        // No cache to load from?
        GImageCache cache = m_cache;
        if (cache == null) {
            // With a url but no cache, load fails. load never sets m_state itself, so any move to
            // 1 or 2 has to come through setState.
            return false;
        }

        // Load the image
        return cache.extract(Helpers.wrapThis(this), m_url);
    }

    //=========================================================================
    // Methods from GImagePrivate
    //=========================================================================

    @Override
    public void attachCache(GImageCache cache)
    {
        // load and unload both need this cache; passing null detaches it.
        m_cache = cache;
    }

    @Override
    public void setState(int state)
    {
        m_state = state;
    }

    //=========================================================================
    // Methods from GCommon
    //=========================================================================

    @Override
    public void associateContext(long key, Object ref)
    {
        m_sink.associateContext(key, ref);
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
    public void eventsOccurred(GBriroto briroto, int type, int code, Object ref)
    {
        // The wrapped image, not the raw object, is passed as the event source.
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, ref);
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
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    //=========================================================================
    // Methods from GEventSource
    //=========================================================================

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    //=========================================================================
    // Internal members
    //=========================================================================

    private int             m_state;
    private int             m_cacheSupport;
    private String          m_hashCode;
    private String          m_url;
    private GImageCache     m_cache;
    private GDrawable       m_drawable;
    private CommonSink      m_sink;
}
