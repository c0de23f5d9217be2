package com.briroto.android.api;

/**
 * An object attached to a card.
 */
public interface GCardObject
{
    /**
     * The subtypes hold a point of interest or an invite, matching the CARD_OBJECT_TYPE_* values.
     */
    String getId();
}
