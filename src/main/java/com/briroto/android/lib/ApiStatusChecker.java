/*
 * Runs a one-off HTTPS status check against the configured API base URL and reports a boolean to a
 * listener. checkStatus refuses to start when there is no base URL or when a check is already
 * running. Otherwise it builds a fresh single-worker job queue on the handler and enqueues a
 * StatusJob. The job builds the status URL in onPreProcess and parses the JSON reply in
 * onProcessResponse. From onComplete or onAbort it calls finish, which clears the current job,
 * stops and drops the queue, and then notifies the listener, so the next checkStatus can start
 * again.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GApiStatusListener;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class ApiStatusChecker implements GApiStatus
{
    public ApiStatusChecker(String baseUrl)
    {
        _baseUrl = UrlParser.cleanupBaseUrl(baseUrl);
        _handler = HalFactory.createHandler();
    }

    @Override
    public boolean checkStatus(GApiStatusListener listener)
    {
        // without an API URL no check is performed
        if (null == _baseUrl)
        {
            return false;
        }
        // a request is already in progress
        if (null != _currentJob)
        {
            return false;
        }

        String urlBase = _baseUrl;
        if (null == urlBase)
        {
            return false;
        }

        // A new queue is created for each check and torn down in finish, so no queue outlives a
        // single request.
        _jobQueue = new JobQueueImpl(_handler);
        _jobQueue.start(1);
        _jobQueue.setActive(true);

        _currentJob = new StatusJob(Helpers.wrapThis(this), listener);
        _jobQueue.addJob(_currentJob);

        return true;
    }

    private void finish(boolean result, GApiStatusListener listener)
    {
        _currentJob = null;
        _jobQueue.stop(true);
        _jobQueue = null;

        if (null != listener)
        {
            listener.statusUpdated(result);
        }
    }

    private static class StatusJob extends HttpJob
    {
        public StatusJob(ApiStatusChecker owner, GApiStatusListener listener)
        {
            _owner = owner;
            _listener = listener;
        }

        @Override
        public void onAbort()
        {
            super.onAbort();

            _owner.finish(false, _listener);
        }

        @Override
        public void onComplete()
        {
            super.onComplete();

            // A failed attempt only ends the check once _retryCount is above 4; the job is then
            // aborted and reports false. Below that it returns without calling finish, so
            // _currentJob stays set.
            if (!isSucceeded())
            {
                if (_retryCount > 4)
                {
                    abort();

                    _owner.finish(false, _listener);
                }
                return;
            }

            // The result is true only when the final extracted status is exactly "ok".
            _owner.finish(_status.equals("ok"), _listener);
        }

        @Override
        public void onPreProcess()
        {
            // The URL is the scheme prefix, then the cleaned base URL, then the base suffix, then
            // the status path, joined in that order with no separators added here.
            final StringBuilder url = new StringBuilder(256).append(StaticConfig.HTTPS()).append(_owner._baseUrl)
                .append(StaticConfig.BASE_URL_SUFFIX()).append(StaticConfig.API_STATUS_URL_PATH());

            _connection.setUrl(url.toString());
        }

        @Override
        public void onProcessResponse()
        {
            if (!isSucceeded())
            {
                return;
            }

            GPrimitive response = JsonSerializer.toPrimitive(_connection.getResponseDataString());
            if (null != response)
            {
                // The status is first the top-level "result". When that is "ok" it is replaced by
                // response.status, so {"result":"ok","response":{"status":"down"}} leaves "down"
                // and finish reports false.
                _status = response.getString(Helpers.staticString("result"));
                if (!Helpers.isEmpty(_status) && _status.equals("ok"))
                {
                    GPrimitive responseData = response.get(Helpers.staticString("response"));
                    if (null != responseData)
                    {
                        _status = responseData.getString(Helpers.staticString("status"));
                    }
                }
            }

            // A missing or empty status becomes "failure", so a succeeded response with no usable
            // status still ends in a false result.
            if (Helpers.isEmpty(_status))
            {
                _status = Helpers.staticString("failure");
            }
        }

        private ApiStatusChecker _owner;
        private GApiStatusListener _listener;
        private String _status;
    }

    private GHandler _handler;
    private String _baseUrl;
    private GJobQueue _jobQueue;
    /**
     * Non-null from checkStatus until finish; this is the guard that rejects overlapping checks.
     */
    private GJob _currentJob;
}
