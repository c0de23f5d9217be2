package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

/**
 * Fetches an image over HTTP and moves the image through states 1 (fetching), 2 (fetched) and 3
 * (invalid), firing event 7 on each outcome.
 */
class ImageFetchJob extends HttpJob
{
    public ImageFetchJob()
    {
        m_checkHeader = true;
    }

    public ImageFetchJob(GBrirotoPrivate briroto, GImagePrivate image, String imageUrl, String imageTag)
    {
        //  Save the pieces.
        m_briroto = briroto;
        m_image = image;
        m_imageUrl = imageUrl;
        m_imageTag = imageTag;
        m_checkHeader = true;

        //  Set fetching state.
        image.setState(1);
    }

    @Override
    public boolean checkResponse(int code, int length) {
        //  Accept only non-empty OK responses.
        return (200 == code && 0 != length);
    }

    @Override
    public void onPreProcess()
    {
        HttpUriLoader.configureRequest(_connection, m_imageUrl, m_imageTag, m_sourceName);
    }

    @Override
    public void onProcessResponse()
    {
        //  Make sure all went well.
        if (!isSucceeded())
        {
            return;
        }

        //  If we're verifying the header, just make sure it's not JSON.
        if (m_checkHeader)
        {
            //  Make sure the content type isn't JSON.
            String header = _connection.getResponseHeader(Helpers.staticString("Content-Type"));
            if (!Helpers.isEmpty(header))
            {
                // This is an exact compare, so a header such as "application/json; charset=utf-8"
                // is not caught.
                if (header.equals("application/json"))
                {
                    Debug.dumpPackets(_connection.getResponseDataString());
                    abort();
                    return;
                }
            }
        }

        //  Use the Uri loader to actually read the drawable data.
        m_drawable = HttpUriLoader.readDrawable(_connection);
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        //  Check for shutdown.
        if (!m_briroto.isStarted())
        {
            // After shutdown the image is left in its current state and no event is fired.
            return;
        }

        //  No drawable yet; give up after too many retries.
        if (null == m_drawable)
        {
            // A missing drawable returns without changing state until more than 5 retries have
            // been made; only then is the image marked invalid.
            if (_retryCount > 5)
            {
                //  Set the state to invalid.
                m_image.setState(3);

                //  Tell everyone about the bad news.
                m_image.eventsOccurred(m_briroto, 7, 1, m_image);

                //  Abort this job.
                abort();
            }
            return;
        }

        //  Store the drawable.
        m_image.setDrawable(m_drawable);

        //  Set fetched state.
        m_image.setState(2);

        //  Tell everyone about the success.
        m_image.eventsOccurred(m_briroto, 7, 1, m_image);
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        //  Check for shutdown.
        if (!m_briroto.isStarted())
        {
            return;
        }

        //  Set the state to invalid.
        m_image.setState(3);

        //  Tell everyone about the bad news.
        m_image.eventsOccurred(m_briroto, 7, 1, m_image);
    }

    protected GBrirotoPrivate                   m_briroto;
    protected GImagePrivate                     m_image;
    protected String                            m_imageUrl;
    protected String                            m_imageTag;
    protected String                            m_sourceName;
    protected boolean                           m_checkHeader;
    protected GDrawablePrivate                  m_drawable;
}
