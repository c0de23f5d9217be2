package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GContentResolver
{
    /**
     * Loads through providers added with registerProvider.
     */
    GCommon load(GUri uri);
    void registerProvider(GContentProvider provider);
}
