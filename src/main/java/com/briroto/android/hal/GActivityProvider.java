package com.briroto.android.hal;

/**
 * Recognizes the user's physical activity (still, walking, driving...) for its listeners.
 */
public interface GActivityProvider
{
    boolean isSupported();
    /**
     * detectionIntervalMs is the wanted time between detections.
     */
    void registerUpdates(GActivityListener listener, long detectionIntervalMs);
    void removeUpdates(GActivityListener listener);
}
