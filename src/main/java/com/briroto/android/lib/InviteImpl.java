/*
 * Holds one invitation (its channel type, address, delivery state and view statistics) and
 * converts it to and from GPrimitive maps with short keys. Static helpers turn type names into
 * numbers, guess a type from a raw address, validate group names, and build instances through
 * create, which returns null for unusable input. The state-changing methods form a small state
 * machine. Reference, create-only flag and request ticket can only be set in state 0.
 * initiateClientSideSend moves state 3 to 2, and completeClientSideSend ends a client send as 4 or
 * 8 and reports it through the attached Briroto object's ticket protocol. Server results are
 * folded in by merge, which updates counters and, when viewer tracking is on, the lazily allocated
 * viewer lists.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class InviteImpl implements GInvitePrivate
{
    /**
     * Creates each requested viewer list only if it does not exist yet, so calling it again never
     * discards users already merged into a list; setBriroto calls it with both flags when viewer
     * tracking is enabled.
     */
    @Override
    public void allocateViewers(boolean allocateViewerUsers, boolean allocateViewingUsers)
    {
        // Allocate additional data
        if (allocateViewerUsers)
        {
            if (m_viewerUsers == null)
            {
                m_viewerUsers = new InviteViewersImpl();
            }
        }
        if (allocateViewingUsers)
        {
            if (m_viewingUsers == null)
            {
                m_viewingUsers = new InviteViewersImpl();
            }
        }
    }

    /**
     * Fills the brand only while none is set, so the first non-empty brand applied wins and later
     * calls are ignored, whereas setBrand always overwrites; the value still passes through
     * setBrand, so "Blue" is stored as "blue".
     */
    @Override
    public void applyBrand(String brand)
    {
        if (Helpers.isEmpty(m_brand))
        {
            setBrand(brand);
        }
    }

    /**
     * Succeeds only for an invite that has a code and is in state 3 or 2; success maps to 4
     * ("sent" in stateFromString) and failure to 8 ("failed"). Because state 3 is accepted
     * directly, a send can be completed without initiateClientSideSend having run first. In every
     * other case it returns false and leaves the state untouched.
     */
    @Override
    public boolean completeClientSideSend(boolean success)
    {
        // Only states 3 and 2 (client side sending) can be completed
        if (((3 != m_state) && (2 != m_state)) ||
            Helpers.isEmpty(m_code))
        {
            return false;
        }

        m_state = (success ? 4 : 8);

        // The field is read once into a local so the null check and the call below use the same
        // reference.
        GBrirotoPrivate briroto = m_briroto;
        // The server update is skipped while the invite is not attached to a Briroto object, but
        // the state change above still sticks.
        if (briroto != null)
            briroto.getTicketProtocol().updateInvite(Helpers.wrapThis(this));

        return true;
    }

    /**
     * Overwrites every field it reads, using the same short keys encode writes; brand, reference,
     * ticket id, message, last view time, counters and viewer lists are not part of the map and
     * keep their current values.
     */
    @Override
    public void decode(GPrimitive src)
    {
        m_type = (int) src.getLong(Helpers.staticString("type"));

        m_subtype = src.getString(Helpers.staticString("subtype"));

        m_name = src.getString(Helpers.staticString("name"));

        m_address = src.getString(Helpers.staticString("addr"));

        m_visible = src.getBool(Helpers.staticString("vis"));

        String code = src.getString(Helpers.staticString("code"));
        // The code from the map is cleaned by TicketCode.cleanupInviteCode before storing, whereas
        // setCode stores its argument unchanged.
        m_code = TicketCode.cleanupInviteCode(code);

        m_url = src.getString(Helpers.staticString("url"));

        m_state = (int) src.getLong(Helpers.staticString("st"));

        m_createdTime = src.getLong(Helpers.staticString("cts"));

        m_text = src.getString(Helpers.staticString("text"));
    }

    /**
     * Type, state, creation time and visibility are always written, even when zero or false, while
     * string fields are written only when non-empty, so an invite with no name produces a map with
     * no "name" key at all.
     */
    @Override
    public void encode(GPrimitive dst, int flags)
    {
        dst.put(Helpers.staticString("type"), m_type);
        dst.put(Helpers.staticString("st"), m_state);
        dst.put(Helpers.staticString("cts"), m_createdTime);
        dst.put(Helpers.staticString("vis"), m_visible);

        if (!Helpers.isEmpty(m_subtype))
            dst.put(Helpers.staticString("subtype"), m_subtype);

        if (!Helpers.isEmpty(m_name))
            dst.put(Helpers.staticString("name"), m_name);

        if (!Helpers.isEmpty(m_address))
            dst.put(Helpers.staticString("addr"), m_address);

        if (!Helpers.isEmpty(m_code))
            dst.put(Helpers.staticString("code"), m_code);

        if (!Helpers.isEmpty(m_url))
            dst.put(Helpers.staticString("url"), m_url);

        if (!Helpers.isEmpty(m_text))
            dst.put(Helpers.staticString("text"), m_text);
    }

    /**
     * Only state 3 can start a client-side send; it moves to 2, which completeClientSideSend later
     * accepts, and any other state returns false without changes.
     */
    @Override
    public boolean initiateClientSideSend()
    {
        if (3 != m_state)
            return false;

        m_state = 2;
        return true;
    }

    @Override
    public boolean isEqual(GCommon obj)
    {
        InviteImpl invite = (InviteImpl)obj;
        
        if (invite == null)
        {
            return false;
        }

        if (m_type != invite.m_type)
        {
            return false;
        }

        if (!Helpers.safeEqualsIgnoreCase(m_subtype, invite.m_subtype))
        {
            return false;
        }

        if (!Helpers.safeEqualsIgnoreCase(m_address, invite.m_address))
        {
            return false;
        }

        return true;
    }

    /**
     * Copies state, last view time and both counters from src unconditionally, overwriting local
     * values. Viewer lists are merged only when viewer tracking is enabled and both this invite
     * and src hold the list, with the final argument false for the viewer list and true for the
     * currently-viewing list. briroto must not be null.
     */
    @Override
    public void merge(GBrirotoPrivate briroto, GInvitePrivate src)
    {
        // Copy the state and the view counters
        m_state = src.getState();
        m_lastViewTime = src.getLastViewTime();
        m_viewers = src.getViewers();
        m_viewing = src.getViewing();

        // Process the viewer user lists, if tracking is enabled
        if (briroto.isInviteViewersTrackingEnabled())
        {
            // Process invite viewers
            if (m_viewerUsers != null && src.getViewerUsers() != null)
            {
                m_viewerUsers.merge(briroto, src.getViewerUsers(), false);
            }

            // Process users currently viewing
            if (m_viewingUsers != null && src.getViewingUsers() != null)
            {
                m_viewingUsers.merge(briroto, src.getViewingUsers(), true);
            }
        }
    }

    /**
     * Empty or null brands are stored as given; anything else is lowercased, so brands compare
     * consistently.
     */
    @Override
    public void setBrand(String brand)
    {
        // Set brand, if any
        if (Helpers.isEmpty(brand))
        {
            m_brand = brand;
        }
        else
        {
            m_brand = brand.toLowerCase();
        }
    }

    /**
     * Ignored once the state has left 0, so the flag is fixed after the invite starts moving.
     */
    @Override
    public void setCreateOnly(boolean createOnly)
    {
        // Bail if the invite is no longer in its initial state
        if (0 != m_state)
        {
            return;
        }

        // Set state
        m_createOnly = createOnly;
    }

    /**
     * Reassigning the same object returns early, so viewer lists are allocated only when the
     * attachment changes. Passing null detaches the invite but keeps existing lists;
     * completeClientSideSend then skips its server update.
     */
    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        // Bail if the Briroto object isn't changing
        if (briroto == m_briroto)
        {
            return;
        }

        // Set new Briroto object
        m_briroto = briroto;

        // Make sure all user trackers are setup
        if (briroto != null && briroto.isInviteViewersTrackingEnabled())
        {
            allocateViewers(true, true);
        }
    }

    /**
     * Like the create-only flag, the reference can only change while the state is 0.
     */
    @Override
    public void setReference(String reference)
    {
        // Bail if the invite is no longer in its initial state
        if (0 != m_state)
        {
            return;
        }

        // Set reference
        m_reference = reference;
    }

    /**
     * Any earlier ticket stays in place when the call is ignored.
     */
    @Override
    public void setRequestTicket(GTicket ticket)
    {
        // Ignore if no longer in initial state or we already have an invite code
        if ((m_state != 0) || !Helpers.isEmpty(m_code))
        {
            return;
        }

        m_requestTicket = ticket;
    }

    /**
     * Builds a fresh invite from type, subtype, name and address only, so the copy starts in state
     * 0 with no code, URL, brand, visibility, counters or viewer lists. It goes through the
     * four-argument constructor, so a share invite with an empty address and a name again has the
     * name moved into the address.
     */
    @Override
    public GInvite clone()
    {
        return new InviteImpl(m_type, m_subtype, m_name, m_address);
    }


    /**
     * Numeric and boolean fields start at zero or false; all string and object fields stay null
     * until decode or the setters fill them.
     */
    public InviteImpl()
    {
        m_type = 0;
        m_visible = false;
        m_createOnly = false;
        m_state = 0;
        m_createdTime = 0L;
        m_lastViewTime = 0L;
        m_viewers = 0;
        m_viewing = 0;
    }

    /**
     * Stores the arguments without validation or lowercasing, which create performs beforehand;
     * state, times and counters start at zero and visibility off.
     */
    public InviteImpl(int type, String subtype, String name, String address)
    {
        // Copy info and use default values for rest
        m_type = type;
        m_subtype = subtype;
        m_visible = false;
        m_createOnly = false;

        // Share invites given only a name use it as the address
        if ((8 == type) && Helpers.isEmpty(address) && !Helpers.isEmpty(name))
        {
            // The name is cleared rather than kept, so a share invite built from name "Notes" and
            // a null address ends with name null and address "Notes".
            m_name = null;
            m_address = name;
        }
        else
        {
            m_name = name;
            m_address = address;
        }

        m_state = 0;
        m_createdTime = 0L;
        m_lastViewTime = 0L;
        m_viewers = 0;
        m_viewing = 0;
    }

    /**
     * Calls create with a null subtype, so type 11 (app), which needs a subtype, always yields
     * null here.
     */
    public static GInvite createInvite(int type, String name, String address)
    {
        return create(type, null, name, address);
    }

    public static int guessTypeFromAddress(String address)
    {
        if (Helpers.isEmpty(address))
        {
            return 0;
        }

        // The empty check is repeated after trimming, so an all-whitespace address also gives 0
        // and the first character tested below is never a space.
        address = address.trim();
        if (Helpers.isEmpty(address))
        {
            return 0;
        }
        int type = 0;
        char[] addressCharArray = address.toCharArray();
        int length = address.length();
        // A '!' or '#' followed by at least one more character gives group type 7; a lone "#"
        // stays 0 because of the length check.
        if (isGroupPrefix(addressCharArray[0]))
        {
            // Needs to be at least two characters
            if (length >= 2)
            {
                type = 7;
            }
        }
        else
        {
            int at = address.indexOf('@', 0);
            if (at == 0)
            {
                // Leading '@' looks like a Twitter handle
                type = 4;
            }
            else
            {
                // Does it look like an email address?
                int dot = address.lastIndexOf('.');
                if ((at > 0) && (dot > (at + 1)) && ((dot + 1) < length))
                {
                    type = 2;
                }
                else
                {
                    // Does it contain at least 3 digits separated only by '.', '-', ' ', '(' or ')'?
                    int numDigits = 0;
                    // Counts digits in the current run, where '.', '-', ' ', '(' and ')' neither
                    // count nor break the run and any other character resets it. "(555) 1" reaches
                    // 3 on the third 5 and returns sms type 3, while "12a3" resets at 'a' and ends
                    // with 0. An address with an '@' that fails the email test still reaches this
                    // loop.
                    for (int ii = 0; ii < length; ++ii)
                    {
                        char ch = addressCharArray[ii];
                        if ((ch >= '0') && (ch <= '9'))
                        {
                            numDigits++;
                            if (numDigits >= 3)
                            {
                                type = 3;
                                break;
                            }
                        }
                        else if (('.' != ch) && ('-' != ch) && (' ' != ch) && ('(' != ch) && (')' != ch))
                        {
                            numDigits = 0;
                        }
                    }
                }
            }
        }

        return type;
    }

    /**
     * Case-insensitive inverse of typeToString. Null, empty and unknown names, including
     * "unknown", map to 0.
     */
    public static int typeFromString(String type)
    {
        if (Helpers.isEmpty(type))
        {
            return 0;
        }

        type = type.toLowerCase();
        if (type.equals("sms") == true)
        {
            return 3;
        }
        else if (type.equals("email") == true)
        {
            return 2;
        }
        else if (type.equals("twitter") == true)
        {
            return 4;
        }
        else if (type.equals("facebook") == true)
        {
            return 5;
        }
        else if (type.equals("link") == true)
        {
            return 6;
        }
        else if (type.equals("account") == true)
        {
            return 1;
        }
        else if (type.equals("group") == true)
        {
            return 7;
        }
        else if (type.equals("clipboard") == true)
        {
            return 9;
        }
        else if (type.equals("share") == true)
        {
            return 8;
        }
        else if (type.equals("evernote") == true)
        {
            return 10;
		}
        else if (type.equals("app") == true)
        {
            return 11;
        }

        return 0;
    }

    /**
     * Matches exactly and case-sensitively, unlike typeFromString; any other string gives 0, and
     * no string yields state 3. The argument must not be null since it is dereferenced directly.
     */
    public static int stateFromString(String state)
    {
        if (state.equals("sent") == true)
        {
            return 4;
        }
        else if (state.equals("sending") == true)
        {
            return 1;
        }
        else if (state.equals("client") == true)
        {
            return 2;
        }
        else if (state.equals("failed") == true)
        {
            return 8;
        }

        return 0;
    }

    /**
     * True only for account, email and group.
     */
    public static boolean isPersonalType(int type)
    {
        return (type == 1) ||
               (type == 2) ||
               (type == 7);
    }

    public static boolean isGroupPrefix(char ch)
    {
        return ((ch == '!') || (ch == '#'));
    }

    /**
     * True for account, email, sms, group, share and app; twitter, facebook, link, clipboard and
     * evernote give false.
     */
    public static boolean isSendableType(int type)
    {
        return ((type == 1) ||
                (type == 2) ||
                (type == 3) ||
                (type == 7) ||
                (type == 8) ||
                (type == 11));
    }

    /**
     * Mirrors TicketImpl.canAddInvite: types 4, 5, 6, 9, 10 and 11 are added without an address;
     * every other type, share (8) included, needs one.
     */
    public static boolean isAddressRequired(int type)
    {
        switch (type)
        {
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
                return false;
            default:
                return true;
        }
    }

    /**
     * Combines the SMS send mode with the device capability code. In mode 1, SMS is blocked unless
     * the capability is exactly 1. In mode 2, it is blocked only when the capability is 3. Any
     * other mode blocks it. briroto must not be null.
     */
    public static boolean isSmsBlocked(GBrirotoPrivate briroto)
    {
        int canDeviceSendSms = briroto.canDeviceSendSms();
        int smsUsage = briroto.getSmsSendMode();
        switch (smsUsage)
        {
            case 1:
            {
                return (1 != canDeviceSendSms);
            }

            case 2:
            {
                return (3 == canDeviceSendSms);
            }
        }

        return true;
    }

    /**
     * Each type number maps to the same name typeFromString accepts; any other number, including
     * 0, gives "unknown".
     */
    public static String typeToString(int type)
    {
        switch (type)
        {
            case 1:  return Helpers.staticString("account");
            case 11: return Helpers.staticString("app");
            case 9:  return Helpers.staticString("clipboard");
            case 2:  return Helpers.staticString("email");
            case 10: return Helpers.staticString("evernote");
            case 5:  return Helpers.staticString("facebook");
            case 7:  return Helpers.staticString("group");
            case 6:  return Helpers.staticString("link");
            case 8:  return Helpers.staticString("share");
            case 3:  return Helpers.staticString("sms");
            case 4:  return Helpers.staticString("twitter");
            default:
            {
                return Helpers.staticString("unknown");
            }
        }
    }

    /**
     * Returns the name minus one leading '!' or '#' when the rest passes validateGroupName,
     * otherwise null. With strip set, " #team " is trimmed to "#team", loses the '#', and "team"
     * is then validated.
     */
    public static String normalizeGroupName(String name, boolean strip)
    {
        // Fail if no name was provided
        if (Helpers.isEmpty(name))
        {
            return null;
        }

        // Strip white space from the ends, if requested
        if (strip)
        {
            name = name.trim();
        }

        // Ensure we still have something
        if (Helpers.isEmpty(name))
        {
            return null;
        }

        // If name starts with a prefix, it's no longer needed
        if (isGroupPrefix(name.charAt(0)))
        {
            // Only one prefix is removed, and validateGroupName skips another, so "##x" comes back
            // as "#x" when the rest is valid.
            name = Helpers.substr(name, 1);
        }

        // Verify name is valid
        String validatedName = null;
        int code = validateGroupName(name);
        if (0 == code)
        {
            validatedName = name;
        }

        // Return results
        return validatedName;
    }

    /**
     * Returns null instead of throwing when no type can be guessed from the address, an app invite
     * has no subtype, or a group address fails normalization. Group addresses are stored without
     * their prefix, and groups written with '!' stay hidden. Subtype is lowercased for every type.
     */
    public static GInvite create(int type, String subtype, String name, String address)
    {
        // Group invites whose address starts with '#' are made visible
        boolean visible = false;

        // Determine valid type...
        if (0 == type)
        {
            // We could attempt to detect type automatically
            type = guessTypeFromAddress(address);
            if (0 == type)
            {
                return null;
            }
        }

        // Verify address meets the constraints
        if (11 == type)
        {
            // These invites must have a valid app id
            if (Helpers.isEmpty(subtype))
            {
                return null;
            }
        }
        else if (7 == type)
        {
            // The '#' test must run here, before normalizeGroupName strips the prefix and the
            // information is lost.
            if (!Helpers.isEmpty(address) && address.startsWith("#"))
            {
                visible = true;
            }

            // Normalize and validate the group address
            address = normalizeGroupName(address, true);
            if (null == address)
            {
                return null;
            }
        }

        // Normalize subtype
        if (!Helpers.isEmpty(subtype))
        {
            subtype = subtype.toLowerCase();
        }

        // Create invite
        GInvite invite = new InviteImpl(type, subtype, name, address);
        invite.setVisible(visible);
        return invite;
    }

    /**
     * Returns 0 when valid, 1 when empty, 2 at the first disallowed character, and 3 when no
     * non-digit was seen. One leading '!' or '#' is skipped before checking, so "#" alone and
     * "#42" both return 3.
     */
    public static int validateGroupName(String name)
    {
        // Fail if no name was provided
        if (Helpers.isEmpty(name))
        {
            return 1;
        }

        // Check that the group only includes numbers, letters and '_', '{', '}'
        boolean allDigits = true;
        char[] rawName = Helpers.toCharArray(name);
        int ii = 0;

        // Skip prefix character
        if (isGroupPrefix(rawName[0]))
        {
            ++ii;
        }

        // Check rest of characters
        for (int length = rawName.length; ii < length; ++ii)
        {
            char ch = rawName[ii];
            if (!Helpers.isDigit(ch))
            {
                if (!Helpers.isLetter(ch) && ('_' != ch) && ('{' != ch) && ('}' != ch))
                {
                    return 2;
                }

                allDigits = false;
            }
        }

        // Names made only of digits are not allowed
        if (allDigits)
        {
            return 3;
        }

        // No problems found - all good
        return 0;
    }
    
    @Override
    public String getAddress()
    {
        return m_address;
    }

    @Override
    public GImage getAvatar()
    {
        return m_avatar;
    }

    @Override
    public String getBrand()
    {
        return m_brand;
    }

    @Override
    public String getCode()
    {
        return m_code;
    }

    @Override
    public long getCreatedTime()
    {
        return m_createdTime;
    }

    @Override
    public GServerError getError()
    {
        return m_error;
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return m_briroto;
    }

    @Override
    public long getLastViewTime()
    {
        return m_lastViewTime;
    }

    @Override
    public String getMessage()
    {
        return m_message;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public GPerson getPerson()
    {
        return m_person;
    }

    @Override
    public String getReference()
    {
        return m_reference;
    }

    @Override
    public GTicket getRequestTicket()
    {
        return m_requestTicket;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    @Override
    public String getSubtype()
    {
        return m_subtype;
    }

    @Override
    public String getText()
    {
        return m_text;
    }

    @Override
    public String getTicketId()
    {
        return m_ticketId;
    }

    @Override
    public int getType()
    {
        return m_type;
    }

    @Override
    public String getUrl()
    {
        return m_url;
    }

    @Override
    public GInviteViewers getViewerUsers()
    {
        return m_viewerUsers;
    }

    @Override
    public int getViewers()
    {
        return m_viewers;
    }

    @Override
    public int getViewing()
    {
        return m_viewing;
    }

    @Override
    public GInviteViewers getViewingUsers()
    {
        return m_viewingUsers;
    }

    @Override
    public boolean isCreateOnly()
    {
        return m_createOnly;
    }

    @Override
    public boolean isVisible()
    {
        return m_visible;
    }

    @Override
    public void setAddress(String address)
    {
        m_address = address;
    }

    @Override
    public void setAvatar(GImage image)
    {
        m_avatar = image;
    }

    @Override
    public void setCode(String code)
    {
        m_code = code;
    }

    @Override
    public void setCreatedTime(long time)
    {
        m_createdTime = time;
    }

    @Override
    public void setError(GServerError error)
    {
        m_error = error;
    }

    @Override
    public void setLastViewTime(long time)
    {
        m_lastViewTime = time;
    }

    @Override
    public void setMessage(String message)
    {
        m_message = message;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public void setPerson(GPerson person)
    {
        m_person = person;
    }

    /**
     * Bypasses the transition checks of initiateClientSideSend and completeClientSideSend.
     */
    @Override
    public void setState(int state)
    {
        m_state = state;
    }

    /**
     * Stored as given, not lowercased as create does.
     */
    @Override
    public void setSubtype(String subtype)
    {
        m_subtype = subtype;
    }

    @Override
    public void setText(String text)
    {
        m_text = text;
    }

    @Override
    public void setTicketId(String ticketId)
    {
        m_ticketId = ticketId;
    }

    @Override
    public void setType(int type)
    {
        m_type = type;
    }

    @Override
    public void setUrl(String url)
    {
        m_url = url;
    }

    @Override
    public void setViewers(int viewers)
    {
        m_viewers = viewers;
    }

    @Override
    public void setViewing(int viewing)
    {
        m_viewing = viewing;
    }

    @Override
    public void setVisible(boolean visible)
    {
        m_visible = visible;
    }


    private GServerError m_error;
    private GImage m_avatar;
    private GPerson m_person;
    private GBrirotoPrivate m_briroto;
    /**
     * Values used here: 0 initial (the gated setters require it), 1 "sending", 2 "client", 3 the
     * state a client-side send starts from, 4 "sent", 8 "failed".
     */
    private int m_state;
    private int m_type;
    private int m_viewers;
    private int m_viewing;
    private long m_createdTime;
    private long m_lastViewTime;
    private String m_url;
    private String m_message;
    private String m_address;
    private String m_text;
    /**
     * Once non-empty it blocks setRequestTicket and lets completeClientSideSend proceed.
     */
    private String m_code;
    private String m_subtype;
    private String m_name;
    private String m_ticketId;
    private boolean m_createOnly;
    private boolean m_visible;
    /**
     * Null until allocateViewers creates it; merge skips a list that is null on either side.
     */
    private GInviteViewersPrivate m_viewerUsers;
    private GInviteViewersPrivate m_viewingUsers;
    private GTicket m_requestTicket;
    private String m_reference;
    private String m_brand;
}
