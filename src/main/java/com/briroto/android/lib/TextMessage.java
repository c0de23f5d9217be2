/*
 * Holds one text message as constructed: direction, time, address and body.
 */
package com.briroto.android.lib;

/**
 * Classic text message.
 */
class TextMessage implements GTextMessage
{

    /**
     * Values are stored as passed with no checks, so a null address or text is kept.
     */
    public TextMessage(boolean received, long time, String address, String text)
    {
        this.received = received;
        this.time = time;
        this.address = address;
        this.text = text;
    }

    @Override
    public String getAddress()
    {
        return this.address;
    }

    @Override
    public boolean isReceived()
    {
        return this.received;
    }

    @Override
    public String getText()
    {
        return this.text;
    }

    @Override
    public long getTime()
    {
        return this.time;
    }

    private boolean received; // True for incoming messages, false for outgoing messages
    private long time;
    private String address;
    private String text;
}
