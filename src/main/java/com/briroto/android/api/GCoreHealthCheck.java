package com.briroto.android.api;

/**
 * Checks the device settings the SDK depends on; see GHealthReport.
 */
public interface GCoreHealthCheck
{
}
