package com.briroto.android.lib;

/**
 * Names and addresses shared by the handoff providers. A provider id keys the provider in the
 * handoff manager and is sent with a ticket handed off by it; a handoff tag marks the tickets a
 * ticket detector picks up for that provider.
 *
 * All values here were chosen for this project; nothing else in it fixes them.
 */
class HandoffConstants
{
    /**
     * Provider ids and tags are sent with or matched against tickets, so renaming one breaks
     * matching with tickets already tagged.
     */
    public static String GOGO_PROVIDER_ID()
    {
        return "gogo";
    }

    public static String MOJIO_PROVIDER_ID()
    {
        return "mojio";
    }

    public static String TICKET_HANDOFF_PROVIDER_ID()
    {
        return "ticket";
    }

    /**
     * Each handoff tag is "handoff_" followed by its provider id. Only two of the three provider
     * ids have a tag here.
     */
    public static String GOGO_HANDOFF_PROVIDER()
    {
        return "handoff_gogo";
    }

    public static String TICKET_HANDOFF_PROVIDER()
    {
        return "handoff_ticket";
    }

    /**
     * SSID of the in-flight Wi-Fi network on which the Gogo provider looks for a flight.
     */
    public static String GOGO_WIFI_SSID()
    {
        return "gogoinflight";
    }

    /**
     * In-flight service that FlightStatusJob polls for the flight status ("flightInfo",
     * "serviceInfo").
     */
    public static String INFLIGHT_REST_ENDPOINT()
    {
        return "http://airborne.gogoinflight.com/abp/ws/absServices/statusTray";
    }

    /**
     * Web page that InflightUrlBuilder opens for a flight; flight and partner parameters follow.
     */
    public static String BRIROTO_INFLIGHT_ENTRY_POINT()
    {
        return "https://briroto.com/inflight";
    }
}
