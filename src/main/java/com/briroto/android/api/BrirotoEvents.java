/*
 * Defines the integer codes of the SDK event system: a set of listener kinds, and for each kind a
 * family of event codes. Listener kinds are small sequential numbers. The events inside a family
 * are mostly single powers of two, so several events fit in one int and can be tested with a
 * bitwise AND against one constant or against a combined mask such as TICKET_CHANGED. Families
 * reuse the same low bits, so an event value can only be read together with the listener kind it
 * arrived with. The class holds compile-time constants only, and no state.
 */
package com.briroto.android.api;

/**
 * Every field is a public static final int with a constant initializer, so Java inlines each value
 * into the code that reads it, and a changed value reaches those callers only when they are
 * recompiled.
 */
public class BrirotoEvents {
    // LISTENER enums.
    public static final int LISTENER_ID_MIN              = 0x7fff0000;
    /**
     * LISTENER_ID_MIN to LISTENER_ID_MAX spans the top 65,536 positive int values, 0x7fff0000
     * through 0x7fffffff, and MAX equals Integer.MAX_VALUE; the listener kinds below stop at 0x20,
     * so none of them falls inside this range.
     */
    public static final int LISTENER_ID_MAX              = 0x7fffffff;

    /**
     * Listener kinds count up by one rather than doubling, so ORing two kinds gives another kind,
     * not a set: LISTENER_PLATFORM | LISTENER_INVITE is 0x3, which is LISTENER_USER.
     */
    public static final int LISTENER_PLATFORM            = 0x00000001;
    public static final int LISTENER_INVITE              = 0x00000002;
    public static final int LISTENER_USER                = 0x00000003;
    public static final int LISTENER_TICKET              = 0x00000004;
    public static final int LISTENER_NETWORK             = 0x00000005;
    public static final int LISTENER_BATTERY             = 0x00000006;
    public static final int LISTENER_IMAGE               = 0x00000007;
    public static final int LISTENER_LOCATION            = 0x00000008;
    public static final int LISTENER_GROUPS              = 0x00000009;
    public static final int LISTENER_GROUP               = 0x0000000a;
    public static final int LISTENER_CONFIG              = 0x0000000b;
    public static final int LISTENER_HANDOFF             = 0x0000000c;
    public static final int LISTENER_LINKED_ACCOUNTS     = 0x0000000d;
    public static final int LISTENER_APPLICATIONS        = 0x0000000e;
    public static final int LISTENER_TRIGGERS            = 0x0000000f;
    public static final int LISTENER_PLACE_SEARCH        = 0x00000010;
    public static final int LISTENER_PAIRING             = 0x00000011;
    public static final int LISTENER_FAVORITES           = 0x00000012;
    public static final int LISTENER_DIRECTIONS          = 0x00000013;
    public static final int LISTENER_CONFIRMATION_CODE   = 0x00000014;
    public static final int LISTENER_CARDS               = 0x00000015;
    public static final int LISTENER_CARD                = 0x00000016;
    public static final int LISTENER_CARD_ACTIVITY       = 0x00000017;
    public static final int LISTENER_CARD_MEMBER         = 0x00000018;
    public static final int LISTENER_CARD_INVITE         = 0x00000019;
    public static final int LISTENER_POIS                = 0x0000001a;
    public static final int LISTENER_INVITE_VIEWERS      = 0x0000001b;
    public static final int LISTENER_CONSENT             = 0x0000001c;
    public static final int LISTENER_CUSTOMER_PICKUPS    = 0x0000001e;
    public static final int LISTENER_CHAT                = 0x0000001f;
    /**
     * LISTENER_ROUTE_PLANNER, at 0x20 (32), is the highest listener kind and sits far below
     * LISTENER_ID_MIN.
     */
    public static final int LISTENER_ROUTE_PLANNER       = 0x00000020;

