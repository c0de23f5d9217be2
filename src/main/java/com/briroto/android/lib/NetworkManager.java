package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Queues raw HTTP requests and tracks network health from how requests finish.
 */
class NetworkManager implements GNetworkManagerPrivate {
    //----------------------------------------
    // GNetworkManagerPrivate Interface
    //----------------------------------------
    @Override public void start(GBrirotoPrivate root) {
        // Handle startup.
        briroto = root;
    }

    @Override public void stop() {
        // Cleanup.
        sink.removeAllListeners();
        // With the root cleared, new requests are rejected and completion reports are ignored.
        briroto = null;
    }

    /**
     * Issues HTTP request to specified URL with parameters provided using the job queue.
     * <p>The request is stored in the form of primitive object and must contain member 'url' as the target address.</p>
     * <p><strong>Note:</strong> For internal usage only.</p>
     * 
     * @param request    Request in the form of property object
     * 
     * @return   <code>true</code> on success, <code>false</code> otherwise
     */
    @Override public boolean issueHttpRequest(GPrimitive request) {
        // Do check.
        if ((null == briroto) || (null == request) || (2 != request.type()) || !request.hasKey(Helpers.staticString("url"))) {
            return false;
        }

        // Add to the queue.
        briroto.getJobQueue().addJob(new HttpRequestJob(briroto, request));
        return true;
    }

