package com.briroto.android.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Platform;

/**
 *  Core factory for creating base library-type platform objects.
 *
 */
public abstract class CoreFactory{
	
	/**
	 *  Create a location object.
	 *
	 *  @param      msec    The platform UTC time.
	 *  @param      lat     Location latitude.
	 *  @param      lng     Location longitude.
	 *  @param      accuracy    Accuracy radius in meters; or NaN, if not set.
	 *  @param      altitude    Altitude in meters; or NaN, if not available.
	 *  @param      bearing     Bearing, in degrees; or NaN, if not set.
	 *  @param      speed       Speed in mete/second; or NaN, if not set.
	 *  @param      altitudeAccuracy    Accuracy of altitude, in meters; or NaN, if not set.
	 *
	 *  @return     New Location object.
	 */
    public static GLocation createLocation(long msec, double lat, double lng, float accuracy, float altitude, float bearing, float speed, float altitudeAccuracy)
    {
        return new com.briroto.android.lib.Location(msec, lat, lng, speed, bearing, altitude, accuracy, altitudeAccuracy);
    }
	

    /**
     * Create a Drawable object without an image.
     *
     * @return New Drawable object.
     */
    public static GDrawable createDrawable() {
        // The cast picks the Bitmap overload out of several createDrawable overloads that would
        // make a null argument ambiguous.
        return HalFactory.createDrawable((Bitmap)null);
    }


    /**
     * Create a full featured Drawable object from an existing native image object.
     *
     *  @param image Native image object.
     *
     * @return New Drawable object based off the given image.
     */
    public static GDrawable createDrawable(BitmapDrawable image) {
        return HalFactory.createDrawable(image);
    }
	
