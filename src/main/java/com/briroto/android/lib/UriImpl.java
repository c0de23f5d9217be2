package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/*package-local*/ class UriImpl implements GUri
{
    public UriImpl(String uriString)
    {
        m_uriString = uriString;
    }

    /**
     * Splits by hand into scheme, segments, authority, host, port, path and query; any part not
     * found stays null, and the fragment is never stored.
     */
    public static GUri parse(String uriString)
    {
        // Store passed in URI string, since we will return this via accessor.
        UriImpl uri = new UriImpl(uriString);

        // Pull out scheme.
        int index = 0;
        // If there is no ':', index becomes 0 below and parsing goes on from the start of the
        // string, with the scheme left null.
        index = uriString.indexOf(':');
        if (-1 != index)
        {
            uri.m_scheme = Helpers.substrend(uriString, 0, index);
        }
        index += 1;
        if (index > uriString.length())
        {
            // Not a path URI.
            return uri;
        }

        // See if we have segments.
        String remainder = Helpers.substr(uriString, index);
        uri.m_segments = Helpers.split(remainder, "/");

        // See if we have authority - skip '//' before authority.
        index += 2;
        if (index > uriString.length())
        {
            // Not a path absolute URI.
            return uri;
        }
        remainder = Helpers.substr(uriString, index);
        int endOfAuthority = remainder.indexOf('/');
        if (-1 == endOfAuthority)
        {
            // Whole remainder is authority.
            endOfAuthority = remainder.length();
        }
        uri.m_authority = Helpers.substrend(remainder, 0, endOfAuthority);
        if (null != uri.m_authority)
        {
            // Find start of authority segment.
            int startAuthority = uri.m_authority.indexOf('@');
            if (-1 == startAuthority)
            {
                // Host starts immediately.
                startAuthority = 0;
            }
            else
            {
                // Host starts after the '@'.
                startAuthority += 1;
            }

            // Find port section, if any.
            remainder = Helpers.substr(uri.m_authority, startAuthority);
            int endPort = remainder.indexOf(':');
            if (-1 == endPort)
            {
                // No port.
                endPort = remainder.length();
                uri.m_port = null;
            }
            else
            {
                // Store port specified.
                uri.m_port = Helpers.substrend(remainder, endPort + 1, remainder.length());
            }

            // Store host from authority string.
            uri.m_host = Helpers.substrend(remainder, 0, endPort);
        }

        // Move past authority.
        index += endOfAuthority;
        if (index > uriString.length())
        {
            // No path, query or fragment.
            return uri;
        }

        // Find path.
        remainder = Helpers.substr(uriString, index);
        int startQuery = remainder.indexOf('?');
        int startPathFragment = remainder.indexOf('#');
        if (-1 != startPathFragment && (-1 == startQuery || startPathFragment < startQuery))
        {
            // The path stops before '#', and there is no query.
            uri.m_path = Helpers.substrend(uriString, index, startPathFragment + index);
            return uri;
        }
        if (-1 == startQuery)
        {
            // With no '?', the path runs to the end of the string.
            startQuery = uriString.length();
        }
        else
        {
            startQuery += index;
        }
        uri.m_path = Helpers.substrend(uriString, index, startQuery);

        // Move past path.
        index = startQuery + 1;
        if (index > uriString.length())
        {
            // No query or fragment.
            return uri;
        }

        // Find query.
        remainder = Helpers.substr(uriString, index);
        int startFragment = remainder.indexOf('#');
        // The query stops before '#'; for example "?a=1#f" gives query "a=1".
        int endQuery = -1 == startFragment ? uriString.length() : startFragment + index;
        uri.m_query = Helpers.substrend(uriString, index, endQuery);

        return uri;
    }

    //============================================================================
    // GUri Interface
    //============================================================================

    @Override
    public String getAuthority()
    {
        return m_authority;
    }

    @Override
    public String getHost()
    {
        return m_host;
    }

    @Override
    public String getPath()
    {
        return m_path;
    }

    @Override
    public String getPort()
    {
        return m_port;
    }

    @Override
    public String getQuery()
    {
        return m_query;
    }

    @Override
    public String getScheme()
    {
        return m_scheme;
    }

    @Override
    public GArray<String> getSegments()
    {
        return m_segments;
    }

    @Override
    public String getUriString()
    {
        return m_uriString;
    }

    //============================================================================
    // Member Variables
    //============================================================================

    private String m_uriString;
    private String m_scheme;
    private String m_authority;
    private String m_host;
    private String m_port;
    private String m_path;
    private String m_query;
    private GVector<String> m_segments;
}
