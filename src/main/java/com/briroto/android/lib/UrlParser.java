package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * The URL parser takes a string, typically an incoming URL, and parses it into a set of data
 * that can be used to build a ticket.
 * <br/><br/>
 * Parameters are in the form "name=value" and are separated by "&amp;".  Values without a name
 * are treated as public group names or invite codes.
 */
public class UrlParser extends UrlParserDepr
{
    /**
     *  Create a UrlParser to process a Briroto URL.
     */
    public UrlParser() 
    { 
        // duration -1 marks "not set", so getTicket can tell it apart from an explicit 0.
        super();
        duration = -1;
        flags = 0;
    }

    /**
     *  Takes a string (presumably the server name from a Briroto URL), and
     *  returns the part before the first slash if it looks like a server name.
     *
     *  @param  serverStr   Server string to clean up.
     *
     *  @return Cleaned up server string, or null if it is not a server name
     */
    public static String cleanupBaseUrl(String serverStr)
    {
        // Null case
        if (Helpers.isEmpty(serverStr))
        {
            return null;
        }

        // Clip off whitespace
        serverStr = serverStr.trim();
        if (Helpers.isEmpty(serverStr))
        {
            return null;
        }

        // Find out where the possible [server] ends and some path begins
        int slash = serverStr.indexOf('/');
        // A leading slash means there is no server part at all.
        if (0 == slash)
        {
            return null;
        }

        if (-1 != slash)
        {
            // [server]/[some random path]
            serverStr = Helpers.substrlen(serverStr, 0, slash);
        }

        // Find the last dot in the string
        int lastDot = -1;
        char[] ca = serverStr.toCharArray();
        int length = serverStr.length();
        for (int i = length - 1; i >= 0; --i)
        {
            if ('.' == ca[i])
            {
                lastDot = i;
                break;
            }
        }

        // Must have last dot and at least 2 characters afterwards
        if ( (-1 != lastDot) && (length - lastDot > 2) )
        {
            return serverStr;
        }

        return null;
    }
    
    /**
     *  Perform any desired mods for the base URL functionality.
     *
     *  @param  baseUrl   Original base URL
     *
     *  @return Modified base URL
     */
    public static String prepareBaseUrlConfig(String baseUrl)
    {
        // Append versioning information and filename encode the result
        return Helpers.filenameEncode(baseUrl + "/v2/");
    }

    /**
     *  Perform any desired mods for the auth URL functionality.
     *
     *  @param  server   Original base URL
     *
     *  @return Modified base URL
     */
    public static String prepareAuthUrlServer(String server)
    {
        // Current case is to append a / on the end
        return server + Helpers.staticString("/");
    }

    /**
     *  Perform any desired mods for the base URL functionality.
     *
     *  @param  server   Original base URL
     *
     *  @return Modified base URL
     */
    public static String prepareBaseUrlServer(String server)
    {
        // Append the configured base URL suffix
        return server + StaticConfig.BASE_URL_SUFFIX();
    }

