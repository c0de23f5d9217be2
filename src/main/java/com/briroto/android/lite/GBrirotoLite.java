package com.briroto.android.lite;

/**
 * The lite platform object handed to the UI controls (kept in BrirotoHolder by key while their
 * activities run).
 */
public interface GBrirotoLite
{
}