    // PLATFORM enums.
    public static final int PLATFORM_ACCOUNT_CREATED          = 0x00000001;
    /**
     * Most platform codes are single bits between 0x1 and 0x08000000, so one int can report
     * several at once, and each is read with (events & PLATFORM_X) != 0.
     */
    public static final int PLATFORM_ACCOUNT_CREATE_FAILED    = 0x00000002;
    public static final int PLATFORM_LOGIN_SUCCEEDED          = 0x00000004;
    public static final int PLATFORM_LOGIN_FAILED             = 0x00000008;
    public static final int PLATFORM_SESSION_FAILED           = 0x00000010;
    public static final int PLATFORM_SYNCED_WITH_SERVER       = 0x00000020;
    public static final int PLATFORM_STARTED                  = 0x00000040;
    public static final int PLATFORM_STOPPED                  = 0x00000080;
    /**
     * PLATFORM_LOCATION (0x100) and the two append codes 0x200 and 0x400 are separate bits, so a
     * value of 0x300 means a new location and appended locations together.
     */
    public static final int PLATFORM_LOCATION                 = 0x00000100;
    public static final int PLATFORM_LOCATIONS_APPENDED       = 0x00000200;
    public static final int PLATFORM_DATA_APPENDED            = 0x00000400;
    public static final int PLATFORM_USER_ADDED               = 0x00000800;
    public static final int PLATFORM_USER_REMOVED             = 0x00001000;
    public static final int PLATFORM_USER_CHANGED             = 0x00002000;
    /**
     * The four user-list bits 0x800 to 0x4000 sit just below the ticket-list bits that start at
     * 0x8000, so the user-list and ticket-list masks share no bit.
     */
    public static final int PLATFORM_USER_LIST_REORDERED      = 0x00004000;
    /**
     * This is a combined mask: 0x4000 | 0x2000 | 0x1000 | 0x800 = 0x7800. It covers reordered,
     * changed, removed and added users.
     */
    public static final int PLATFORM_USER_LIST_CHANGED        = (PLATFORM_USER_ADDED | PLATFORM_USER_REMOVED | PLATFORM_USER_CHANGED | PLATFORM_USER_LIST_REORDERED );
    public static final int PLATFORM_TICKET_ADDED             = 0x00008000;
    public static final int PLATFORM_TICKET_REMOVED           = 0x00010000;
    public static final int PLATFORM_TICKET_CHANGED           = 0x00020000;
    public static final int PLATFORM_TICKET_LIST_REORDERED    = 0x00040000;
    public static final int PLATFORM_TICKET_ARRIVED           = 0x00080000;
    public static final int PLATFORM_INVITE_TICKET            = 0x00100000;
    public static final int PLATFORM_INVITE_REQUEST           = 0x00200000;
    /**
     * PLATFORM_FIRST_LAUNCH takes 0x400000, above the invite codes 0x100000 and 0x200000 and
     * outside both list masks.
     */
    public static final int PLATFORM_FIRST_LAUNCH             = 0x00400000;
    /**
     * Combined mask 0x8000 | 0x10000 | 0x20000 | 0x40000 | 0x80000 = 0xF8000, covering added,
     * removed, changed, reordered and arrived tickets; a value of PLATFORM_TICKET_ARRIVED alone
     * (0x80000) gives a nonzero AND with it.
     */
    public static final int PLATFORM_TICKET_LIST_CHANGED      = (PLATFORM_TICKET_ADDED | PLATFORM_TICKET_REMOVED | PLATFORM_TICKET_CHANGED | PLATFORM_TICKET_LIST_REORDERED | PLATFORM_TICKET_ARRIVED );
    public static final int PLATFORM_CARD_INVITE              = 0x02000000;
    public static final int PLATFORM_CARD_REQUEST             = 0x04000000;
    public static final int PLATFORM_STATE_CHANGED            = 0x01000000;
    public static final int PLATFORM_TICKET_SYNC_COMPLETED    = 0x08000000;
    public static final int PLATFORM_RATE_LIMITED             = 0x08000000;

