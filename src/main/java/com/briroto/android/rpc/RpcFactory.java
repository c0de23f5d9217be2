package com.briroto.android.rpc;

/**
 * Static entry points; callers get interface types and never see the concrete classes.
 */
public class RpcFactory
{
    /**
     * Creates an RPC consumer component.
     *
     */
    public static GRpcComponent createConsumer()
    {
        return new RpcConsumerComponent();
    }

    /**
     * Creates an RPC provider component.
     *
     */
    public static GRpcComponent createProvider()
    {
        return new ProviderComponent();
    }

    /**
     * Creates a connection with the given id and channel id.
     *
     */
    public static GConnection createConnection(String id, long channelId)
    {
        // The channel id is stored as given; zero is the default when the no-argument constructor
        // is used.
        return new RpcConnection(id, channelId);
    }
}
