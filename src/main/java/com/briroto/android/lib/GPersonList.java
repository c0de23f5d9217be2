package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * The people a contacts search found so far; it raises events as results come in.
 */
public interface GPersonList extends GEventSink
{
}
