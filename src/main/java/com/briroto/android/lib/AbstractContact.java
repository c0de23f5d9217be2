/*
 * Empty abstract base implementing GContact, adding no members or behavior.
 */
package com.briroto.android.lib;

abstract class AbstractContact implements GContact
{
}
