package com.briroto.android.lib;

import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.Helpers;

/**
 * Runs one HTTP request per process pass on the job's handler and, when that fails, requeues
 * itself with a delay from its back-off policy. The retry count and back-off state persist across
 * runs and are cleared only on success, on an abort flag, or on reset().
 */
public class HttpJob extends BaseJob
{
    public HttpJob()
    {
        // Initialize
        _connection = null;
        _responseCode = 0;
        _continueOnFailure = false;
        _requestAborted = false;
        _succeeded = false;
        _retryCount = 0;
        // Every job gets its own back-off instance, so retry delays of separate jobs never affect
        // one another.
        _backOffPolicy = LibFactory.createExponentialBackOff();
    }

    // HTTP jobs are processed on the handler
    @Override
    public boolean useHandler()
    {
        return true;
    }

    // Allows subclasses to prepare the connection before it is established
    public void onPreProcess()
    {
    }

    public void onProcessResponse()
    {
    }

    /**
     * Treats the request as successful only when both the status code and the body length are
     * nonzero. Subclasses expecting an empty body must override this, or every such response
     * counts as a failure and gets retried.
     */
    public boolean checkResponse(int responseCode, int responseSize)
    {
        return (0 != responseCode) && (0 != responseSize);
    }

    /**
     * Needs the connection made in onProcess, so call it from onPreProcess or later. Before the
     * first run _connection is still null.
     */
    public void setAuthorization(String token)
    {
        // Add header with specified authorization token
        setAuthorization(_connection, token);
    }

    @Override
    public void abort()
    {
        // The base class marks the job aborted first, then cancel() closes any open connection so
        // a blocked establish() returns sooner.
        super.abort();
        cancel();
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
    }

    public boolean isSucceeded()
    {
        return _succeeded;
    }

    /**
     * Also called by the timeout timer from the handler. Both flags are cleared here, so a
     * cancelled run neither reports success nor counts as aborted in onComplete, and it is
     * retried.
     */
    public void cancel()
    {
        // Reset state
        _requestAborted = false;
        _succeeded = false;

        // Close connection if currently in process
        if (_connection != null)
        {
            _connection.close();
        }
    }

    @Override
    public void onProcess()
    {
        // Flags are cleared and a fresh connection is made on every run, including retries, so no
        // state from an earlier attempt remains.
        _requestAborted = false;
        _succeeded = false;
        _connection = LibFactory.createHttpConnection();

        // Before we do anything else, allow subclasses to prepare the connection
        onPreProcess();

        // onPreProcess may set _requestAborted or the job may already be aborted. In either case no
        // connection is attempted.
        if ((!_requestAborted) && (!aborted))
        {
            _connection.setConnectTimeout(_backOffPolicy.getOsConnectTimeout());
            _connection.setReadTimeout(_backOffPolicy.getOsReadTimeout());

            // Setup timeout handler
            TimeoutTimer timeout = null;
            if (handler != null)
            {
                // The timer holds the job and cancels it if the platform timeout fires before
                // establish() returns. Without a handler, only the OS connect and read timeouts
                // apply.
                timeout = new TimeoutTimer(Helpers.<HttpJob>wrapThis(this));
                handler.postDelayed(timeout, _backOffPolicy.getPlatformTimeout());
            }

            // Attempt to connect and download content
            try
            {
                _connection.establish();
            }
            catch (Exception e)
            {
                // Failures are only logged. The response code and length read below then decide
                // the outcome.
                Helpers.ex(e, false);
            }
            
            // Got result, one way or another - kill potential timeout handler
            if (timeout != null)
            {
                // Disarming comes before removing the timer. That way a timer already picked up by
                // the handler does nothing once the request has finished.
                timeout.disarm();
                handler.cancel(timeout);
            }

            // If aborted/cancelled/canceled, don't report success/failure
            if ((!_requestAborted) && (!aborted))
            {
                // Sanity check status
                _responseCode = _connection.getResponseCode();
                int responseSize = _connection.getResponseDataLength();

                // If aborted/cancelled/canceled, don't report success/failure
                if ((!_requestAborted) && (!aborted))
                {
                    // Check result
                    _succeeded = checkResponse(_responseCode, responseSize);
                    // With _continueOnFailure set, subclasses also get to process error responses,
                    // but _succeeded stays false and the job still retries.
                    if (_succeeded || _continueOnFailure)
                    {
                        onProcessResponse();
                    }
                    _connection.close();
                }
            }
        }
    }

