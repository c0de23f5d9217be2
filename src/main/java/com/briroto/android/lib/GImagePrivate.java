package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GDrawable;

/**
 * Setters behind GImage; the supported caches are one int, set and read whole.
 */
public interface GImagePrivate extends GImage
{
    void setUrl(String url);
    void setDrawable(GDrawable drawable);
    int getSupportedCache();
    void setSupportedCache(int caches);
    String getHashCode();
    void setHashCode(String hashCode);
    boolean unload();
    void attachCache(GImageCache cache);
    void setState(int state);
}