    // TICKET enums.
    public static final int TICKET_CREATED                = 0x00000001;
    /**
     * Ticket bits are not declared in numeric order: TICKET_ROUTE_CHANGED (0x200) comes before
     * TICKET_ETA_CHANGED (0x100), and the invite bits 0x1000 to 0x10000 come after 0x04000000, so
     * check the values already taken, not the order of the lines, before adding a new bit.
     */
    public static final int TICKET_EXPIRED                = 0x00000002;
    public static final int TICKET_FIRST_VIEWED           = 0x00000004;
    public static final int TICKET_VISIBILITY_CHANGED     = 0x00000008;
    public static final int TICKET_DURATION_CHANGED       = 0x00000010;
    public static final int TICKET_MESSAGE_CHANGED        = 0x00000020;
    public static final int TICKET_DESTINATION_CHANGED    = 0x00000040;
    public static final int TICKET_TRACK_CHANGED          = 0x00000080;
    public static final int TICKET_ROUTE_CHANGED          = 0x00000200;
    public static final int TICKET_ETA_CHANGED            = 0x00000100;
    public static final int TICKET_TRAVEL_MODE_CHANGED    = 0x00000400;
    public static final int TICKET_ARRIVED                = 0x00200000;
    public static final int TICKET_DATA_APPENDED          = 0x00400000;
    public static final int TICKET_DATA_CLEARED           = 0x00800000;
    /**
     * The request bits 0x20000, 0x40000 and 0x80000 sit between the invite bits and TICKET_FAILED
     * (0x100000), and none of them is part of TICKET_CHANGED.
     */
    public static final int TICKET_REQUEST_CREATED        = 0x00020000;
    public static final int TICKET_REQUEST_SENT           = 0x00040000;
    public static final int TICKET_REQUEST_FAILED         = 0x00080000;
    /**
     * TICKET_TRANSFERRED (0x1000000) and TICKET_NOT_TRANSFERRED (0x2000000) are separate bits, and
     * only the first is included in TICKET_CHANGED.
     */
    public static final int TICKET_TRANSFERRED            = 0x01000000;
    public static final int TICKET_NOT_TRANSFERRED        = 0x02000000;
    public static final int TICKET_COMPLETED              = 0x04000000;
    public static final int TICKET_INVALID_CODE           = 0x00000800;
    public static final int TICKET_INVITE_SENT            = 0x00002000;
    public static final int TICKET_INVITE_CREATED         = 0x00001000;
    public static final int TICKET_INVITE_UPDATED         = 0x00004000;
    public static final int TICKET_INVITE_REMOVED         = 0x00008000;
    public static final int TICKET_INVITE_FAILED          = 0x00010000;
    /**
     * Combined mask 0x2000 | 0x1000 | 0x4000 | 0x8000 | 0x10000 = 0x1F000, the five invite events;
     * it is folded whole into TICKET_CHANGED below.
     */
    public static final int TICKET_INVITE_CHANGED         =(TICKET_INVITE_SENT | TICKET_INVITE_CREATED |  TICKET_INVITE_UPDATED | TICKET_INVITE_REMOVED | TICKET_INVITE_FAILED);
    public static final int TICKET_FAILED                 = 0x00100000;

    /**
     * Mask of 14 terms equal to 0x531F7FA; TICKET_CREATED (0x1), TICKET_FIRST_VIEWED (0x4),
     * TICKET_INVALID_CODE (0x800), the request bits, TICKET_DATA_APPENDED, TICKET_DATA_CLEARED and
     * TICKET_NOT_TRANSFERRED lie outside it, so an AND with it is zero when only those events are
     * set.
     */
    public static final int TICKET_CHANGED = (TICKET_EXPIRED | TICKET_VISIBILITY_CHANGED | TICKET_DURATION_CHANGED| TICKET_MESSAGE_CHANGED | TICKET_DESTINATION_CHANGED | TICKET_TRACK_CHANGED |
            TICKET_ETA_CHANGED | TICKET_ROUTE_CHANGED | TICKET_TRAVEL_MODE_CHANGED | TICKET_INVITE_CHANGED | TICKET_FAILED |
            TICKET_TRANSFERRED| TICKET_ARRIVED | TICKET_COMPLETED);


