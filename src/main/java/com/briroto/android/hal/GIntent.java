package com.briroto.android.hal;

/**
 * A platform-neutral description of an app launch or broadcast: the fields of an Android Intent.
 */
public interface GIntent
{
    void setAction(String action);
    void setPackage(String packageName);
    String getPackage();
    void setClassName(String className);
    void setType(String mimeType);
    void setFlags(int flags);
    /**
     * data is a URI string, like the data of an Intent.
     */
    void setData(String data);
    String getData();

    /**
     * Extras keep their type, so the receiver must read each one with the matching typed getter.
     */
    void putExtra(String name, String value);
    void putExtra(String name, int value);
    void putExtra(String name, long value);
    void putExtra(String name, float value);
    void putExtra(String name, double value);
    void putExtra(String name, boolean value);
}
