/*
 * Mutable holder for a connection's id, channel id, brand and RPC protocol. The no-argument
 * constructor leaves id, brand and protocol null and the channel at 0. Session handlers call
 * getProtocol().upgrade directly, so the protocol must be set before they run, or they throw
 * NullPointerException.
 */
package com.briroto.android.rpc;

class RpcConnection implements GConnection
{
    public RpcConnection()
    {
    }

    public RpcConnection(String id, long channelId)
    {
        m_id = id;
        m_channelId = channelId;
    }

    public String getBrand()
    {
        return m_brand;
    }

    public long getChannelId()
    {
        return m_channelId;
    }

    public String getId()
    {
        return m_id;
    }

    public GRpcProtocol getProtocol()
    {
        return m_protocol;
    }

    public void setBrand(String brand)
    {
        m_brand = brand;
    }

    public void setChannelId(long channelId)
    {
        m_channelId = channelId;
    }

    public void setId(String id)
    {
        m_id = id;
    }

    public void setProtocol(GRpcProtocol protocol)
    {
        m_protocol = protocol;
    }

    private String m_brand;

    /**
     * Explicit 0, the same value Java would assign by default.
     */
    private long m_channelId = 0;

    private String m_id;

    private GRpcProtocol m_protocol;
}