    // USER enums.
    public static final int USER_NICKNAME_CHANGED    = 0x00000001;
    /**
     * User event codes double from 0x1 to 0x40, seven single bits in all.
     */
    public static final int USER_ACTIVE_TICKET_CHANGED = 0x00000002;
    public static final int USER_TICKET_ADDED         = 0x00000004;
    public static final int USER_TICKET_REMOVED       = 0x00000008;
    public static final int USER_AVATAR_UPLOADED      = 0x00000010;
    public static final int USER_AVATAR_NOT_UPLOADED  = 0x00000020;
    /**
     * USER_AVATAR_NOT_UPLOADED (0x20) and USER_ACTIVE_TICKET_RESIGNING (0x40) lie outside the
     * USER_CHANGED mask declared next, which equals 0x1F.
     */
    public static final int USER_ACTIVE_TICKET_RESIGNING = 0x00000040;

    // Special flag that represents at least one user has changed.
    public static final int USER_CHANGED                =(USER_NICKNAME_CHANGED | USER_ACTIVE_TICKET_CHANGED | USER_TICKET_ADDED | USER_TICKET_REMOVED | USER_AVATAR_UPLOADED);

    // INVITE enums.
    public static final int INVITE_DECODED            = 0x00000001;
    /**
     * Decoded (0x1) and invalid code (0x2) are distinct bits, so each can be tested on its own.
     */
    public static final int INVITE_INVALID_CODE       = 0x00000002;

    // TRIGGER enums
    public static final int TRIGGERS_TRIGGER_ADDED = 0x00000001;
    /**
     * Trigger codes double from 0x1 to 0x100, nine bits in all; the remote sync, create and delete
     * outcomes each take a success bit followed by a failure bit one position higher.
     */
    public static final int TRIGGERS_TRIGGER_REMOVED = 0x00000002;
    public static final int TRIGGERS_TRIGGER_ACTIVATED = 0x00000004;
    public static final int TRIGGERS_REMOTE_TRIGGERS_SYNCED = 0x00000008;
    public static final int TRIGGERS_REMOTE_TRIGGERS_SYNC_FAILED = 0x00000010;
    public static final int TRIGGERS_REMOTE_TRIGGER_CREATED = 0x00000020;
    public static final int TRIGGERS_REMOTE_TRIGGER_CREATE_FAILED = 0x00000040;
    public static final int TRIGGERS_REMOTE_TRIGGER_DELETED = 0x00000080;
    public static final int TRIGGERS_REMOTE_TRIGGER_DELETE_FAILED = 0x00000100;

    // INVITE_VIEWERS enums.
    public static final int INVITE_VIEWERS_ADDED      = 0x00000001;
    public static final int INVITE_VIEWERS_REMOVED    = 0x00000002;
    /**
     * INVITE_VIEWERS_CLEARED is a bit of its own (0x4), not the OR of added and removed, which
     * would be 0x3.
     */
    public static final int INVITE_VIEWERS_CLEARED    = 0x00000004;

    // NETWORK enums.
    public static final int NETWORK_START_FAILING         = 0x00000001;
    public static final int NETWORK_RECOVERED             = 0x00000002;
    /**
     * The request stages 0x10, 0x20 and 0x40 are separate bits, so, for example,
     * NETWORK_WILL_SEND_REQUEST | NETWORK_IS_PREPARING_REQUEST is 0x30, and each stage still tests
     * on its own.
     */
    public static final int NETWORK_WILL_SEND_REQUEST     = 0x00000010;
    public static final int NETWORK_IS_PREPARING_REQUEST  = 0x00000020;
    public static final int NETWORK_IS_SENDING_REQUEST    = 0x00000040;
    public static final int NETWORK_POST_RATE_CALCULATED  = 0x00000080;
    public static final int NETWORK_RESPONSE_RECEIVED     = 0x00000100;
    public static final int NETWORK_CLOCKS_SYNCED         = 0x00000200;
    /**
     * 0x400 is the same value as 0x00000400, the next bit after NETWORK_CLOCKS_SYNCED (0x200).
     */
    public static final int NETWORK_PUSH_AVAILABILITY_CHANGED = 0x400;

