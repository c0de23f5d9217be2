package com.briroto.android.lib;

public interface GContact
{
    int getType();
    String getLabel();
    String getAddress();
    /**
     * A normalized form is kept beside the raw address; getSortRank gives the order.
     */
    String getNormalizedAddress();
    int getSortRank();
}
