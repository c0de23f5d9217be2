package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.GPoiManager;
import com.briroto.android.core.GArray;

/**
 * Internal side of GPoiManager: a local GPoi list with lookup by id and a server sync.
 */
public interface GPoiManagerPrivate extends GPoiManager
{
    GArray<GPoi> getPois();
    void addPoi(GPoi poi);
    void removePoi(GPoi poi);
    void updatePoi(GPoi poiDst, GPoi poiSrc);
    GPoi findPoiById(String poiId);
    void syncWithServer();
    boolean isSynced();
    void start(GBriroto briroto);
    void stop();
}
