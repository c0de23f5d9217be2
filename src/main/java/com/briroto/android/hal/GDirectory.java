package com.briroto.android.hal;

/**
 * A folder of files the library keeps its state and caches in. Failures return false or null.
 */
public interface GDirectory
{
    boolean deleteFile(String filename);
    GVector<String> getContents();
    boolean hasFile(String filename);
    byte[] readBinary(String filename);
    String readText(String filename);
    /**
     * Only the first length bytes of data are written.
     */
    boolean writeBinary(String filename, byte[] data, int length);
    boolean writeText(String filename, String data);
}