    // BATTERY enums.
    public static final int BATTERY_STATE_CHANGED         = 0x00000001;

    // IMAGE enums.
    public static final int IMAGE_CHANGED           = 0x00000001;

    // LOCATION enums.
    public static final int LOCATION_STATE_CHANGED         = 0x00000001;
    public static final int LOCATION_ACCURACY_AUTH_CHANGED = 0x00000002;
    /**
     * Region codes use 0x10 and 0x20, and the profile and provider codes use 0x100 and 0x200, so
     * (events & 0x30) picks out region changes and (events & 0x300) picks out the other pair.
     */
    public static final int LOCATION_REGION_ENTERED        = 0x00000010;
    public static final int LOCATION_REGION_LEFT           = 0x00000020;
    public static final int LOCATION_PROFILE_CHANGED       = 0x00000100;
    public static final int LOCATION_PROVIDER_STOPPED      = 0x00000200;

    // GROUPS enums.
    public static final int GROUPS_INVITE                 = 0x00000001;
    public static final int GROUPS_DECODED                = 0x00000002;
    public static final int GROUPS_GROUP_ADDED            = 0x00000004;
    public static final int GROUPS_GROUP_REMOVED          = 0x00000008;
    public static final int GROUPS_SYNCED_WITH_SERVER     = 0x00000020;
    /**
     * Each premium operation has a success bit and a failure bit next to each other, but for sync,
     * route save, reserve, create and route delete the failure is declared first and holds the
     * higher bit, e.g. GROUPS_PREMIUM_SYNC_FAILED is 0x800 and GROUPS_PREMIUM_SYNCED is 0x400.
     */
    public static final int GROUPS_PREMIUM_SYNC_FAILED    = 0x00000800;
    public static final int GROUPS_PREMIUM_SYNCED         = 0x00000400;
    public static final int GROUPS_PREMIUM_ROUTE_SAVE_FAILED = 0x00002000;
    public static final int GROUPS_PREMIUM_ROUTE_SAVED    = 0x00001000;
    public static final int GROUPS_PREMIUM_RESERVE_FAILED = 0x00008000;
    public static final int GROUPS_PREMIUM_RESERVED       = 0x00004000;
    public static final int GROUPS_PREMIUM_CREATE_FAILED  = 0x00000080;
    public static final int GROUPS_PREMIUM_CREATED        = 0x00000040;
    public static final int GROUPS_PREMIUM_BRANDING_UPDATED = 0x00000100;
    public static final int GROUPS_PREMIUM_BRANDING_UPDATE_FAILED = 0x00000200;
    public static final int GROUPS_PREMIUM_IMAGE_SAVED       = 0x00010000;
    public static final int GROUPS_PREMIUM_IMAGE_SAVE_FAILED = 0x00020000;
    public static final int GROUPS_PREMIUM_ROUTE_DELETE_FAILED = 0x00080000;
    public static final int GROUPS_PREMIUM_ROUTE_DELETED       = 0x00040000;
    public static final int GROUPS_PREMIUM_PASSWORD_UPDATED       = 0x00100000;
    public static final int GROUPS_PREMIUM_PASSWORD_UPDATE_FAILED       = 0x00200000;

