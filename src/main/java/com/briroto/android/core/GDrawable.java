package com.briroto.android.core;

/**
 * An image. The members that reach its content are in the extending types of hal and ui.
 */
public interface GDrawable extends GCommon
{
}