    /**

     *  Create a simple location object.
     *
     *  @param      lat     Location latitude.
     *  @param      lng     Location longitude.
     *
     *  @return     New Location object.
     */
    public static GLocation createLocation(double lat, double lng)
    {
    	// Zero time marks the location as untimed; all optional fields are NaN to mean not set.
    	long msec = 0;
        return new com.briroto.android.lib.Location(msec, lat, lng, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }
	
	/**
     *  Create integer representation object.
     *
     *  @param      num     Integer value to store.
     *
     *  @return     New Num object.
     */
    public static GPrimitive createPrimitive(int num)
    {
        return new com.briroto.android.lib.Primitive(num);
    }

	/**

     *  Create number representation object.
     *
     *  @param      num     Number value to store.
     *
     *  @return     New Num object.
     */
    public static GPrimitive createPrimitive(double num)
    {
        return new com.briroto.android.lib.Primitive(num);
    }

    /**

     * Create a full featured Drawable object from an existing native image object without resizing the image.
     *
     * @param image Native image object.
     *
     * @return New Drawable object based off the given image.
     */
    public static GDrawable createDrawable(Bitmap image) {
        return HalFactory.createDrawable(image);
    }
	
	/**

     *  Create long integer representation object.
     *
     *  @param      num     Integer value to store.
     *
     *  @return     New Num object.
     */
    public static GPrimitive createPrimitive(long num)
    {
        return new com.briroto.android.lib.Primitive(num);
    }
	
    /**
     * Create a full featured Drawable object.
     *
     * @return New Drawable object.
     */
    public static GDrawable createDrawable(String ctx, int id) {
        return HalFactory.createDrawable(ctx, id);
    }
	
	/**
     *  Create boolean representation object.
     *
     *  @param      flag    Boolean value to store.
     *
     *  @return     New Bool object.
     */
    public static GPrimitive createPrimitive(boolean flag)
    {
        return new com.briroto.android.lib.Primitive(flag);
    }
	
	/**
     *  Create string representation object.
     *
     *  @param      str     String value to store.
     *
     *  @return     New Str object.
     */
    public static GPrimitive createPrimitive(String str)
    {
        return new com.briroto.android.lib.Primitive(str);
    }

    /**
     *  Create an empty string representation object.
     *
     *  @return     New Str object.
     */
    public static GPrimitive createPrimitive()
    {
        return new com.briroto.android.lib.Primitive();
    }

    /**
     *  Reports whether 'signal handlers' are enabled. The argument is ignored.
     *
     *  @return     true if the signal handlers are enabled; false, otherwise.
     */
    public static boolean areSignalHandlersEnabled(boolean enabled)
    {
        // The argument is ignored; only the current state is returned.
        return com.briroto.android.lib.Debug.areSignalHandlersEnabled();
    }

    /**
	 *  Create a hashtable object.
	 *
	 *  @return     New Hashtable object.
	 */
	public static GHashtable<Object,Object> createHashtable() {
        return new com.briroto.android.hal.GHashtable<Object,Object>();
	}
	/**
	 *  Create a linked list object.
	 *
	 *  @return     New linked list object.
	 */
	public static GLinkedList<Object> createLinkedList() {
        return new com.briroto.android.hal.GLinkedList<Object>();
	}


    public static GLocationProfileBuilder createLocationProfileBuilder(int options)
    {
        return new com.briroto.android.lib.LocationProfileBuilder(options);
    }
	


    public static GLocationProvider createLocationProvider(Object context)
    {
        // The context must be an android Context or this cast throws ClassCastException.
        return HalFactory.createLocationProvider((Context)context);
    }
	
    /**
     *  Creates a long number object.
     *
     *  @param      num     Long number value to store.
     *
     *  @return     New Long object.
     */
    public static Long createLong(long num)
    {
        // Always allocates a new box rather than using Long.valueOf.
        return new Long(num);
    }

    /**
     *  Creates a new circular region object.
     *
     *  @param      lat             Requested center latitude.
     *  @param      lng             Requested center longitude.
     *  @param      radius          Requested region radius (in meters).
     *  @param      name            Requested name associated with new region.
     *
     *  @return     New region object.
     */
    public static GRegion createRegion(double lat, double lng, double radius, String name)
    {
        return com.briroto.android.lib.LibFactory.createRegion(lat, lng, radius, name);
    }

    /**
	 *  Creates new storage object.
	 *
	 *  @param      ctx     Platform context (can be obtained from any UI object).
	 *  @param      name    Name of the file to allocate (preferably unique per Company, can be null).
	 *
	 *  @return     New storage object.
	 */
	public static GStorageUnit createStorage(Object ctx,String name)
	{
	    // The ctx must be an android Context; the cast throws otherwise.
	    return com.briroto.android.lib.LibFactory.createStorage((Context)ctx, name);
	}
	
	/**
	 *  Creates a platform string object.
	 *
	 *  @param      str     String value to encapsulate.
	 *
	 *  @return     New String object.
	 */
	public static String createString(String str) {
			// Java strings need no wrapping, so the argument is returned as is.
			return str;
	}

    /**
     *  Create a string builder object based on the standard Java StringBuilder.
     *
     *  @param      initialCapacity Minimal amount of storage to reserve for the string.
     *
     *  @return     New String object.
     */
    public static StringBuilder createStringBuilder(int initialCapacity)
    {
        return new StringBuilder(initialCapacity);
    }

    /**
     *  Creates a platform vector of object.
     *
     *  @return     New Vector object.
     */
    public static GVector<Object> createVector() {
        return new com.briroto.android.hal.GVector<Object>();
    }

    /**
     *  Enables or disables 'signal handlers', such as the SIGSEGV handler.
     *
     *  @param      enabled     true to enable SIGSEGV and other signal handlers; false to disable said handlers.
     */
    public static void enableSignalHandlers(boolean enabled)
    {
    	com.briroto.android.lib.Debug.enableSignalHandlers(enabled);
    }




	/**
	 *  Return the current os name.
	 *
	 *  @return     Platform OS name.
	 */
	public static String getOsName() {
		return Platform.getOsName();
	}
	
}
