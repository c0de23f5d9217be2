package com.briroto.android.api;

/**
 * String constants shared with the server and stored in settings. They are read through static
 * methods, and each value must stay equal to what the server sends and what earlier versions
 * stored.
 */
public class BrirotoConstants
{
    // Linked account types. They are sent as the "type" of an account profile and compared with
    // GLinkedAccount.getType(). twitter, facebook and evernote match the names the linked accounts
    // manager looks up for invites of those types; the others follow the same lower-case style.
    public static String LINKED_ACCOUNT_TYPE_EMAIL()      { return "email"; }
    /**
     * Compare these with equals, because strings read from the server or from settings are
     * separate objects from these literals.
     */
    public static String LINKED_ACCOUNT_TYPE_PHONE()      { return "phone"; }
    public static String LINKED_ACCOUNT_TYPE_TWITTER()    { return "twitter"; }
    /**
     * The linked accounts manager looks up twitter, facebook and evernote by name, so renaming one
     * breaks invites of that type.
     */
    public static String LINKED_ACCOUNT_TYPE_FACEBOOK()   { return "facebook"; }
    public static String LINKED_ACCOUNT_TYPE_EVERNOTE()   { return "evernote"; }
    public static String LINKED_ACCOUNT_TYPE_GOOGLE()     { return "google"; }
    public static String LINKED_ACCOUNT_TYPE_PAIRING()    { return "pairing"; }
    public static String LINKED_ACCOUNT_TYPE_VERIZON()    { return "verizon"; }

    // User consent states, stored under "consent" and compared with what the server returns.
    // Values chosen in the lower-case style of the other server strings.
    public static String USER_CONSENT_NONE()              { return "none"; }
    /**
     * Renaming any consent value makes a consent state stored by an earlier version stop matching.
     */
    public static String USER_CONSENT_YES()               { return "yes"; }
    public static String USER_CONSENT_NO()                { return "no"; }
    public static String USER_CONSENT_EXEMPT()            { return "exempt"; }

    // Who grants consent: the user or a guardian. Values chosen.
    public static String CONSENT_TYPE_SUBJECT()           { return "subject"; }
    /**
     * These are passed as the type argument of GConsentManager.grantConsent.
     */
    public static String CONSENT_TYPE_GUARDIAN()          { return "guardian"; }

    // Ticket visibility: the keys of the "visibility" property (also the query parameters of
    // set_visibility) and the values of its location key. Location values chosen.
    public static String TICKET_VISIBILITY_KEY_LOCATION()     { return "location"; }
    /**
     * The two KEY values are property keys, and the three values below belong only under the
     * location key.
     */
    public static String TICKET_VISIBILITY_KEY_CONTEXT()      { return "context"; }
    public static String TICKET_VISIBILITY_LOCATION_VISIBLE() { return "visible"; }
    public static String TICKET_VISIBILITY_LOCATION_CLOAKED() { return "cloaked"; }
    public static String TICKET_VISIBILITY_LOCATION_HIDDEN()  { return "hidden"; }

    // The "type" of a card object. Values chosen.
    public static String CARD_OBJECT_TYPE_POI()           { return "poi"; }
    public static String CARD_OBJECT_TYPE_INVITE()        { return "invite"; }

    // Phases of a customer pickup, sent as "phase" and read back from the pickup. Values chosen.
    public static String CUSTOMER_PICKUP_PHASE_ARRIVED()  { return "arrived"; }
    /**
     * GCustomerPickup.getPhase returns these strings, so compare a phase with equals against them.
     */
    public static String CUSTOMER_PICKUP_PHASE_HOLD()     { return "hold"; }
    public static String CUSTOMER_PICKUP_PHASE_COMPLETED() { return "completed"; }

    // Kinds of image uploaded for a tag (group). Values chosen.
    public static String TAG_IMAGE_TYPE_LOGO()            { return "logo"; }
    public static String TAG_IMAGE_TYPE_AVATAR()          { return "avatar"; }
    public static String TAG_IMAGE_TYPE_AD()              { return "ad"; }

    // The rule "type" of a remote trigger. These match what InviteGeoTrigger and
    // RemoteTriggerImpl write when they encode their rules.
    public static String TRIGGER_REMOTE_GEO_CIRCLE_KEY()  { return "geo_circle"; }
    /**
     * Changing a key here without changing the encoders that write it makes stored triggers of
     * that rule type stop matching.
     */
    public static String TRIGGER_REMOTE_ETA_KEY()         { return "eta"; }
}
