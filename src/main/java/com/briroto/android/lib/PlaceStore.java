package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Vector;

/**
 * Keeps the place list in most-recently-used order. The list is loaded lazily from storage and
 * written back after every change.
 */
class PlaceStore implements GPlacesManager
{
    public PlaceStore()
    {
        m_store = new SettingsStore();
    }

    private void load()
    {
        // Load the root
        m_places = new GVector<GPlace>();
        GPrimitive root = m_store.load();
        if (null == root)
        {
            return;
        }

        // Clear out any existing place entries
        m_places.removeAllElements();

        // Pull out the place list
        GPrimitive list = root.get(Helpers.staticString("pls"));
        if (null != list)
        {
            // Walk it and submit to the store
            int length = list.size();
            for (int ii = 0; ii < length; ++ii)
            {
                // Create a place and decode into it
                GPrimitive item = list.get(ii);
                GPersistable place = new PlaceImpl();
                place.decode(item);

                // Add the place to the vector
                ((Vector)m_places).addElement(place);
            }
        }
    }

    @Override
    public void addPlace(GPlace place)
    {
        // Do we have a place to add?
        if (null == place)
        {
            return;
        }

        // Trigger load if needed
        if (null == m_places)
        {
            // moveToFront reads m_places directly, so loading has to happen first.
            load();
        }

        // Do we have the place?
        if (moveToFront(place))
        {
            return;
        }

        // New place to add
        m_places.insertElementAt(place, 0);

        // Update store
        save();

        // Add the image cache so it gets used later
        GImagePrivate image = (GImagePrivate)((GPlacePrivate)place).getImage();
        if (null != image)
        {
            // The image is cached only while started, because stop clears m_briroto.
            if (null != m_briroto)
            {
                m_briroto.getImageCache().cache(image, image.getUrl());
            }
        }
    }

    /**
     * Returns true if the place is already present, whether or not it moved. Does nothing on null.
     */
    public boolean moveToFront(GPlace place)
    {
        // Do we have a place to add?
        if (null == place)
        {
            return false;
        }

        // Do we have it?
        int count = m_places.length();
        for (int ii = 0; ii < count; ++ii)
        {
            GPlace check = m_places.elementAt(ii);
            if (check.isEqual(place))
            {
                // Is it not already in the front position?
                if (ii != 0)
                {
                    m_places.removeElementAt(ii);
                    m_places.insertElementAt(check, 0);

                    // Add the new ordering to the store
                    save();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public GArray<GPlace> getPlaces()
    {
        // Trigger load if needed
        if (null == m_places)
        {
            load();
        }

        // Return the current value
        return m_places;
    }

    @Override
    public boolean hasPlace(GPlace place)
    {
        // Do we have a place to check?
        if (null == place)
        {
            return false;
        }

        // Trigger the load if needed
        if (null == m_places)
        {
            load();
        }

        // Check it
        int count = m_places.length();
        for (int ii = 0; ii < count; ++ii)
        {
            GPlace check = m_places.elementAt(ii);
            if (check.isEqual(place))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void load(GContextHolder context, String folder) 
    {
        // Save for future use
        m_context = context;
        m_folder = folder;

        // Load the store
        m_store.openStorage(context, folder, null, Helpers.staticString("places_v2"));
    }

    @Override
    public void removePlace(int place)
    {
        // Trigger the load if needed
        if (null == m_places)
        {
            load();
        }

        // Do we have to worry?
        if (place >= m_places.length())
        {
            return;
        }

        // Remove it and update store
        m_places.removeElementAt(place);

        // Save this
        save();
    }

    @Override
    public void save()  
    {
        // Add the new ordering to the store
        GPrimitive root = new Primitive(2);
        int limit = m_places.length();
        if (limit > 128)
        {
            limit = 128;
        }
        GPrimitive list = new Primitive(1);
        for (int ii = 0; ii < limit; ++ii)
        {
            GPlacePrivate place = (GPlacePrivate)(m_places.elementAt(ii));
            GPrimitive place_data = new Primitive(2);
            place.encode(place_data, 0);
            list.put(place_data);
        }
        root.put(Helpers.staticString("pls"), list);

        // Store the places
        m_store.save(root);
    }

    @Override
    public void stop() 
    {
        // Stop store
        m_store.stop();

        // No longer valid!
        m_briroto = null;
    }

    @Override
    public void start(GBriroto briroto) 
    {
        // Save briroto for future reference
        m_briroto = (GBrirotoPrivate)briroto;
    }

    private GContextHolder m_context;
    private String m_folder;
    private SettingsStore m_store;
    private GVector<GPlace> m_places;
    private GBrirotoPrivate m_briroto;
}
