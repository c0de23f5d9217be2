/*
 * Keeps images in two tiers: an LRU memory cache of drawables keyed by URI, and a disk directory
 * of compressed buffers described by a persisted index. start() builds the memory cache and a job
 * queue and queues the index load; cache() and remove() only queue jobs, and the disk work in
 * saveToCache, removeFromCache and extractFromCache reads and changes the shared lists m_entries
 * and m_entriesByName. A directory open, read or write failure sets the failed flag, and the
 * disk-side methods then return early. stop() shuts the queue, cleans and saves the index, and
 * empties the memory cache.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class ImageCacheImpl implements GImageCachePrivate
{
    public ImageCacheImpl()
    {
    }

    @Override
    public boolean cache(GImage image, String uri)
    {
        return cache(image, uri, false);
    }

    @Override
    public boolean cache(GImage image, String uri, boolean eternal)
    {
        // Rejects requests once a disk failure has set the failed flag, or before start() has set
        // m_briroto. Only the drawable reference is captured here; it is encoded and written later
        // on the job queue.
        if (failed || image == null || image.getDrawable() == null || Helpers.isEmpty(uri) || m_briroto == null)
        {
            return false;
        }

        // Returning true means only that the save was queued; the result of saveToCache when the
        // job runs is not reported back to the caller.
        m_jobQueue.addJob(new SaveEntryJob(Helpers.wrapThis(this), image, uri, eternal));
        return true;
    }

    @Override
    public boolean extract(GImage image, String uri)
    {
        // The m_briroto checks reject calls made before start() or after stop(), since stop() sets
        // the field back to null.
        if (image == null || Helpers.isEmpty(uri) || m_briroto == null || !m_briroto.isStarted())
        {
            return false;
        }

        GImagePrivate item = (GImagePrivate)image;
        // State and URL are recorded before any lookup, so a memory hit replaces the state with 2,
        // while a miss leaves it at 1 while the queued load runs.
        item.setState(1);
        item.setUrl(uri);

        // Images that support the memory cache are looked up there first
        boolean sync = ((item.getSupportedCache() & 1) != 0);
        if (sync)
        {
            GDrawablePrivate drawable = (GDrawablePrivate)m_memoryCache.extract(uri);
            if (drawable != null)
            {
                item.setDrawable(drawable);
                item.setState(2);
                item.eventsOccurred(m_briroto, 7, 1, image);
                return true;
            }
        }

        // On a miss, or when memory lookup is not allowed, the load is handed to the job queue and
        // the method still returns true, so true means the request was accepted, not that a
        // drawable is ready.
        m_jobQueue.addJob(new ImageLoadJob(m_briroto, item));
        image.eventsOccurred(m_briroto, 7, 1, image);

        return true;
    }

    @Override
    public boolean extractFromCache(String uri, GDrawablePrivate drawable)
    {
        if (failed || Helpers.isEmpty(uri))
        {
            return false;
        }

        // Disk files are named by the encoded URI, and the name map is keyed the same way, so
        // finding an entry needs no scan of the entry list.
        String filename = Helpers.filenameEncode(uri);
        GPrimitive entry = m_entriesByName.get(filename);
        if (entry == null)
        {
            return false;
        }

        // A file that is indexed but cannot be read counts as a disk failure and sets the flag
        // that stops all later disk work in this instance.
        byte[] blob = m_directory.readBinary(filename);
        if (blob == null)
        {
            failed = true;
            return false;
        }

        drawable.setBuffer(blob, blob.length, true);
        drawable.decompress(true);

        // The last-access time is refreshed and the entry is taken out and put back with the same
        // call saveToCache uses for new entries, so entries that were read recently sit behind
        // older ones in the list that cleanupOldEntries scans from the front.
        entry.put(Helpers.staticString("la"), Concurrent.getTime());
        m_entries.remove(entry);
        m_entries.put(entry);
        return true;
    }

    @Override
    public boolean remove(String uri)
    {
        if (Helpers.isEmpty(uri) || m_briroto == null)
        {
            return false;
        }

        // The memory copy is dropped at once, but the disk entry and file stay until the queue
        // reaches the RemoveEntryJob.
        m_memoryCache.remove(uri);
        m_jobQueue.addJob(new RemoveEntryJob(Helpers.wrapThis(this), uri));
        return true;
    }

    @Override
    public void removeFromCache(String uri)
    {
        if (failed || Helpers.isEmpty(uri))
        {
            return;
        }

        int i, size;
        String filename = Helpers.filenameEncode(uri);

        // The scan below stops at the first entry with this file name, because saveToCache refuses
        // to index a name that is already present.
        m_entriesByName.remove(filename);

        size = m_entries.size();
        for (i = 0; i < size; ++i)
        {
            GPrimitive entry = m_entries.get(i);
            if (filename.equals(entry.getString(Helpers.staticString("fn"))))
            {
                m_entries.remove(i);
                break;
            }
        }

        // The file is deleted even when no index entry matched, so a file on disk for this URI is
        // removed either way.
        m_directory.deleteFile(filename);
    }

    @Override
    public boolean saveToCache(String uri, GDrawablePrivate drawable)
    {
        return saveToCache(uri, drawable, false);
    }

    @Override
    public boolean saveToCache(String uri, GDrawablePrivate drawable, boolean eternal)
    {
        if (failed || Helpers.isEmpty(uri))
        {
            return false;
        }

        // A drawable without a buffer is compressed here first; if that fails or still yields no
        // buffer, nothing is written and the failed flag is left unset.
        if (drawable.getBuffer() == null)
        {
            if (!drawable.compress() || drawable.getBuffer() == null)
            {
                return false;
            }
        }

        String filename = Helpers.filenameEncode(uri);
        // An already indexed URI is not rewritten and the call returns false, so a second cache()
        // of the same URI keeps the first file and its eternal setting.
        if (m_entriesByName.get(filename) != null)
        {
            return false;
        }

        boolean success = m_directory.writeBinary(filename, drawable.getBuffer(), drawable.getLength());

        // Release buffer
        drawable.clearBuffer();

        // Only a successful write creates an index entry, holding the last-access time, URI, file
        // name and eternal flag; a failed write sets failed, so later disk calls return early.
        if (success)
        {
            GPrimitive entry = new Primitive(2);
            entry.put(Helpers.staticString("la"), Concurrent.getTime());
            entry.put(Helpers.staticString("url"), uri);
            entry.put(Helpers.staticString("fn"), filename);
            entry.put(Helpers.staticString("et"), eternal);
            if (m_entries != null)
            {
                m_entries.put(entry);
            }
            if (m_entriesByName != null)
            {
                m_entriesByName.put(filename, entry);
            }
        }
        else
        {
            failed = true;
        }

        return success;
    }

    @Override
    public GJobQueue getJobQueue()
    {
        return m_jobQueue;
    }

    @Override
    public GMemoryCache getMemoryCache()
    {
        return m_memoryCache;
    }

    @Override
    public void onLowMemory()
    {
        m_memoryCache.onLowMemory();
    }

    private void cleanupOldEntries()
    {
        // Clean up at most once every 30 days
        long delta = Concurrent.getTime() - m_index.getLong(Helpers.staticString("cleanup"));
        if (delta < 2592000000L)
        {
            return;
        }

        String filename;
        int listSize, i = 0;
        listSize = m_entries.size();

        // Drop the oldest non-eternal entries while more than 100 are indexed
        while ((listSize > 100) && (i < listSize))
        {
            GPrimitive entry = m_entries.get(i);
            // Eternal entries are stepped over and never removed: with 130 entries of which 40 are
            // eternal, 30 non-eternal ones are dropped from the front and the loop stops at 100,
            // while if eternal entries alone exceed 100 the loop ends when i reaches the end of
            // the list.
            if (entry.getBool(Helpers.staticString("et")))
            {
                ++i;
                continue;
            }

            filename = entry.getString(Helpers.staticString("fn"));
            m_entriesByName.remove(filename);
            // i is not advanced after a removal because the next entry shifts into slot i; only
            // the index record goes here, and its file is deleted by the directory sweep below.
            m_entries.remove(i);
            --listSize;
        }

        // Delete files that are no longer indexed
        Enumeration<String> contents = m_directory.getContents().elements();
        while (contents.hasMoreElements())
        {
            String file = contents.nextElement();
            // Any file in the cache directory whose name is not a key in the name map is deleted,
            // including files that were written but never indexed.
            if (!m_entriesByName.hasKey(file))
            {
                m_directory.deleteFile(file);
            }
        }

        // The new cleanup time is stored only in the in-memory index; it reaches disk when
        // saveIndex runs.
        m_index.put(Helpers.staticString("cleanup"), new Primitive(Concurrent.getTime()));
    }

    private GDirectory openDirectory(boolean newfile)
    {
        // Opening is tried first and creating is the fallback, with the same newfile flag passed
        // to both.
        GDirectory result = HalFactory.openDirectory(m_contextHolder.getContext(), m_cacheName, newfile);
        if (result == null)
        {
            result = HalFactory.createDirectory(m_contextHolder.getContext(), m_cacheName, newfile);
        }

        return result;
    }

    public void loadIndex()
    {
        m_directory = openDirectory(false);
        if (m_directory == null)
        {
            m_directory = openDirectory(true);
        }

        // With no directory, failed blocks all disk work and m_index stays null, so closeIndex
        // later skips both cleanup and saving.
        if (m_directory == null)
        {
            failed = true;
            return;
        }

        m_index = SettingsStore.readPrimitive(m_directory, m_indexPath);
        // A missing or unreadable index starts a fresh one whose cleanup time is now, so the
        // cleanupOldEntries call below returns at once, and a new cache is not cleaned for 30
        // days.
        if (m_index == null)
        {
            m_index = new Primitive(2);
            m_entries = new Primitive(1);
            m_index.put(Helpers.staticString("cleanup"), new Primitive(Concurrent.getTime()));
            m_index.put(Helpers.staticString("index"), m_entries);
        }
        else
        {
            m_entries = m_index.get(Helpers.staticString("index"));
        }

        // The name map is not persisted; it is rebuilt from the list on each load, with one key
        // per file name taken from each entry's fn value.
        m_entriesByName = new Primitive(2);
        for (int i = 0, listSize = m_entries.size(); i < listSize; ++i)
        {
            GPrimitive entry = m_entries.get(i);
            m_entriesByName.put(entry.getString(Helpers.staticString("fn")), entry);
        }

        cleanupOldEntries();
    }

    public void closeIndex()
    {
        // After a failure the index is neither cleaned nor written, so the index on disk keeps
        // whatever was last saved.
        if (!failed && m_index != null)
        {
            cleanupOldEntries();
            saveIndex();
        }

        // All index state is dropped even after a failure, so a later loadIndex reads everything
        // from disk again, although failed stays set.
        m_index = null;
        m_entries = null;
        m_entriesByName = null;
        m_directory = null;
    }

    @Override
    public void saveIndex()
    {
        // The whole index, with its entry list and cleanup time, is written under the prefixed
        // file name built in start().
        SettingsStore.writePrimitive(m_directory, m_indexPath, m_index);
    }

    @Override
    public void setActive(boolean active)
    {
        // Deactivation queues the save rather than writing at once, so the index is written by the
        // job queue after the jobs already queued ahead of it.
        m_jobQueue.setActive(active);
        if (!active)
        {
            // Save index when deactivated
            m_jobQueue.addJob(new SaveIndexJob(Helpers.wrapThis(this)));
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        m_contextHolder = briroto.getContextHolder();
        // The index file name joins the instance prefix with a fixed base name, so instances with
        // different prefixes keep separate index files.
        m_indexPath = SettingsStore.buildFileName(briroto.getPrefix(), Helpers.staticString("image_cache_index_v2"));
        // The memory cache is trimmed from 120 entries back down to 80 once it fills.
        m_memoryCache = new LruMemoryCache(80, 120);

        HttpUriLoader httpProvider = new HttpUriLoader(briroto.getHandler());
        briroto.getContentResolver().registerProvider(httpProvider);

        m_jobQueue = new JobQueueImpl(briroto.getHandler());
        m_jobQueue.start(1);
        // The index load is the first job on the new queue.
        m_jobQueue.addJob(new LoadIndexJob(Helpers.wrapThis(this)));
    }

    @Override
    public void stop()
    {
        // The queue is stopped and dropped first, and then the index is closed by a direct call
        // rather than through a job.
        m_jobQueue.stop(true);
        m_jobQueue = null;

        closeIndex();

        // onLowMemory is reused here to empty the memory cache before the reference is dropped.
        m_memoryCache.onLowMemory();
        m_memoryCache = null;

        m_briroto = null;
        m_contextHolder = null;
    }


    private GBrirotoPrivate m_briroto;
    private GContextHolder  m_contextHolder;
    private String		    m_cacheName = Helpers.staticString("ImageCache");
    private GDirectory	    m_directory;
    /**
     * Set on a directory open, read or write failure and never cleared in this class; the disk
     * methods return early while it is true.
     */
    private boolean		    failed = false;
    private GPrimitive      m_index;
    /**
     * The persisted list of entry records with la, url, fn and et keys; cleanup drops records from
     * its front, so its order decides which entries are evicted first.
     */
    private GPrimitive      m_entries;
    /**
     * Maps encoded file names to entry records. It is built in loadIndex and kept in step with
     * m_entries by the save, remove and cleanup paths.
     */
    private GPrimitive      m_entriesByName;
    private String		    m_indexPath;
    private GJobQueue	    m_jobQueue;
    private GMemoryCache    m_memoryCache;


    /**
     * Each of the job classes below forwards to a single cache method, so that disk work runs on
     * the job queue instead of in the caller.
     */
    private class RemoveEntryJob extends BaseJob
    {
        private ImageCacheImpl  m_imageCache;
        private String          m_key;


        public RemoveEntryJob(ImageCacheImpl imageCache, String key)
        {
            m_imageCache = imageCache;
            m_key        = key;
        }

        @Override
        public void onProcess()
        {
            m_imageCache.removeFromCache(m_key);
        }
    }


    private class LoadIndexJob extends BaseJob
    {
        private ImageCacheImpl m_imageCache;

        public LoadIndexJob(ImageCacheImpl imageCache)
        {
            m_imageCache = imageCache;
        }

        @Override
        public void onProcess()
        {
            m_imageCache.loadIndex();
        }
    }


    private class SaveEntryJob extends BaseJob
    {
        private ImageCacheImpl  m_imageCache;
        private GImage      m_image;
        private String          m_key;
        private boolean         m_eternal;

        public SaveEntryJob(ImageCacheImpl imageCache, GImage image, String key, boolean eternal)
        {
            m_imageCache = imageCache;
            m_image      = image;
            m_key        = key;
            m_eternal    = eternal;
        }

        @Override
        public void onProcess()
        {
            // The drawable is read from the image when the job runs, not when cache() queued it.
            m_imageCache.saveToCache(m_key, (GDrawablePrivate)m_image.getDrawable(), m_eternal);
        }
    }


    private class SaveIndexJob extends BaseJob
    {
        private ImageCacheImpl  m_imageCache;


        public SaveIndexJob(ImageCacheImpl imageCache)
        {
            m_imageCache = imageCache;
        }

        @Override
        public void onProcess()
        {
            m_imageCache.saveIndex();
        }
    }
}