    /**
     * Notification about current network state.
     * <p><strong>Note:</strong> For internal usage only.</p>
     * 
     * @param success    Result of the request
     */
    @Override public void requestCompleted(boolean success) {
        // Check the state.
        if (null == briroto) {
            return;
        }

        // If network failing.
        if (!success) {
            // If just crossed error threshhold...
            if (4 == (++errorCount)) {
                // ...broadcast.
                eventsOccurred(briroto, 5, 1, null);

                // Log the event.
                briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("failing"));
            }
        }
        else {
            // Mark initial data received.
            initialDataReceived = true;

            // If previous state was failing.
            boolean recovered = (errorCount > 3);

            // Reset the error counter.
            errorCount = 0;

            // If we recovered...
            if (recovered) {
                // ...broadcast.
                eventsOccurred(briroto, 5, 2, null);

                // Log the event.
                briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("recovered"));
            }
        }
    }

    /**
     * Returns current network state.
     * 
     * @return    Current state
     */
    @Override public boolean isNetworkError() {
        // Matches the threshold in requestCompleted: four or more consecutive failures count as an
        // error.
        return (errorCount > 3);
    }

    /**
     * Returns current push availability state.
     * 
     * @return    Current state
     */
    @Override public int getPushAvailability() {
        return pushAvailability;
    }

    /**
     * Returns state of network operations.
     * 
     * @return   <code>true</code> if initial data has been received from the server, <code>false</code> otherwise
     */
    @Override public boolean isInitialDataReceived() {
        return initialDataReceived;
    }
    
    /**
     * Notification about current push availability state.
     * <p><strong>Note:</strong> For internal usage only.</p>
     * 
     * @param  state    New push availability state
     */
    @Override public void updatePushAvailability(int state) {
        // If state has changed...
        if (pushAvailability != state) {
            // ...store the new value.
            pushAvailability = state;
            
            // Broadcast the change.
            eventsOccurred(briroto, 5, 1024, null);
        }
    }

    //----------------------------------------
    // GEventSink Interface
    //----------------------------------------
    @Override public boolean addListener(GEventListener listener) {
        return sink.addListener(listener);
    }

    @Override public GArray<GEventListener> getListeners() {
        return sink.getListeners();
    }

    @Override public boolean removeListener(GEventListener listener) {
        return sink.removeListener(listener);
    }
    
    //----------------------------------------
    // GCommon Interface
    //----------------------------------------
    @Override public void associateContext(long ctxId, Object obj) {
        sink.associateContext(ctxId, obj);
    }

    @Override public void clearContext(long ctxId) {
        sink.clearContext(ctxId);
    }

    @Override public void deriveContext(GEventSink sink) {
        this.sink.deriveContext(sink);
    }

    @Override public void eventsOccurred(GBriroto briroto, int type, int code, Object obj) {
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, obj);
    }

    @Override public Object getContext(long key) {
        return sink.getContext(key);
    }

    @Override public Enumeration<Long> getContextKeys() {
        return sink.getContextKeys();
    }

    @Override public boolean hasContext(long key) {
        return sink.hasContext(key);
    }

    //----------------------------------------
    // Member Variables
    //----------------------------------------
    private GBrirotoPrivate briroto;
    private CommonSink sink;
    private int pushAvailability;
    private boolean initialDataReceived;
    private int errorCount;

    //----------------------------------------
    // Constructor
    //----------------------------------------
    public NetworkManager() {
        // Initialize members.
        briroto = null;
        initialDataReceived = false;
        errorCount = 0;
        // Push availability starts at 1 until updatePushAvailability changes it.
        pushAvailability = 1;

        // Create objects to help handle requests.
        sink = new CommonSink(Helpers.staticString("NetworkManager"));
    }

    private static class HttpRequestJob extends HttpJob {
        public HttpRequestJob(GBrirotoPrivate briroto, GPrimitive request) {
            // Initialize.
            this.briroto = briroto;
            this.request = request;
        }

        @Override public void onPreProcess() {
            // Configure the request.
            _connection.setUrl(request.getString(Helpers.staticString("url")));

            // Determine what type of request to make.
            GPrimitive method = request.get(Helpers.staticString("method"));
            if (null != method) {
                // The method is stored as a number and passed to the connection as an int code.
                _connection.setRequestMethod((int)method.getLong());
            }

            // List of headers.
            GPrimitive headers = request.get(Helpers.staticString("headers"));
            // Headers are used only when they form an object; each key/value pair becomes one
            // request header.
            if ((null != headers) && (2 == headers.type())) {
                Enumeration<String> keys = headers.getKeys();
                while (keys.hasMoreElements()) {
                    String key =  keys.nextElement();
                    String value =  headers.getString(key);
                    _connection.setRequestHeader(key, value);
                }
            }

            // If body exists, stuff it into the message.
            GPrimitive body = request.get(Helpers.staticString("body"));
            if ((null != body)) {
                // Assume no body to be sent by default.
                String bodyData = null;

                // Convert to string representation.
                switch (body.type()) {
                    // Objects and arrays are serialized to JSON, type 32 is sent as raw text, and
                    // other types send no body.
                    case 2:
                    case 1: {
                        bodyData = JsonSerializer.toString(body);
                        break;
                    }
                    case 32: {
                        bodyData = body.getString();
                        break;
                    }
                }

                // If body is not empty, send it out.
                if (!Helpers.isEmpty(bodyData)) {
                    _connection.setRequestData(bodyData);
                }
            }

            // Debug output.
            if (Debug.getLevel() <= 2) {
                Debug.dumpPackets(JsonSerializer.toString(request));
            }
        }

        @Override public void onProcessResponse() {
            // Succeed by default.
            _succeeded = true;

            // Store the response object.
            response = new Primitive(2);
            response.put(Helpers.staticString("request"), request);
            response.put(Helpers.staticString("code"), _responseCode);

            // Extract flags that define vaiidity of response.
            int responseCriterion = (int)request.getLong(Helpers.staticString("criterion"));

            // Result code is acceptable.
            if (0 != (responseCriterion & 1)) {
                _succeeded = _responseCode > 0;
            }
            else if (0 != (responseCriterion & 2)) {
                _succeeded = (_responseCode >= 200) && (_responseCode < 300);
            }

            // If we didn't succeed here, bail...
            if (!_succeeded) {
                response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_code"));
                return;
            }

            // When the criterion has the 0x20 bit set, the body must parse as JSON;
            // this branch is checked before the plain 0x10 check.
            if (0 != (responseCriterion & 0x20)) {
                // Make sure the result can be parsed to JSON.
                _succeeded = false;
                String responseString = _connection.getResponseDataString();
                if (null != responseString) {
                    // If successfully converted...
                    GPrimitive jsonData = JsonSerializer.toPrimitive(responseString);
                    if (null != jsonData) {
                        _succeeded = true;
                                
                        // Store JSON
                        response.put(Helpers.staticString("body"), jsonData);
                    }
                }
            }
            else if (0 != (responseCriterion & 0x10)) {
                // Make sure the result is present.
                _succeeded = false;
                String responseString = _connection.getResponseDataString();
                if (null != responseString) {
                    _succeeded = true; 

                    // Store object in response.
                    response.put(Helpers.staticString("body"), responseString);
                }
            }

            // If the body wasn't valid, fail request.
            if (!_succeeded) {
                response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_body"));
                return;
            }

            // Debug output.
            if (Debug.getLevel() <= 2) {
                Debug.dumpPackets(JsonSerializer.toString(response));
            }
        }

        @Override public boolean checkResponse(int code, int port) {
            return true;
        }

        @Override public void onComplete() {
            // Pass up to parent.
            super.onComplete();

            // Ignore during various states.
            if (!briroto.isStarted()) {
                return;
            }

            // If we failed.
            if (!_succeeded) {
                // Get number of retries.
                int maxRetries = (int)request.getLong(Helpers.staticString("retries"));

                // Don't bother issuing notification.
                if ((-1 == maxRetries) || (maxRetries >= _retryCount)) {
                    return;
                }

                // Stop the job.
                abort();
            }

            // Let outside world know the result.
            response.put(Helpers.staticString("success"), _succeeded);
            briroto.getNetworkManager().eventsOccurred(briroto, 5, 256, response);
        }

        // Member variables.
        private GBrirotoPrivate briroto;
        private GPrimitive request;
        private GPrimitive response;
    }
}
