package com.briroto.android.hal;

/**
 * Sends text messages from the device.
 */
public interface GSmsProvider
{
    /**
     * A code telling whether and how this device can send SMS.
     */
    int canDeviceSendSms();

    /**
     * Queues the message; false when it could not be queued. The listener gets the outcome.
     */
    boolean sendSms(String dest, String text, GSmsListener listener);
}