    // GROUP enums.
    public static final int GROUP_INVALID_CODE            = 0x00000001;
    public static final int GROUP_INVITE_CREATED          = 0x00000002;
    public static final int GROUP_INVITE_SENT             = 0x00000004;
    public static final int GROUP_INVITE_FAILED           = 0x00000008;
    /**
     * Member added, removed and order changed are 0x10, 0x20 and 0x40, so a mask of 0x70 matches
     * any change to membership or order.
     */
    public static final int GROUP_MEMBER_ADDED            = 0x00000010;
    public static final int GROUP_MEMBER_REMOVED          = 0x00000020;
    public static final int GROUP_ORDER_CHANGED           = 0x00000040;
    public static final int GROUP_FIRST_VIEWED            = 0x00000100;
    public static final int GROUP_MEMBER_TICKET_CHANGED   = 0x00000200;
    public static final int GROUP_MEMBER_TICKET_RESIGNING = 0x00000400;
    /**
     * The group lifecycle codes run from 0x40000 (GROUP_FAILED) to 0x200000 (GROUP_CREATE_FAILED),
     * well above the member and invite bits.
     */
    public static final int GROUP_FAILED                  = 0x00040000;
    public static final int GROUP_NAME_CHANGED            = 0x00080000;
    public static final int GROUP_CREATED                 = 0x00100000;
    public static final int GROUP_CREATE_FAILED           = 0x00200000;

    // CONFIG enums.
    public static final int CONFIG_XOA_CHANGED                  = 0x00000001;
    public static final int CONFIG_LOCATION_SHARING_CHANGED     = 0x00000002;
    public static final int CONFIG_TICKET_SENT_CHANGED          = 0x00000004;
    public static final int CONFIG_ACCOUNTS_LINKED_CHANGED      = 0x00000008;
    /**
     * Combined mask 0x1 | 0x2 | 0x4 | 0x8 = 0xF, covering every CONFIG_* bit declared here.
     */
    public static final int CONFIG_CHANGED                      = (CONFIG_XOA_CHANGED | CONFIG_LOCATION_SHARING_CHANGED | CONFIG_TICKET_SENT_CHANGED | CONFIG_ACCOUNTS_LINKED_CHANGED);

    // CONSENT enums
    public static final int CONSENT_REQUIRED          = 0x00000001;
    public static final int CONSENT_SUCCEEDED         = 0x00000002;
    public static final int CONSENT_FAILED            = 0x00000004;
    public static final int CONSENT_REVOKE_SUCCEEDED  = 0x00000008;
    public static final int CONSENT_REVOKE_FAILED     = 0x00000010;
    /**
     * The manager sync pair uses 0x20 and 0x40, above the five per-request consent bits 0x1
     * through 0x10.
     */
    public static final int CONSENT_MANAGER_SYNCED      = 0x00000020;
    public static final int CONSENT_MANAGER_SYNC_FAILED = 0x00000040;

    // FAVORITES enums.
    public static final int FAVORITES_CHANGED           = 0x00000001;

    // HANDOFF enums.
    public static final int HANDOFF_PROVIDER_CONNECTED    = 0x00000001;
    /**
     * Provider connected, available and disconnected are the separate bits 0x1, 0x2 and 0x4, so
     * one value can hold more than one of them.
     */
    public static final int HANDOFF_PROVIDER_AVAILABLE    = 0x00000002;
    public static final int HANDOFF_PROVIDER_DISCONNECTED = 0x00000004;

    // DIRECTIONS enums.
    public static final int DIRECTIONS_SUCCEEDED          = 0x00000001;
    public static final int DIRECTIONS_FAILED             = 0x00000002;
    public static final int DIRECTIONS_CHANGED            = 0x00000003;
    public static final int DIRECTIONS_NOT_FOUND          = 0x00000004;
    public static final int ROUTE_UPDATED                 = 0x00000001;

    // ACCOUNT_LINKING enums.
    public static final int ACCOUNT_LINK_SUCCEEDED        = 0x00000001;
    /**
     * Link, unlink, refresh and list refresh each take a success bit followed by a failure bit one
     * position higher, from 0x1 up to 0x80.
     */
    public static final int ACCOUNT_LINK_FAILED           = 0x00000002;
    public static final int ACCOUNT_UNLINK_SUCCEEDED      = 0x00000004;
    public static final int ACCOUNT_UNLINK_FAILED         = 0x00000008;
    public static final int ACCOUNT_REFRESH_SUCCEEDED     = 0x00000010;
    public static final int ACCOUNT_REFRESH_FAILED        = 0x00000020;
    public static final int ACCOUNT_LIST_REFRESH_SUCCEEDED= 0x00000040;
    public static final int ACCOUNT_LIST_REFRESH_FAILED   = 0x00000080;

