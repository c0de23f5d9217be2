package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;

/**
 * The library side of a drawable: converting between the image and its encoded bytes.
 */
public interface GDrawablePrivate extends GDrawable
{
    /**
     * format 0 is JPEG, 1 is PNG; quality runs from 0 to 100.
     */
    void setCompression(int format, int quality);
    /**
     * mode selects how width and height apply; nothing is scaled while enable is false.
     */
    void setScale(boolean enable, int mode, int width, int height);
    void setRotation(int degrees);

    /**
     * Encodes the image into the buffer; false when there is no image or encoding fails.
     */
    boolean compress();

    /**
     * Decodes the buffer into the image, dropping the buffer afterwards when clear is true.
     */
    boolean decompress(boolean clear);
    void clearBuffer();
    int getLength();
    byte[] getBuffer();
    /**
     * length counts the valid bytes at the start of buffer, which may be longer.
     */
    void setBuffer(byte[] buffer, int length, boolean save);
}
