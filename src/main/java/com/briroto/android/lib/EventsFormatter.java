package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

/**
 * Describes an event in one line for the debug log, e.g. "CARD(0x16) code=0x20 target=CardMember".
 */
public class EventsFormatter
{
    /**
     * @param briroto   The instance that raised the event, or null.
     * @param type      The LISTENER_* kind of sink that raised it (see BrirotoEvents).
     * @param code      The event bits.
     * @param target    The object the event carries, or null.
     */
    public static String format(GBriroto briroto, int type, int code, Object target)
    {
        // 96 is only the starting capacity; the builder grows for long names or target types.
        StringBuilder text = new StringBuilder(96);
        text.append(listenerName(type));
        text.append("(0x");
        // The type is printed both by name and in hex, so an unnamed value still shows its number,
        // e.g. 0x1d gives "UNKNOWN(0x1d)".
        text.append(Integer.toHexString(type));
        text.append(") code=0x");
        // A negative code prints in two's complement, e.g. -1 gives "ffffffff".
        text.append(Integer.toHexString(code));
        if (null != target)
        {
            text.append(" target=");
            text.append(target.getClass().getSimpleName());
        }
        if (null == briroto)
        {
            // Marks events raised without an owning instance, which EventBroadcaster would not
            // deliver.
            text.append(" (no briroto)");
        }
        return text.toString();
    }

    /**
     * The name of a LISTENER_* value of BrirotoEvents, or "UNKNOWN".
     */
    private static String listenerName(int type)
    {
        // Negative, out-of-range and unused slots (0 and 0x1d) all fall back to "UNKNOWN" instead
        // of throwing.
        if (type >= 0 && type < LISTENER_NAMES.length && null != LISTENER_NAMES[type])
        {
            return LISTENER_NAMES[type];
        }
        return "UNKNOWN";
    }

    // Indexed by the LISTENER_* values of BrirotoEvents; 0 and 0x1d are not used.
    private static final String[] LISTENER_NAMES =
    {
        null, "PLATFORM", "INVITE", "USER", "TICKET", "NETWORK", "BATTERY", "IMAGE", "LOCATION",
        "GROUPS", "GROUP", "CONFIG", "HANDOFF", "LINKED_ACCOUNTS", "APPLICATIONS", "TRIGGERS",
        "PLACE_SEARCH", "PAIRING", "FAVORITES", "DIRECTIONS", "CONFIRMATION_CODE", "CARDS", "CARD",
        "CARD_ACTIVITY", "CARD_MEMBER", "CARD_INVITE", "POIS", "INVITE_VIEWERS", "CONSENT", null,
        "CUSTOMER_PICKUPS", "CHAT", "ROUTE_PLANNER"
    };
}