    // APPLICATIONS enums.
    public static final int APPLICATIONS_APP_ADDED        = 0x00000001;
    public static final int APPLICATIONS_APP_REMOVED      = 0x00000002;
    public static final int APPLICATIONS_APP_CHANGED      = 0x00000004;
    public static final int APPLICATIONS_APP_LAUNCHED     = 0x00000008;

    // PAIRING enums.
    public static final int PAIRING_CODE_CLAIMED          = 0x00000001;
    /**
     * Claiming a code and getting a code each report a success and a failure bit: 0x1 and 0x2 for
     * claiming, 0x4 and 0x8 for getting.
     */
    public static final int PAIRING_CODE_FAILED           = 0x00000002;
    public static final int PAIRING_GET_CODE_SUCCEEDED    = 0x00000004;
    public static final int PAIRING_GET_CODE_FAILED       = 0x00000008;

    // PLACE SEARCH enums.
    public static final int PLACE_SEARCH_COMPLETED        = 0x00000001;
    public static final int PLACE_SEARCH_FAILED           = 0x00000002;

    // CONFIRMATION CODE enums.
    public static final int CONFIRMATION_CODE_SENT        = 0x00000001;
    public static final int CONFIRMATION_CODE_FAILED      = 0x00000002;

    // CARDS enums.
    public static final int CARD_MANAGER_CARD_ADDED       = 0x00000002;
    /**
     * Card manager codes start at 0x2, since 0x1 is not assigned in this family, and run through
     * 0x20.
     */
    public static final int CARD_MANAGER_CARD_REMOVED     = 0x00000004;
    public static final int CARD_MANAGER_SYNCED           = 0x00000008;
    public static final int CARD_MANAGER_SYNC_FAILED      = 0x00000010;
    public static final int CARD_MANAGER_CARD_TYPES_UPDATED = 0x00000020;

    // CARD enums.
    public static final int CARD_STATE_CHANGED            = 0x00000001;
    /**
     * CARD_NAME_UPDATED is 0x8; the values 0x2 and 0x4 are not assigned in the CARD family.
     */
    public static final int CARD_NAME_UPDATED             = 0x00000008;

    // CARD_ACTIVITY enums
    public static final int CARD_ACTIVITY_CHANGED = 0x00000001;
    public static final int CARD_ACTIVITY_SYNCED  = 0x00000002;
    public static final int CARD_EVENT_CREATED    = 0x00000004;
    public static final int CARD_EVENT_CREATE_FAILED = 0x00000008;

    // CARD_INVITE enums.
    public static final int CARD_INVITE_CREATED = 0x00000001;
    public static final int CARD_INVITE_SENT    = 0x00000002;
    public static final int CARD_INVITE_FAILED  = 0x00000004;
    /**
     * Added and removed invites use 0x80 and 0x100, well above the send outcomes 0x1 to 0x4.
     */
    public static final int CARD_INVITE_ADDED   = 0x00000080;
    public static final int CARD_INVITE_REMOVED = 0x00000100;

    // CARD_MEMBER enums.
    public static final int CARD_MEMBER_STARTED_SHARING      = 0x00000001;
    public static final int CARD_MEMBER_STOPPED_SHARING      = 0x00000002;
    public static final int CARD_MEMBER_TICKET_DECODED       = 0x00000004;
    public static final int CARD_MEMBER_ADDED                = 0x00000020;
    public static final int CARD_MEMBER_STARTED_REQUESTING   = 0x00000010;
    public static final int CARD_MEMBER_REQUEST_DECODED      = 0x00000040;
    public static final int CARD_MEMBER_STOPPED_REQUESTING   = 0x00000020;
    public static final int CARD_MEMBER_REMOVED              = 0x00000040;
    public static final int CARD_MEMBER_REQUEST_DECLINED     = 0x00000080;
    public static final int CARD_MEMBER_STATE_CHANGED        = 0x00000100;
    public static final int CARD_MEMBER_DELETE_FAILED        = 0x00002000;


