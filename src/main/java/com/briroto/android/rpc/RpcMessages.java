/*
 * Builds RPC messages and the positional parameter arrays passed between methods. createMessage
 * returns a dictionary holding the method name, which callers then extend with an arguments entry.
 * The packParameters overloads put one to four objects into a GVector in argument order. The
 * unpack helpers read fixed slots: consumer environments hold the sink at 0, and provider
 * environments hold the Briroto instance at 0 and the sink at 1.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

public class RpcMessages
{
    /**
     * Consumer parameter indices start at 0 and match the packParameters argument order.
     */
    public static final int CONSUMER_PARAM_0 = 0;
    public static final int CONSUMER_PARAM_1 = 1;
    public static final int CONSUMER_PARAM_2 = 2;
    public static final int CONSUMER_PARAM_3 = 3;

    // Provider-specific.
    public static final int PROVIDER_PARAM_0 = 1;
    /**
     * Each provider index is one greater than the matching consumer index; for example,
     * PROVIDER_PARAM_1 is 2 while CONSUMER_PARAM_1 is 1.
     */
    public static final int PROVIDER_PARAM_1 = 2;
    public static final int PROVIDER_PARAM_2 = 3;

    public static GPrimitive createMessage(String type)
    {
        GPrimitive obj = CoreFactory.createPrimitive(2);
        obj.put(Helpers.staticString("method"), type);
        return obj;
    }

    public static GArray<Object> packParameters(Object param0)
    {
        // Elements are added in argument order, so index n of the result is parameter n.
        GVector<Object> parameters = new GVector<Object>(1);
        parameters.addElement(param0);
        return parameters;
    }

    public static GArray<Object> packParameters(Object param0, Object param1)
    {
        GVector<Object> parameters = new GVector<Object>(1);
        parameters.addElement(param0);
        parameters.addElement(param1);
        return parameters;
    }

    public static GArray<Object> packParameters(Object param0, Object param1,
        Object param2)
    {
        GVector<Object> parameters = new GVector<Object>(1);
        parameters.addElement(param0);
        parameters.addElement(param1);
        parameters.addElement(param2);
        return parameters;
    }

    public static GArray<Object> packParameters(Object param0, Object param1,
        Object param2, Object param3)
    {
        GVector<Object> parameters = new GVector<Object>(1);
        parameters.addElement(param0);
        parameters.addElement(param1);
        parameters.addElement(param2);
        parameters.addElement(param3);
        return parameters;
    }

    public static GEventSink consumerUnpackSink(GArray<Object> parameters)
    {
        // Casts slot 0; an environment holding something else there throws ClassCastException.
        return (GEventSink)parameters.at(CONSUMER_PARAM_0);
    }

    /**
     * Server-side version.
     */
    public static GBrirotoPrivate providerUnpackBriroto(GArray<Object> parameters)
    {
        // Provider environments put the Briroto instance at index 0 and the sink at index 1.
        return (GBrirotoPrivate)parameters.at(0);
    }

    /**
     * Server-side version.
     */
    public static GEventSink providerUnpackSink(GArray<Object> parameters)
    {
        // Slot 1 is the sink in provider environments, after the Briroto instance at slot 0.
        return (GEventSink)parameters.at(1);
    }
}