    // On failure schedules a retry according to the back off policy
    @Override
    public void onComplete()
    {
        super.onComplete();
        // Reaching this point with neither a success nor an abort flag counts as a failure.
        if ( _requestAborted || isSucceeded())
        {
            _retryCount = 0;
            _backOffPolicy.reset();
        }
        else
        {
            // Log level 4 is used for failures here. _connection is read without a check, so
            // onProcess must have run before this.
            Helpers.log(4,
                        Helpers.staticString("HttpJob.onComplete request failed with code: ")
                                + Helpers.toString(_responseCode)
                                + Helpers.staticString(" url: ")
                                + Helpers.safeStr(_connection.getUrl()));

            if (handler != null)
            {
                // The count starts at 1 on the first failure. It is only logged; the delay comes
                // from the policy's own state.
                _retryCount++;
                int retryInterval = getRetryInterval(_retryCount);
                // STOP means the policy gave up. The job is not requeued, and the retry count
                // stays where it is until reset().
                if (STOP != retryInterval)
                {

                    Helpers.log(4,
                            Helpers.staticString("HttpJob.onComplete retry scheduled after failures: ")
                                    + Helpers.toString(_retryCount));
                    jobQueue.retryDelayed(Helpers.<HttpJob>wrapThis(this), retryInterval);
                }
            }
                
        }
    }

    /**
     * failureCount is not used. For responses from 400 to 599 the back-off jumps straight to its
     * maximum, so client and server errors wait longest. A code of 0 from a failed connection
     * keeps normal growth.
     */
    public int getRetryInterval(int failureCount)
    {
        // Max out the back off for response codes within the server-side error range
        if ((_responseCode >= RESPONSE_CODE_MAX_RETRY_LOWER_BOUND)
                && (_responseCode <= RESPONSE_CODE_MAX_RETRY_UPPER_BOUND))
            _backOffPolicy.maxOutBackOffInterval();

        return _backOffPolicy.getNextBackOffMillis();
    }

    @Override
    public void reset()
    {
        super.reset();
        _retryCount = 0;
        _backOffPolicy.reset();
    }

    /**
     * Any value other than 1 to 4, including 0, maps to "GET".
     */
    public static String httpMethodEnumToString(int method)
    {
        switch (method)
        {
            case 1:          return Helpers.staticString("GET");     // $NON-NLS$
            case 2:          return Helpers.staticString("POST");    // $NON-NLS$
            case 3:          return Helpers.staticString("PUT");     // $NON-NLS$
            case 4:          return Helpers.staticString("DELETE");  // $NON-NLS$
            default:         return Helpers.staticString("GET");     // $NON-NLS$
        }
    }

    /**
     * Matching is exact and case-sensitive, and unknown strings give 0, which pickMethod turns
     * into GET. A null method throws.
     */
    public static int httpMethodStringToEnum(String method)
    {
        if (0 == method.compareTo("POST"))
            return 2;
        if (0 == method.compareTo("GET"))
            return 1;
        if (0 == method.compareTo("PUT"))
            return 3;
        if (0 == method.compareTo("DELETE"))
            return 4;
        return 0;
    }

    public static int pickMethod(int method, String data)
    {
        // A null or empty data string counts as no post data.
        return pickMethod(method, (Helpers.isEmpty(data) == false));
    }

    /**
     * For example, (0, true) gives 2 (POST) and (3, true) stays 3 (PUT). Only GET, given or
     * defaulted, is promoted.
     */
    public static int pickMethod(int method, boolean hasPostData)
    {
        // If not specified, default to GET
        if (method == 0) {
            method = 1;
        }

        // GET with post data becomes POST
        if (hasPostData && (1 == method)) {
            method = 2;
        }

        return method;
    }

    public static void setAuthorization(GHttpConnection connection, String token)
    {
        // A null token adds no header. An empty token still sends "Bearer " with nothing after it.
        if (null != token)
        {
            StringBuilder sb = new StringBuilder(64);
            sb.append("Bearer ");
            sb.append(token);

            connection.setRequestHeader(Helpers.staticString("Authorization"), sb.toString());
        }
    }

    /**
     * A one-shot guard posted to the handler. disarm() turns it into a no-op when the request
     * finishes first.
     */
    private static class TimeoutTimer implements Runnable
    {
        public TimeoutTimer(HttpJob job)
        {
            // Initialize
            _job = job;
            _disarmed = false;
        }

        @Override
        public void run()
        {
            // If disarmed, do nothing
            if (_disarmed)
            {
                return;
            }

            Helpers.log(3, "HttpJob.TimeoutTimer.run");
            _job.cancel();
        }

        public void disarm()
        {
            _disarmed = true;
        }

        private HttpJob _job;
        private boolean _disarmed;
    }

    /**
     * Inclusive bounds of the status range whose failures max out the back-off interval.
     */
    public static final int RESPONSE_CODE_MAX_RETRY_LOWER_BOUND = 400;
    public static final int RESPONSE_CODE_MAX_RETRY_UPPER_BOUND = 599;
    /**
     * Value the back-off policy returns to signal that no further retry should happen.
     */
    public static final int STOP = -1;

    protected GHttpConnection _connection;
    protected boolean _continueOnFailure;
    protected boolean _requestAborted;
    protected int _responseCode;
    protected boolean _succeeded;
    protected int _retryCount;
    protected GBackOffPolicy _backOffPolicy;
}
