/*
 * Base content provider that matches URIs by scheme alone: isMatches compares a URI's scheme with
 * the one a subclass set through setScheme, and stop does nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

abstract class SchemeContentProvider implements GContentProvider
{
    protected void setScheme(String scheme)
    {
        _scheme = scheme;
    }

    @Override
    public boolean isMatches(GUri uri)
    {
        return Helpers.safeEquals(_scheme, uri.getScheme());
    }

    @Override
    public void stop()
    {
    }

    private String _scheme;
}
