package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Base for generic server calls. It parses the response and reports success or error to an
 * optional listener.
 */
abstract class ServerRequestTask extends BaseApiEndpoint
{
    public interface RequestListener extends GCommon
    {
        /**
         * Called when request successfully finishes.
         *
         * @param task A reference to the task servicing this request.
         * @param response The primitive extracted from the request response if any.
         * @param meta Any extra metadata associated with the response.
         */
        void onSuccess(ServerRequestTask task, GPrimitive response, GPrimitive meta);

        /**
         * Called to update progress of the request.
         *
         * @param task A reference to the task servicing this request.
         * @param meta Any extra metadata associated with the response.
         */
        void onProgress(ServerRequestTask task, GPrimitive meta);

        /**
         * Called when request finishes in error.
         *
         * @param task A reference to the task servicing this request.
         * @param reason The error string from the response, or an empty string.
         */
        void onError(ServerRequestTask task, String reason);
    }

    public ServerRequestTask()
    {
        parser = new ServerResponseHandler(true, true);
        response = parser;
    }
    public ServerResponseHandler parser;
    public RequestListener listener;

    public ServerRequestTask(RequestListener listener)
    {
        parser = new ServerResponseHandler(true, true);
        response = parser;
        this.listener = listener;
    }

    @Override
    public void cancel()
    {
        // Reset result holder
        parser = new ServerResponseHandler(true, true);
        response = parser;
    }

    @Override
    public boolean process()
    {
        // Did everything go okay?
        if (parser.result.equals("ok"))
        {
            // Alert with success
            if (null != listener)
            {
                GPrimitive prim = parser.getResponsePrimitive();
                GPrimitive meta = parser.getMetaPrimitive();
                listener.onSuccess(Helpers.<ServerRequestTask>wrapThis(this), prim, meta);
            }
            return true;
        }
        else
        {
            // Alert with error
            if (null != listener)
            {
                parser.getMetaPrimitive();
                // A null error string is passed on as empty.
                listener.onError(Helpers.<ServerRequestTask>wrapThis(this), Helpers.safeStr(parser.error));
            }
            return false;
        }
    }
}
