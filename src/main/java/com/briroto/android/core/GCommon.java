package com.briroto.android.core;

/**
 * Base type of the SDK's objects. It declares no members: it only marks a type as one that can be
 * stored and passed around as a generic SDK object.
 */
public interface GCommon
{
}
