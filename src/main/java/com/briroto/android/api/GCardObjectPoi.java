package com.briroto.android.api;

/**
 * A card object that holds a point of interest.
 */
public interface GCardObjectPoi extends GCardObject
{
}
