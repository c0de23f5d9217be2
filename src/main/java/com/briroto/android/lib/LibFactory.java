/*
 * Builds the library's objects through static methods that return interface types, so callers
 * never name the concrete classes. Most methods pass their arguments straight to one constructor
 * or to a static helper, such as the ticket-state and invite-type conversions. Platform pieces
 * (handler, HTTP connection, context holder, directory, local contacts provider) come from
 * HalFactory instead. The class has no fields and holds no state between calls. Several methods
 * turn a Context into a context holder built from its application context.
 */
package com.briroto.android.lib;

import android.content.Context;

import com.briroto.android.api.GAction;
import com.briroto.android.api.GAddress;
import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GArrivalTrigger;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.GCardObjectInvite;
import com.briroto.android.api.GCardObjectPoi;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHealthReport;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.GPickupArrivalDataBuilder;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.GPoiBuilder;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GRoutePlanner;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContactsProvider;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.HalFactory;

public class LibFactory
{
    /**
     * HttpJob's constructor calls this once, so each job owns its own back-off state. HttpJob
     * resets that state after a success or an aborted request. It advances the state on each
     * failed attempt through getNextBackOffMillis.
     */
    public static GBackOffPolicy createExponentialBackOff()
    {
        return new BackOff();
    }

    public static GLocationPrivate createLocation(long timestamp, double latitude, double longitude)
    {
        // Only time and position are given; the other five float arguments are passed as
        // Float.NaN. NaN is not equal to anything, not even itself, so code that reads those
        // fields must test them with Float.isNaN rather than compare them with ==.
        return new Location(timestamp, latitude, longitude, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public static GTrackPrivate createTrack()
    {
        return new LocationTrack();
    }

    public static GTrackBuilder createTrackBuilder()
    {
        return new TrackBuilderImpl();
    }

    public static GRegion createRegion(double latitude, double longitude, double radius, String name)
    {
        // The argument after radius is fixed at 0.0 here, so callers of this method cannot choose
        // it. Anyone who needs another value must build the RegionImpl some other way.
        return new RegionImpl(latitude, longitude, radius, 0.0, name);
    }

    public static GPlace createPlace(double latitude, double longitude, String description)
    {
        return new PlaceImpl(latitude, longitude, description);
    }

    public static GContactsManager createContactsManager()
    {
        return new ContactsManagerImpl();
    }

    public static GPhoneFavorite createPhoneFavorite(String name, String phone, int flags)
    {
        return new PhoneFavorite(name, phone, flags);
    }

    /**
     * Each call builds a new AvatarLoader and registers it, so the side effect repeats every time
     * this method runs.
     */
    public static GContactsProvider createLocalContactsProvider(GBriroto briroto, Context context)
    {
        // The provider is also wrapped in an AvatarLoader and registered with the client's content
        // resolver, so it serves avatars as well as contacts. briroto must be a GBrirotoPrivate,
        // or the cast throws.
        GContactsProvider cf = HalFactory.createLocalContactsProvider(context);
        ((GBrirotoPrivate) briroto).getContentResolver().registerProvider(new AvatarLoader(cf));
        // The caller gets the bare provider, not the AvatarLoader that wraps it. Work done through
        // the returned object does not pass through the avatar wrapper.
        return cf;
    }

    public static GNotificationCenter createNotificationCenter(Context context, String name)
    {
        // Using the application context means the holder does not keep the caller's Activity or
        // other short-lived context alive for the notification center's lifetime.
        GContextHolder holder = HalFactory.createContextHolder(context.getApplicationContext());
        return new NotificationCenterImpl(holder, name);
    }

    public static GCalendarManager createCalendarManager()
    {
        return new CalendarManagerImpl();
    }

    public static GCalendarEvent createCalendarEvent(String name, boolean allDay, long startTime,
            String location, GInvite organizer, GArray<GInvite> attendees)
    {
        // organizer and attendees are passed through as given. Whether they are copied or may be
        // null is up to CalendarEventImpl.
        return new CalendarEventImpl(name, allDay, startTime, location, organizer, attendees);
    }

    /**
     * The factory does not open or load the config store; the caller gets the object straight from
     * its constructor.
     */
    public static GConfigPrivate createConfig()
    {
        return new ConfigStore();
    }

    public static GExtensionManager createExtensionManager()
    {
        return new ExtensionManagerImpl();
    }

    public static GEventSink createEventSink(String name)
    {
        return new CommonEventSink(name);
    }

    public static GRoutePlanner createRoutePlanner(GBriroto briroto)
    {
        return new RoutePlannerImpl(briroto);
    }

    public static GChatMessage createChatMessage()
    {
        return new ChatMessage();
    }

    public static GGroupPrivate createGroup()
    {
        return new GroupImpl();
    }

    public static GGroupMemberPrivate createGroupMember(GUser user, GTicket ticket)
    {
        return new GroupMember(user, ticket);
    }

    public static GUserPrivate createUser()
    {
        return new UserImpl();
    }

    public static GUserMessage createUserMessage(GUser user, GDataRow row)
    {
        return new UserMessageImpl(user, row);
    }

    public static GArrivalTrigger createArrivalTrigger(String id, boolean applyImmediately, GTicket owner,
            GTicket target, GPrimitive data)
    {
        return new ArrivalTrigger(id, applyImmediately, owner, target, data);
    }

    public static GDepartureTrigger createDepartureTrigger(String id, boolean applyImmediately, GTicket owner,
            GPlace location, GPrimitive data)
    {
        return new DepartureTrigger(id, applyImmediately, owner, location, data);
    }

    public static GGeoTrigger createGeoTrigger(String id, boolean applyImmediately, GTicket owner,
            GLatLng center, double radius, int flags)
    {
        return new GeofenceTrigger(id, applyImmediately, owner, center, radius, flags);
    }

    public static GGeoTrigger createRemoteGeoTrigger(String id, GLatLng center, double radius,
            boolean persistent, boolean applyImmediately, GAction action)
    {
        return new InviteGeoTrigger(id, center, radius, persistent, applyImmediately, action);
    }

    public static GRemoteTrigger createRemoteEtaTrigger(String id, long thresholdMs,
            boolean persistent, boolean applyImmediately, GAction action)
    {
        return new RemoteTriggerImpl(id, thresholdMs, persistent, applyImmediately, action);
    }

    public static GEtaTrigger createEtaTrigger(String id, boolean applyImmediately, GTicket owner,
            long thresholdMs, int direction, GTicket target)
    {
        return new EtaTrigger(id, applyImmediately, owner, thresholdMs, direction, target);
    }

    public static GChronoTrigger createChronoTrigger(String id, boolean applyImmediately, GTicket owner,
            long firstMs)
    {
        return new TimedChronoTrigger(id, applyImmediately, owner, firstMs);
    }

    public static GTicketPrivate createTicket(boolean personal)
    {
        return new TicketImpl(personal);
    }

    public static GDataRow createDataRow(long preferenceId, long versionId, String groupId, GPrimitive data)
    {
        return new DataRowImpl(preferenceId, versionId, groupId, data);
    }

    public static GCardInvitePrivate createCardInvite()
    {
        return new CardInvite();
    }

    public static GCardMemberPrivate createCardMember()
    {
        return new CardMember();
    }

    public static GCardMemberTicketPrivate createCardMemberTicket()
    {
        return new CardMemberTicketImpl();
    }

    public static GCardMemberDescriptorPrivate createCardMemberDescriptor()
    {
        return new CardMemberDescriptor();
    }

    public static GCardTicketBuilder createCardTicketBuilder(int originType)
    {
        return new CardTicketBuilderImpl(originType);
    }

    public static GCardTicketPrivate createCardTicket(int originType)
    {
        return new CardTicketData(originType);
    }

    public static GCardEventPrivate createCardEvent()
    {
        return new CardEventImpl();
    }

    public static GHandler createHandler()
    {
        // Delegates to the platform layer. HttpJob uses a handler of its own for postDelayed and
        // cancel on its timeout timer, and checks that handler for null before arming it.
        return HalFactory.createHandler();
    }

    public static GHttpConnection createHttpConnection()
    {
        // HttpJob.onProcess calls this at the start of every run. Each attempt, retries included,
        // therefore gets a fresh connection, and the previous one is replaced rather than reused.
        return HalFactory.createHttpConnection();
    }

    public static GMemoryCache createMemoryCache(int maxFillCapacity, int trimCapacity)
    {
        // Both capacities go to LruMemoryCache unchecked, so any limits on their range or relation
        // come from that class.
        return new LruMemoryCache(maxFillCapacity, trimCapacity);
    }

    public static GStorageUnit createStorage(Context context, String overrideId)
    {
        // As in createNotificationCenter, the holder wraps the application context, not the one
        // passed in.
        GContextHolder holder = HalFactory.createContextHolder(context.getApplicationContext());
        SettingsStore storage = new SettingsStore();
        // Storage is opened before it is returned, so callers receive a unit ready for use. The
        // two nulls and overrideId are passed straight to openStorage, which decides what they
        // mean.
        storage.openStorage(holder, null, null, overrideId);
        return storage;
    }

    public static GBriroto createBriroto(Context context, String apiBaseUrl, String apiKey, String brand)
    {
        // Builds the holder from the application context. Use the overload below when a holder
        // already exists, for example one made by HalFactory.
        GContextHolder holder = HalFactory.createContextHolder(context.getApplicationContext());
        return new ClientCore(holder, apiBaseUrl, apiKey, brand);
    }

    /**
     * Takes the holder as given, with no conversion of its context.
     */
    public static GBriroto createBriroto(GContextHolder holder, String apiBaseUrl, String apiKey, String brand)
    {
        return new ClientCore(holder, apiBaseUrl, apiKey, brand);
    }

    public static GImagePrivate createImage(GDrawable drawable)
    {
        // Same as calling createImage(null, drawable), since the image has no URL.
        return new ImageImpl(null, drawable);
    }

    public static GImagePrivate createImage(String url, GDrawable drawable)
    {
        return new ImageImpl(url, drawable);
    }

    public static void wipeUsers(Context context, String userId)
    {
        // The directory is opened with a null second argument and true as the third. If it comes
        // back null, nothing is deleted and nothing is reported, so the call does nothing at all.
        GDirectory root = HalFactory.openDirectory(context, null, true);
        if (null != root)
        {
            UserManager.deleteStore(root, userId);
        }
    }

    public static GAction createAction(String headerAction, String headerSrc, GPrimitive queryState,
            String url, GPrimitive postData)
    {
        return new InviteSerializer(headerAction, headerSrc, queryState, url, postData);
    }

    public static GInvite createInvite(int type, String value1, String value2, String value3)
    {
        // Sends three generic values to InviteImpl.create. The overload below sends name and
        // address to InviteImpl.createInvite, a separate helper.
        return InviteImpl.create(type, value1, value2, value3);
    }

    public static GInvite createInvite(int type, String name, String address)
    {
        return InviteImpl.createInvite(type, name, address);
    }

    public static GCardPrivate createCard()
    {
        return new Card();
    }

    public static GPerson createPerson(long id, String firstName, String lastName, String name, String company)
    {
        return new PersonLocal(id, firstName, lastName, name, company);
    }

    public static GCardPrivate createNewCard(String id, String token)
    {
        return Card.create(id, token);
    }

    public static GCardObjectInvite createCardObjectInvite(String token)
    {
        return new CardObjectInvite(token);
    }

    public static GCardObjectInvite createCardObjectInvite()
    {
        return new CardObjectInvite();
    }

    public static GCardObjectPoi createCardObjectPoi(GPoi poi)
    {
        // A null poi gives null rather than an empty card object. Callers that want an empty one
        // should use the overload with no arguments.
        if (poi != null) {
            return new PoiCardObject(poi);
        }
        return null;
    }

    public static GCardObjectPoi createCardObjectPoi()
    {
        return new PoiCardObject();
    }

    public static GCardObject createCardObject()
    {
        return new CardObjectImpl();
    }

    public static GPickupArrivalDataBuilder createPickupArrivalDataBuilder(GPickupArrivalData baseData)
    {
        return new PickupArrivalDataBuilder(baseData);
    }

    public static GPoiBuilder createPoiBuilder()
    {
        // Delegates with null, so the builder starts without an existing POI to copy from.
        return createPoiBuilder(null);
    }

    public static GPoiBuilder createPoiBuilder(GPoi poi)
    {
        return new PoiBuilder(poi);
    }

    public static GHealthReport createHealthReport(String context, GPrimitive details)
    {
        return new HealthReportImpl(context, details);
    }

    /**
     * testContext is passed to ApiStatusChecker unchanged.
     */
    public static GApiStatus createApiStatus(String testContext)
    {
        return new ApiStatusChecker(testContext);
    }

    public static PersistentChannel createPersistentChannel(GHandler handler)
    {
        return new PersistentChannel(handler);
    }

    /**
     * The mapping between state strings and numbers lives in TicketImpl. This method and
     * ticketStateEnumToString only forward to it, so both directions stay consistent by sharing
     * one class.
     */
    public static int ticketStateStringToEnum(String ticketStateString)
    {
        return TicketImpl.stringToState(ticketStateString);
    }

    public static String ticketStateEnumToString(int ticketState)
    {
        return TicketImpl.stateToString(ticketState);
    }

    public static String inviteTypeEnumToString(int inviteType)
    {
        // Invite-type names and numbers are mapped in InviteImpl. This method and
        // inviteTypeStringToEnum forward to it without handling unknown values themselves.
        return InviteImpl.typeToString(inviteType);
    }

    public static int inviteTypeStringToEnum(String inviteTypeString)
    {
        return InviteImpl.typeFromString(inviteTypeString);
    }

    public static int guessInviteType(String inviteTarget)
    {
        // The type is guessed from the address text by InviteImpl. The result depends on that
        // helper's rules for the string, not on any check here.
        return InviteImpl.guessTypeFromAddress(inviteTarget);
    }

    public static boolean isAddressRequired(int typeId)
    {
        return InviteImpl.isAddressRequired(typeId);
    }

    public static GAddress createAddress(String line1, String line2, String city, String state, String zip, String country)
    {
        return new AddressImpl(line1, line2, city, state, zip, country);
    }

    public static GUri createUri(String uriString)
    {
        // Parsing is done entirely by UriImpl.parse. This method adds nothing to its result or to
        // how it treats malformed input.
        return UriImpl.parse(uriString);
    }

    public static String generateReturnUri(GBriroto briroto, String scheme, GTicket ticket, String actionType, String fragmentTarget)
    {
        // All arguments go to UrlGenerator unchanged, and any checking of briroto, scheme or
        // ticket happens there.
        return UrlGenerator.generateReturnUri(briroto, scheme, ticket, actionType, fragmentTarget);
    }

    public static GJobQueue createJobQueue(GHandler handler)
    {
        // The queue gets the given handler at construction, so its scheduling depends on the
        // handler that the caller supplies.
        return new JobQueueImpl(handler);
    }
}
