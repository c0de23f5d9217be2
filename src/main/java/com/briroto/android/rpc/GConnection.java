package com.briroto.android.rpc;

/**
 * One link to a peer, with the protocol negotiated for it and the brand the peer announced.
 */
public interface GConnection
{
    String getId();
    String getBrand();
    void setBrand(String brand);
    GRpcProtocol getProtocol();
    void setProtocol(GRpcProtocol protocol);
}