    // CARD_OBJECT enums.
    public static final int CARD_OBJECT_ADDED                = 0x00000200;
    /**
     * The CARD_OBJECT codes 0x200 to 0x1000 and CARD_REQUEST_FAILED (0x4000) collide with no
     * CARD_MEMBER value, whose bits stop at 0x100 apart from CARD_MEMBER_DELETE_FAILED at 0x2000.
     */
    public static final int CARD_OBJECT_REMOVED              = 0x00000400;
    public static final int CARD_OBJECT_UPDATED              = 0x00000800;
    public static final int CARD_OBJECT_REMOVAL_FAILED       = 0x00001000;

    // CARD errors
    public static final int CARD_REQUEST_FAILED              = 0x00004000;

    // POI enums.
    public static final int POI_LIST_SYNCED                  = 0x00000001;
    /**
     * A full list sync (0x1) is its own bit, apart from the per-item added, updated and removed
     * codes 0x2 to 0x8.
     */
    public static final int POI_ADDED                        = 0x00000002;
    public static final int POI_UPDATED                      = 0x00000004;
    public static final int POI_REMOVED                      = 0x00000008;

    // CUSTOMER PICKUPS enums
    public static final int CUSTOMER_PICKUPS_SET_ETA_SUCCEEDED       = 0x00000001;
    /**
     * The ETA, arrived, arrival-data, hold and feedback calls each take a success bit followed by
     * a failure bit; the pickup-updated, first-sync and chat-message codes 0x40 to 0x100 sit
     * between the arrival-data pair and the hold pair.
     */
    public static final int CUSTOMER_PICKUPS_SET_ETA_FAILED          = 0x00000002;
    public static final int CUSTOMER_PICKUPS_SET_ARRIVED_SUCCEEDED   = 0x00000004;
    public static final int CUSTOMER_PICKUPS_SET_ARRIVED_FAILED      = 0x00000008;
    public static final int CUSTOMER_PICKUPS_ARRIVAL_DATA_SUCCEEDED  = 0x00000010;
    public static final int CUSTOMER_PICKUPS_ARRIVAL_DATA_FAILED     = 0x00000020;
    public static final int CUSTOMER_PICKUPS_PICKUP_UPDATED          = 0x00000040;
    public static final int CUSTOMER_PICKUPS_PICKUP_FIRST_SYNC       = 0x00000080;
    public static final int CUSTOMER_PICKUPS_PICKUP_CHAT_MESSAGES_CHANGED = 0x00000100;
    public static final int CUSTOMER_PICKUPS_SET_HOLD_SUCCEEDED      = 0x00000200;
    public static final int CUSTOMER_PICKUPS_SET_HOLD_FAILED         = 0x00000400;
    public static final int CUSTOMER_PICKUPS_SET_FEEDBACK_SUCCEEDED  = 0x00000800;
    public static final int CUSTOMER_PICKUPS_SET_FEEDBACK_FAILED     = 0x00001000;

    // CHAT enums
    public static final int CHAT_MESSAGE_SENT                = 0x00000001;
    public static final int CHAT_MESSAGE_SEND_FAILED         = 0x00000002;
    public static final int CHAT_MESSAGES_SYNCED             = 0x00000004;
    public static final int CHAT_MESSAGES_SYNC_FAILED        = 0x00000008;
    public static final int CHAT_MESSAGE_RECEIVED            = 0x00000010;
    /**
     * Fetching predefined messages has its own success and failure pair, 0x20 and 0x40, just above
     * the received bit 0x10.
     */
    public static final int CHAT_FETCH_PREDEFINED_MESSAGES   = 0x00000020;
    public static final int CHAT_FETCH_PREDEFINED_MESSAGES_FAILED = 0x00000040;
}
