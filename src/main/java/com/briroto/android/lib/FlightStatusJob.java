/*
 * Fetches flight status from a given URL, rewrites the loosely formatted, single-quoted reply into
 * JSON, and extracts a location, a map of flight details and a service-active flag. onPreProcess
 * only sets the URL. checkResponse accepts a reply only with status 200 and a non-empty body, and
 * getRetryInterval returns -1 for every retry count. onProcessResponse stores the raw text and the
 * parsed results in fields. onComplete then calls onFailure on failure; otherwise it calls
 * locationChanged if a location was found, followed by onStatus with the raw text, the details and
 * the flag.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class FlightStatusJob extends HttpJob
{
    private static String normalizeJson(String responseData)
    {
        // NOTE: Convert to JSON
        if (Helpers.isEmpty(responseData))
        {
            return null;
        }
        char[] packet = Helpers.toCharArray(Helpers.replaceAll(responseData, "'([A-Za-z]+)':", "$1:"));
        int len = packet.length;
        boolean insideString = false;
        // Scanning from the end means the first single quote met is a string's closing quote, and
        // its opening quote is recognised by the colon just before it.
        for (int i=len-1; i>=0; --i)
        {
            char ch = packet[i];
            if (insideString)
            {
                switch (ch)
                {
                    case '"':
                        packet[i] = ' ';
                        break;

                    case '\\':
                        packet[i] = ' ';
                        int next = i + 1;
                        if (next < len)
                        {
                            packet[next] = ' ';
                        }
                        break;

                    // Colons inside strings are blanked so the later key regex cannot mistake
                    // value text for a key; for example, {'a':'x:y'} ends as {"a":"x y"}.
                    case ':':
                        packet[i] = ' ';
                        break;

                    // A single quote ends the string only when a colon sits right before it; any
                    // other single quote inside a string is blanked.
                    case '\'':
                        // if : precedes ' assume this is not part of string
                        if ((i > 0) && (':' == packet[i-1]))
                        {
                            insideString = false;
                        }
                        else
                        {
                            packet[i] = ' ';
                        }
                        break;
                }
            }
            else
            {
                if ('\'' == ch)
                {
                    insideString = true;
                }
            }
        }
        responseData = Helpers.fromCharArray(packet);

        // For example, a:'v' becomes "a":'v' here, then "a":"v" after the quote replacement below.
        responseData = Helpers.replaceAll(responseData, "([A-Za-z]+):", "\"$1\":");
        responseData = responseData.replace("https//", "https://");
        responseData = responseData.replace("'", "\"");

        return responseData;
    }

    public FlightStatusJob(FlightStatusListener statusListener, String url)
    {
        mListener = statusListener;
        mUrl = url;
        mServiceActive = false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkResponse(int status, int dataLength)
    {
        // A 200 with an empty body still counts as a bad response.
        return ((200 == status) && (dataLength != 0));
    }

    @Override
    public int getRetryInterval(int retryCount)
    {
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public void onAbort()
    {
        super.onAbort();
    }

    /** {@inheritDoc} */
    @Override
    public void onComplete()
    {
        super.onComplete();

        if (!isSucceeded())
        {
            mListener.onFailure();
            return;
        }

        // A location is reported only when parsing produced one; onStatus is still called, even
        // with null details when the flight info was incomplete.
        if (mLocation != null)
        {
            mListener.locationChanged(mLocation);
        }

        mListener.onStatus(mResponseData, mFlightDetails, mServiceActive);
    }

    /** {@inheritDoc} */
    @Override
    public void onPreProcess()
    {
        _connection.setUrl(mUrl);
    }

    /** {@inheritDoc} */
    @Override
    public void onProcessResponse()
    {
        if (!isSucceeded())
        {
            return;
        }
        // The raw text is kept before normalization, and onStatus receives this raw form.
        mResponseData = _connection.getResponseDataString();
        if (Helpers.isEmpty(mResponseData))
        {
            // An empty body marks the job as failed, so onComplete calls onFailure.
            _succeeded = false;
            return;
        }

        final String json = normalizeJson(mResponseData);

        Debug.log(2, "[GogoFlightStatusJob.onProcessResponse] Respose data");
        Debug.dumpPackets(json);

        // If normalization or parsing yields nothing, the location, details and flag keep their
        // earlier values, which on a fresh job are null, null and false.
        if (!Helpers.isEmpty(json))
        {
            final GPrimitive responseData = JsonSerializer.toPrimitive(json);
            if (responseData != null)
            {
                mLocation = parseFlightLocation(responseData);
                mFlightDetails = buildFlightDetails(responseData);
                mServiceActive = isServiceActive(responseData);
            }
        }
    }

    /*! Whether service is active or not. */
    private boolean mServiceActive;

    /*! Callback for location and status events. */
    private FlightStatusListener mListener;

    /*! Url to request the flight status from. */
    private String mUrl;

    /*! Flight details. */
    private GPrimitive mFlightDetails;

    /*! Flight location. */
    private GLocation mLocation;

    /*! Response data */
    private String mResponseData;

    /**
     * Called from onComplete. On success locationChanged, if called, comes before onStatus; on
     * failure only onFailure is called.
     */
    public interface FlightStatusListener extends GCommon
    {
        void locationChanged(GLocation location);
        void onStatus(String responseData, GPrimitive flight, boolean service);
        void onFailure();
    }

    /**
     * Requires flightInfo holding both latitude and longitude. Both are read as strings and
     * converted, and a NaN in either one gives no location.
     */
    private GLocation parseFlightLocation(GPrimitive responseData)
    {
        final GPrimitive flightInfo = responseData.get(Helpers.staticString("flightInfo"));
        if (flightInfo == null)
        {
            return null;
        }

        final String latitudeKey = Helpers.staticString("latitude");
        final String longitudeKey = Helpers.staticString("longitude");
        if (!flightInfo.hasKey(latitudeKey) || !flightInfo.hasKey(longitudeKey))
        {
            return null;
        }

        final double latitude = Helpers.toDouble(flightInfo.getString(latitudeKey));
        final double longitude = Helpers.toDouble(flightInfo.getString(longitudeKey));

        if ((Double.isNaN(latitude)) || Double.isNaN(longitude))
        {
            return null;
        }

        final String speedKey = Helpers.staticString("hSpeed");
        final String altitudeKey = Helpers.staticString("altitude");

        // Speed comes from hSpeed and altitude from altitude, each NaN when its key is absent; the
        // other optional location values passed are NaN.
        final float speed = flightInfo.hasKey(speedKey)
                ? (float) Helpers.toDouble(flightInfo.getString(speedKey))
                : Float.NaN;

        final float altitude = flightInfo.hasKey(altitudeKey)
                ? (float) Helpers.toDouble(flightInfo.getString(altitudeKey))
                : Float.NaN;

        // The time stamped on the location is when the reply was parsed, not a time taken from the
        // reply.
        final long time = Concurrent.getTime();
        GLocation loc = CoreFactory.createLocation(time, latitude, longitude, Float.NaN, altitude, Float.NaN, speed, Float.NaN);

        return loc;
    }

    /**
     * Returns null unless flightNumberInfo, tailNumber and destinationAirportCode are all
     * non-empty. Keys are renamed, for example tailNumber to tail_number, and airline_code is
     * added only when airlineCode is non-empty.
     */
    private GPrimitive buildFlightDetails(GPrimitive responseData) {
        final GPrimitive flightInfo = responseData.get(Helpers.staticString("flightInfo"));
        if (flightInfo == null)
        {
            return null;
        }

        final String airlineFlightNo = flightInfo.getString(Helpers.staticString("flightNumberInfo"));
        final String tailNumber = flightInfo.getString(Helpers.staticString("tailNumber"));
        final String destinationAirportCode = flightInfo.getString(Helpers.staticString("destinationAirportCode"));
        if (Helpers.isEmpty(airlineFlightNo) || Helpers.isEmpty(tailNumber) || Helpers.isEmpty(destinationAirportCode)) {
            return null;
        }

        final String airlineCode = flightInfo.getString(Helpers.staticString("airlineCode"));

        GPrimitive flightDetails = CoreFactory.createPrimitive(2);

        flightDetails.put(Helpers.staticString("airline_flight_no"), airlineFlightNo);
        flightDetails.put(Helpers.staticString("tail_number"), tailNumber);
        flightDetails.put(Helpers.staticString("destination_airport_code"), destinationAirportCode);

        // NOTE: airline_code is optional and may not be available
        if (!Helpers.isEmpty(airlineCode)) {
            flightDetails.put(Helpers.staticString("airline_code"), airlineCode);
        }

        return flightDetails;
    }

    /**
     * True only when serviceInfo's service entry equals Active by safeEquals; a missing
     * serviceInfo gives false.
     */
    private boolean isServiceActive(GPrimitive responseData)
    {
        final GPrimitive serviceInfo = responseData.get(Helpers.staticString("serviceInfo"));
        if (serviceInfo == null)
        {
            return false;
        }
        return Helpers.safeEquals(serviceInfo.getString(Helpers.staticString("service")), Helpers.staticString("Active"));
    }
}
