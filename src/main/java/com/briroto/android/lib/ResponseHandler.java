package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * ResponseHandler handles the json response from a server request
 */
class ResponseHandler extends JsonHandlerBasic
{
    public String result;
    public String error;
    public String errorDetail;
    public long time;
    public String debug;
    public String file;

    /**
     * Both vectors are changed in place: finished endpoints move from the first to the second in
     * response order.
     */
    public ResponseHandler(GVector<GApiEndpoint> endpoints, GVector<GApiEndpoint> completedEndpoints, GJsonHandlerStack handlerStack)
    {
        // Hold reference to endpoints we'll need to process
        m_endpoints = endpoints;
        m_completedEndpoints  = completedEndpoints;
        m_handlerStack = handlerStack;

        // Reset output variables
        result = Helpers.emptyString();
        error = Helpers.emptyString();
        errorDetail = Helpers.emptyString();
        time = 0;
    }

    @Override
    public boolean startPair(int level, String name)
    {
        // Hold on to the variable name in case we need later
        m_name = name;

        // Check for logging data
        if (2 == level && name.equals("logging"))
        {
            // Indicate we're collecting the log
            m_loggingHandler = new JsonSerializer.PrimitiveHandler(m_handlerStack, level);
            // The logging subtree is captured whole by a primitive handler until the matching
            // level-2 endObject.
            m_handlerStack.pushHandler(m_loggingHandler);
        }

        return true;
    }

    @Override
    public boolean startObject(int level)
    {
        // Check for exact level
        if (4 == level)
        {
            // Get next endpoint to translate
            m_endpoint = m_endpoints.elementAt(0);
        }
        // Check for exact level
        else if (5 == level)
        {
            // Get the inner handler
            GJsonHandler handler = m_endpoint.getHandler(m_handlerStack);
            // The inner handler sees levels rebased so the endpoint's body starts at level 1, and
            // gets the startObject it would otherwise miss.
            handler.startObject(level - 4);
            // Dispatch value to handler
            m_handlerStack.pushHandler(handler, level - 4);
        }

        // Continue processing
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        // Check for exact level
        if (2 == level && null != m_loggingHandler)
        {
            // Get payload
            GPrimitive output = m_loggingHandler.getResult();
            if (output.isObject())
            {
                file = output.getString(Helpers.staticString("file"));
                debug = output.getString(Helpers.staticString("debug"));
            }
            m_loggingHandler = null;
        }
        // Check for exact level
        else if (4 == level)
        {
            if (null != m_endpoint)
            {
                // Save away the completed endpoint result
                m_completedEndpoints.addElement(m_endpoint);
                // Removal happens only after an endpoint was taken at level 4, keeping the pending
                // list and response in step.
                m_endpoints.removeElementAt(0);
                m_endpoint = null;
            }
        }
        return true;
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive primitive)
    {
        // Check for exact level
        if (1 == level)
        {
            // Get result
            if (m_name.equals("result"))
            {
                result = primitive.ownString(true);
            }
        }
        // Check for exact level
        else if (2 == level)
        {
            // Get time
            if (m_name.equals("time"))
            {
                time = primitive.getLong();
            }
            // Get error
            else if (m_name.equals("error"))
            {
                error = primitive.ownString(true);
            }
            // Get error detail
            else if (m_name.equals("error_detail"))
            {
                errorDetail = primitive.ownString(true);
            }
        }
        // Check for exact level
        else if (4 == level)
        {
            // Check if this is the response code
            if (m_name.equals("code"))
            {
                // Save the response code
                m_endpoint.setCode(primitive.getLong());
            }
        }
        // Continue processing
        return true;
    }

    private GVector<GApiEndpoint> m_endpoints;
    private GVector<GApiEndpoint> m_completedEndpoints;
    private GApiEndpoint m_endpoint;
    private GJsonHandlerStack m_handlerStack;
    private JsonSerializer.PrimitiveHandler m_loggingHandler;
    private String m_name;
}
