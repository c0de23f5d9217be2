package com.briroto.android.hal;

/**
 * A connection to the Pusher service that delivers chat messages on subscribed channels.
 */
public interface GPusherWrapper
{
    /**
     * Messages on subscribed channels arrive through the listener given here.
     */
    void connect(String appKey, String cluster, GPusherListener listener);
    void disconnect();
    boolean isConnected();
    void subscribe(String channelName);
    void unsubscribe(String channelName);
}