    /**
     *  Queries the parser for a ticket, which it will build if given
     *  enough information.
     *
     *  @return GTicket     New Briroto-ready ticket, if generated
     */
    public GTicket getTicket()
    {
        // If we already have a ticket, return it
        if (null != ticket)
        {
            return ticket;
        }
        
        // Add any received invites to the ticket object
        if (null != pendingInvites)
        {
            // Create ticket if we need one and don't have one
            int count = pendingInvites.size();
            if ( (count > 0) && (null == ticket) )
            {
                // A zero duration and null message and destination are used here; later steps fill
                // those in through modify.
                ticket = (GTicketPrivate) BrirotoFactory.createTicket(0, null, null);
            }
            
            for (int i = 0; i < count; ++i)
            {
                GInvite rcp = (GInvite) pendingInvites.elementAt(i);
                ticket.addInvite(rcp);
            }
            // The pending invites are cleared even when the list was empty, so an empty recipients
            // list creates no ticket.
            pendingInvites = null;
        }

        // Populate duration
        if (duration >= 0)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate) BrirotoFactory.createTicket(0, null, null);
            }
            
            // modify takes -1 or null to mean "leave unchanged", which is why the later steps pass
            // -1 and null for the fields they do not set.
            ticket.modify(duration, null, null);
            duration = -1;
        }
            
        // Populate destination fields.
        if (null != destination)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate) BrirotoFactory.createTicket(0, null, null);
            }
            
            ticket.modify(-1, null, destination);
            destination = null;
        }
        
        // Populate message (if necessary)
        if (null != message)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate) BrirotoFactory.createTicket(0, null, null);
            }
            
            ticket.modify(-1, message, null);
            message = null;
        }

        if (null != ticketName)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate) BrirotoFactory.createTicket(0, null, null);
            }
            
            ticket.setName(ticketName);
            ticketName = null;
        }
        
        // Finalize the ticket and ready it for return
        finish();
        
        // Populate the source and the associated context values
        if (null != ticket)
        {
            if ( false == Helpers.isEmpty(source) )
            {
                ticket.setSource(source);
            }
            else if (false == Helpers.isEmpty(returnUrl))
            {
                int index = returnUrl.indexOf(':');
                String uncleanSource = Helpers.staticString("url_") 
                        + ( (-1 != index) ? Helpers.substrlen(returnUrl, 0, index) : returnUrl );
                ticket.setSource(uncleanSource);
            }
            else
            {
                ticket.setSource(GCP.SOURCE_URL());
            }
            
            // Flags are always attached, as 0 when none were parsed. The other context values are
            // attached only when non-empty.
            ticket.associateContext(281474976710659L, new Long(flags));
            
            if (false == Helpers.isEmpty(returnUrl))
            {
                ticket.associateContext(281474976710657L, returnUrl);
            }
            
            if (false == Helpers.isEmpty(cancelUrl))
            {
                ticket.associateContext(281474976710658L, cancelUrl);
            }

            if (false == Helpers.isEmpty(callbackPackage))
            {
                ticket.associateContext(281474976710660L, callbackPackage);
            }
            
            if (false == Helpers.isEmpty(callbackAction))
            {
                ticket.associateContext(281474976710661L, callbackAction);
            }
            
            if (false == Helpers.isEmpty(launchMode))
            {
                ticket.associateContext(281474976710662L, launchMode);
            }

            if (false == Helpers.isEmpty(context))
            {
                ticket.associateContext(281474976710663L, context);
            }
        }
        
        return ticket;
    }

    /**
     *  Process a single value without a name, which is either a public group
     *  or an invite code.
     *
     *  @param  value   String containing the value
     *
     *  @return boolean true if the value was a public group or a new invite code, false otherwise
     */
    public boolean parseParameter(String value)
    {
        // If value is empty or doesn't exist, do nothing
        if (Helpers.isEmpty(value))
        {
            return false;
        }

        // Check for group first
        char c = value.charAt(0);
        // A leading group prefix character makes the whole value a public group, and invite-code
        // checks are skipped.
        if (InviteImpl.isGroupPrefix(c))
        {
            addPublicGroup(value);
            return true;
        }

        // Next check if value is invite code, looks valid, and correct length
        boolean found = false;
        String code = TicketCode.cleanupInviteCode(value);
        if (null == code)
        {
            Debug.log(4, "[UrlParser] Unknown value: [" + value + "]");
        }
        else
        {
            Debug.log(3, "[UrlParser] Invite code found: " + code);

            if (null == inviteCodes)
            {
                inviteCodes = new GVector();
            }

            // Make sure we only add unique invite codes
            int count = inviteCodes.length();
            boolean add = true;
            for (int i = 0; i < count; ++i)
            {
                if (inviteCodes.elementAt(i).equals(code))
                {
                    add = false;
                    break;
                }
            }
            
            if (add)
            {
                inviteCodes.addElement(code);
                found = true;
            }
        }
        
        return found;
    }
    
    /**
     *  Parse a query string formatted as a Briroto URL may be, like
     *  "key=value&key=value&...".
     *
     *  @param  queryStr    String containing query portion of Briroto URL.
     *
     *  @return boolean true if valid values found in query string, false otherwise
     */
    public boolean parseQueryString(String queryStr)
    {
        // Process the part before the question mark as a single value
        int question = queryStr.indexOf('?');
        // Text before '?' is stored as queryBaseUrl and tried as a bare value. Its result is not
        // counted toward validData.
        if (question >= 0)
        {
            queryBaseUrl = Helpers.substrlen(queryStr, 0, question);
            queryStr = Helpers.substr(queryStr, question + 1);
            parseParameter(queryBaseUrl);
        }

        boolean validData = false;
        
        // Split up the string around the '&' character
        GVector fields = Helpers.split(queryStr, "&");
        
        // For each field in the URL, break it into name and value and process it
        int length = fields.length();
        for (int i = 0; i < length; ++i)
        {
            // Pull out the field
            String field = (String) fields.elementAt(i);

            // Check if string contains an equal
            int equal = field.indexOf('=');
            boolean found;
            if (equal < 0)
            {
                // Invite codes won't contain '=', but code values can contain '=' at end of string
                String arg = Helpers.urlDecode(field);
                found = parseParameter(arg);
            }
            else
            {
                // Split the field into its name/value pair components and process the field
                String name = Helpers.substrend(field, 0, equal);
                String value = Helpers.substr(field, equal + 1);
                value = Helpers.urlDecode(value);

                found = parseParameter(name, value);
            }
            
            // If data found is valid, make sure we remember it
            if (found)
            {
                validData = found;
            }
        }
        
        return validData;
    }

    /**
     *  Parse an external URL.  Looks for any of the given base URLs and
     *  processes everything past them as a query string.
     *
     *  @param  urlStr      String containing Briroto URL to process.
     *  @param  baseUrls    Collection of base URL strings to look for when trying to see if Briroto's server is involved
     *  @param  isLaunch    If true, a fragment ends at the first white space, otherwise at the end of the string
     *
     *  @return boolean true if URL was well-formed and contained actionable information, false otherwise
     */
    public boolean parseUrls(String urlStr, GArray<String> baseUrls, boolean isLaunch)
    {
        // Nothing to parse
        if (Helpers.isEmpty(urlStr))
        {
            return false;
        }

        // Base URLs are matched against the lowercased text, so they must be lowercase to match.
        // If lowercasing changes the length, indexes into the lowercase copy would not line up
        // with urlStr, so the original case is kept.
        int length = urlStr.length();
        String urlStrLower = urlStr.toLowerCase();
        if (urlStrLower.length() != length)
        {
            // Lowercasing can change string length, if this is the case, we assume we have a non US-ASCII string (i.e. UTF-8).
            // Just use the original string instead.
            urlStrLower = urlStr;
        }
        
        boolean validData = false;
        int index = 0;
        int count = baseUrls.length();
        char[] chars = urlStrLower.toCharArray();
        // Scans for every base-URL occurrence and parses each fragment after it, so one string can
        // hold several links. The result is true if any fragment gave valid data.
        while (index < length)
        {
            int pos = -1;
            int searchStart = index;
            for (int i = 0; i < count; ++i)
            {
                // Make sure we are actually looking for our base_url
                String baseUrl = (String) baseUrls.at(i);
                
                // Check whether base url ends with '/'
                boolean endsWithSlash = baseUrl.endsWith("/");
                
                // Check if our base_url is present
                int match = urlStrLower.indexOf(baseUrl, index);
                if (match >= 0)
                {
                    // If base_url is "server/" and we can find our server in the URL string, then use it as a potential server
                    index = match + baseUrl.length();
                    if (endsWithSlash)
                    {
                        // Find the previous / or the beginning of the string
                        int start = index - 2;
                        
                        // Search until we hit a / or ctrl char
                        while (start >= 0)
                        {
                            // Get next character
                            char ch = chars[start];
                            
                            // Stop on /
                            if ('/' == ch)
                            {
                                break;
                            }

                            // Give up on white space or control characters
                            if (ch <= ' ')
                            {
                                start = -1;
                                break;
                            }
                            
                            // Keep looking
                            --start;
                        }
                        
                        // If we hit a / then we have a server
                        if (-1 != start)
                        {
                            ++start;
                            setServer(Helpers.substrend(urlStr, start, index - 1));
                        }
                        
                        // Confirm that our server matches this base_url
                        String testServer = Helpers.substrend(baseUrl, 0, baseUrl.length() - 1);
                        if (testServer.equals(server))
                        {
                            // Match found
                            pos = index;
                            break;
                        }
                        
                        // Reset the index to the start of this search
                        index = searchStart;
                    }
                    else
                    {
                        // Match found (server matches)
                        pos = index;
                        break;
                    }
                }
            }

            // We didn't find a server, get out of here
            if (pos < 0)
            {
                break;
            }

            // Remove any potential leading slashes
            index = pos;
            while ( (index < length) && ('/' == chars[index]) )
            {
                ++index;
            }
                
            // Find the end of the URL fragment
            int end;
            // For a launch, the fragment stops at the first whitespace or control character.
            // Otherwise it runs to the end with trailing whitespace trimmed, so embedded spaces
            // are kept.
            if (isLaunch)
            {
                // From forward
                end = index;
                while ( (end < length) && (chars[end] > ' ') )
                {
                    ++end;
                }
            }
            else
            {
                // From back
                end = length;
                while ( (end > index) && (chars[end - 1] <= ' ') )
                {
                    --end;
                }
            }
            
            // Process it
            if (end > index)
            {
                // Parse the query string (up to the '?' character)
                boolean found = parseQueryString(Helpers.substrend(urlStr, index, end));
                if (found)
                {
                    validData = found;
                }
            }

            // Continue searching after the processed fragment
            index = end;
        } 
        
        return validData;
    }

    private void setServer(String serverStr)
    {
        if (serverStr != null)
        {
            if (0 == serverStr.indexOf("www.", 0))
            {
                // Chop leading "www."
                server = Helpers.substr(serverStr, 4);
            }
            else
            {
                server = serverStr;
            }
        }
    }

    /**
     *  Process a single field from a query string like "name=value" into
     *  internal data structures.
     *
     *  @param  name    String containing the name portion of the field-value pair
     *  @param  value   String containing the value portion of the field-value pair
     *
     *  @return boolean true if valid values found in parsed field-value pair, false otherwise
     */
    public boolean parseParameter(String name, String value)
    {
        // Check if we have a trailing number on the name and separate it
        int last = name.length() - 1;
        char[] cc = name.toCharArray();
        int nn;
        // An all-digit name stops with nn at -1, so its prefix is empty and the whole name becomes
        // the number.
        for (nn = last; nn >= 0; --nn)
        {
            char digit = cc[nn];
            if (digit < '0' || digit > '9')
            {
                break;
            }
        }
        
        // Handle name values that have a number as well (i.e. recipient0=value)
        if (nn < last)
        {
            int numStart = nn + 1;
            return parseParameter(Helpers.substrend(name, 0, numStart), (int) Helpers.toLong(Helpers.substr(name, numStart)), value);
        }

        return parseParameter(name, 1, value);
    }

    /**
     *  Process a single field from a query string like "name=value" into
     *  internal data structures.
     *
     *  @param  name        String containing the name portion of the field-value pair
     *  @param  number      Number on the end of the name (if necessary)
     *  @param  value       String containing the value portion of the field-value pair
     *
     *  @return boolean true if valid values found in parsed field-value pair, false otherwise
     */
    public boolean parseParameter(String name, int number, String value) 
    { 
        if (name.equalsIgnoreCase("initial_nickname"))
        {
            initialNickname = value;
            return true;
        }
        
        if (name.equalsIgnoreCase("initial_avatar"))
        {
            initialAvatar = value;
            return true;        
        }

        if (name.equalsIgnoreCase("duration"))
        {
            duration = Helpers.toLong(value);
            return true;
        }

        // Recipients replace any earlier pending invites rather than adding to them. An empty or
        // non-array value sets them to null.
        if (name.equalsIgnoreCase("recipients"))
        {
            GPrimitive recipients = parseJsonPrimitive(value);
            pendingInvites = parseInvites(recipients);
            return true;
        }
        
        if (name.equalsIgnoreCase("message"))
        {
            message = value;
            return true;
        }
        
        if (name.equalsIgnoreCase("destination"))
        {
            GPrimitive dest = parseJsonPrimitive(value);
            destination = parsePlace(dest);
            return true;
        }

        if (name.equalsIgnoreCase("source") 
                || name.equalsIgnoreCase("src"))
        {
            source = value;
            return true;
        }

        if (name.equalsIgnoreCase("name"))
        {
            ticketName = value;
            return true;
        }

        if (name.equalsIgnoreCase("flags"))
        {
            flags = Helpers.toLong(value);
            return true;
        }

        if (name.equalsIgnoreCase("callback_package"))
        {
            callbackPackage = value;
            return true;
        }

        if (name.equalsIgnoreCase("callback_action"))
        {
            callbackAction = value;
            return true;
        }

        if (name.equalsIgnoreCase("ret_url"))
        {
            returnUrl = value;
            return true;
        }

        if (name.equalsIgnoreCase("ret_cancel_url"))
        {
            cancelUrl = value;
            return true;
        }
        
        if (name.equalsIgnoreCase("context"))
        {
            context = value;
            return true;
        }

        if (name.equalsIgnoreCase("launch_mode"))
        {
            launchMode = value;
            return true;
        }

        if (name.equalsIgnoreCase("group"))
        {
            addPublicGroup(value);
            return true;
        }
        
        if (name.equalsIgnoreCase("server"))
        {
            setServer(value);
            return true;
        }

        if (name.equalsIgnoreCase("codes"))
        {
            GPrimitive codes = parseJsonPrimitive(value);
            parseCodes(codes);
            return true;
        }
        
        if (name.equalsIgnoreCase("viewer"))
        {
            viewer = value;
            return true;
        }
        
        if (name.equalsIgnoreCase("screen"))
        {
            screen = value;
            return true;
        }

        if (name.equalsIgnoreCase("log_level"))
        {
            logLevel = value;
            return true;
        }

        // Attempt to parse field, if we succeed, then all is good
        if (parseField(name, number, value))
        {
            return true;
        }
        
        // Unrecognized name
        Debug.log(4, "[UrlParser] Unknown name/value pair: [" + name + "]=[" + value + "]");
        return false;
    }
    
    /**
     *  Get the initial avatar, if any, attached to the Briroto URL.
     *
     *  @return String containing initial avatar for Briroto
     */
    public String getInitialAvatar()
    {
        return initialAvatar;
    }
    
    /**
     *  Get the initial nickname, if any, attached to the Briroto URL.
     *
     *  @return String containing initial nickname for Briroto
     */
    public String getInitialNickname()
    {
        return initialNickname;
    }
 
    /**
     *  Get the invite codes found in the Briroto URL.  The codes are not verified.
     *
     *  @return GArray<String>  List of invite codes
     */
    public GArray<String> getInviteCodes()
    {
        return inviteCodes;
    }

    /**
     *  Get the minimum logging level.
     *
     *  @return String containing the minimum logging level.
     */
    public String getLogLevel()
    {
        return logLevel;
    }
    
    /**
     *  Get the public group codes, if any, attached to the Briroto URL.
     *
     *  @return GArray<String>  List of public group codes in the ticket or Briroto URL
     */
    public GArray<String> getPublicGroups()
    {
        return publicGroups;
    }

    /**
     *  Get the Briroto deep link 'screen' to navigate to.
     *
     *  @return String containing Briroto deep link 'screen'.
     */
    public String getScreen()
    {
        return screen;
    }
    
    /**
     *  Get the server, if any, contained in the Briroto URL.
     *
     *  @return String containing the server domain which appeared in the Briroto URL
     */
    public String getServer()
    {
        return server;
    }

    /**
     *  Get the source, if any, contained in the Briroto ticket or URL.
     *
     *  @return String containing the source, as specified by the creator of the URL/ticket
     */
    public String getSource()
    {
        return source;
    }

    /**
     *  Get the viewer to navigate to.
     *
     *  @return String containing viewer.
     */
    public String getViewer()
    {
        return viewer;
    }
    
    private void addPublicGroup(String bGroup)
    {
        // Names the normalizer rejects are ignored. Duplicates are detected without regard to
        // case, and the first spelling is kept.
        String groupName = InviteImpl.normalizeGroupName(bGroup, true);
        if (null == groupName)
        {
            return;
        }
        
        if (null == publicGroups)
        {
            publicGroups = new GVector();
        }
        else
        {
            // Do nothing if we already have the group
            int count = publicGroups.size();
            for (int i = 0; i < count; ++i)
            {
                if (publicGroups.elementAt(i).equalsIgnoreCase(groupName))
                {
                    // Already have
                    return;
                }
            }
        }

        publicGroups.addElement(groupName);
    }

    private static GPrimitive parseJsonPrimitive(String field)
    {
        // Verify field is not empty (however it is encoded)
        if (Helpers.isEmpty(field))
        {
            return null;
        }
        
        GPrimitive json = JsonSerializer.toPrimitive(field);
        return json;
    }

    /**
     * Returns null unless the value is an object with a non-empty type. The optional fields are
     * read even when absent, so brand and reference may be set to null.
     */
    private static GInvite parseInvite(GPrimitive field)
    {
        // Check field is an object
        if (2 != field.type())
        {
            return null;
        }

        // Get invite type
        int type = 0;
        String typeStr = field.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(typeStr))
        {
            return null;
        }
        type = InviteImpl.typeFromString(typeStr);
        
        // Get rest of the invite information
        String subtype = field.getString(Helpers.staticString("subtype"));
        String name = field.getString(Helpers.staticString("name"));
        String address = field.getString(Helpers.staticString("address"));

        // Create invite
        GInvite invite = BrirotoFactory.createInvite(type, subtype, name, address);
        if (null != invite)
        {
            // Optional create-only flag
            if (field.hasKey(Helpers.staticString("create_only")))
            {
                boolean createOnly = field.getBool(Helpers.staticString("create_only"));
                ((GInvitePrivate) invite).setCreateOnly(createOnly);
            }
            
            invite.setBrand(field.getString(Helpers.staticString("brand")));
            invite.setReference(field.getString(Helpers.staticString("reference")));

            // A nested request ticket is parsed recursively through parseTicket.
            GTicket request = parseTicket(field.get(Helpers.staticString("request")));
            if (null != request)
            {
                invite.setRequestTicket(request);
            }
        }
        
        return invite;
    }
    
    /**
     * Returns null for a missing value, a non-array or an empty array. Entries that fail to parse
     * are skipped, so the result may be empty.
     */
    private static GVector<GInvite> parseInvites(GPrimitive field)
    {
        if (null == field)
        {
            return null;
        }
        
        // Must be a non-empty array
        int count = field.size();
        if ( (1 != field.type()) || (0 == count) )
        {
            return null;
        }
        
        GVector<GInvite> recipients = new GVector<GInvite>(count);
        for (int i = 0; i < count; ++i)
        {
            GInvite invite = parseInvite(field.get(i));
            if (null != invite)
            {
                recipients.addElement(invite);
            }
        }
        
        return recipients;
    }
    
    /**
     * Builds a standalone ticket from a JSON object. Missing duration or message come from getLong
     * and getString defaults.
     */
    private static GTicket parseTicket(GPrimitive field)
    {
        // Check field is an object
        if ( (null == field) || (2 != field.type()) )
        {
            return null;
        }
        
        // Create ticket, if possible
        long duration = field.getLong(Helpers.staticString("duration"));
        String message = field.getString(Helpers.staticString("message"));
        GPlace destination = parsePlace(field.get(Helpers.staticString("destination")));
        GTicket ticket = BrirotoFactory.createTicket(duration, message, destination);

        String name = field.getString(Helpers.staticString("name"));
        if (!Helpers.isEmpty(name))
        {
            ticket.setName(name);
        }
        
        // Add the "recipients" to the ticket object
        GVector<GInvite> recipients = parseInvites(field.get(Helpers.staticString("recipients")));
        int count = (null != recipients) ? recipients.length() : 0;
        for (int i = 0; i < count; ++i)
        {
            GInvite invite = (GInvite) recipients.at(i);
            ticket.addInvite(invite);
        }

        return ticket;
    }
    
    /**
     * Returns null unless the object gives a place with a location, so callers never receive a
     * place without coordinates.
     */
    private static GPlace parsePlace(GPrimitive field)
    {
        // Check field is an object
        if ( (null == field) || (2 != field.type()) )
        {
            return null;
        }

        // Get location information
        double latitude = field.getDouble(Helpers.staticString("latitude"));
        double longitude = field.getDouble(Helpers.staticString("longitude"));
        
        // Get place name
        String destName = field.getString(Helpers.staticString("name"));

        // Create place
        GPlace place = BrirotoFactory.createPlace(latitude, longitude, destName);
        
        // Make sure place is valid
        if (place.hasLocation())
        {
            return place;
        }
        
        return null;
    }
    
    /**
     * Each entry is run through the bare-value parser, so it may become a public group or an
     * invite code. Non-array input is ignored.
     */
    private void parseCodes(GPrimitive codes)
    {
        // Check field is an array
        if ( (null == codes) || (1 != codes.type()) )
        {
            return;
        }

        int count = codes.size();
        for (int i = 0; i < count; ++i)
        {
            String arg = codes.getString(i);
            parseParameter(arg);
        }

        return;
    }
    
    // Invites received without a ticket
    private GVector<GInvite> pendingInvites;

    private GPlace destination;
    private GVector<String> publicGroups;
    private String server;
    private String source;
    private String initialNickname;
    private String initialAvatar;
    private String logLevel;
    private GVector<String> inviteCodes;
    private long flags;
    private String cancelUrl;
    private String returnUrl;
    private String callbackPackage;
    private String callbackAction;
    private String launchMode;
    private String context;
    private String queryBaseUrl;
    private String ticketName;
    private String screen;
    private String viewer;
}
