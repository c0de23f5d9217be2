package com.briroto.android.lib;

import com.briroto.android.core.GArray;

/**
 * Parsed URI parts; the port is a string, and path segments come as a list.
 */
public interface GUri
{
    String getAuthority();
    String getHost();
    String getPath();
    String getPort();
    String getQuery();
    String getScheme();
    GArray<String> getSegments();
    String getUriString();
}
