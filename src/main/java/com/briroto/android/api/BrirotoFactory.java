package com.briroto.android.api;

import android.content.Context;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.GCardInvitePrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.LinkedAccountsManager;

/**
 *  Represents the Briroto Factory.
 *
 *  Through the Briroto Factory you can create instances of Briroto
 *  along with many of the other fundamental object types used by the
 *  SDK.
 */
public abstract class BrirotoFactory
{
    /**
     * Creates a Briroto object without a brand.
     * @param context The Android context.
     * @param baseUrl The address of the Briroto server.
     * @param apiKey The Briroto SDK key.
     * @return A Briroto object.
     */
    public static synchronized GBriroto createBriroto(Context context,
                                                      String baseUrl,
                                                      String apiKey)
    {
        // Passing a null brand defers to the four-argument overload, so this call also
        // returns the service's existing Briroto object when there is one.
        return createBriroto(context, baseUrl, apiKey, null);
    }

    /** Returns the Briroto object already held by the service, or creates a new one.
     @param context The Android context.
     @param baseUrl The address of the Briroto server.
     @param apiKey The Briroto SDK key.
     @param brand The brand of the client, which prefixes its stored files.
     @return A Briroto object. */
    public static synchronized GBriroto createBriroto(Context context,
                                                      String baseUrl,
                                                      String apiKey,
                                                      String brand)
    {
        // Use cached object over another "new" call if already created.
        GBrirotoPrivate briroto = BrirotoService._briroto;
        // When the service already holds an instance, it is returned as is and the arguments are
        // ignored, even if they differ from the ones it was created with.
        if (briroto != null)
        {
            return briroto;
        }

        // Only reached when the service holds no instance; whether the new object gets stored in
        // BrirotoService._briroto is left to LibFactory.
        return LibFactory.createBriroto(context, baseUrl, apiKey, brand);
    }

    /**
     * Create a new card invite object based on the specified invite.
     * @param invite Invite to assign to the card invite.
     * @return Card invite object.
     */
    public static GCardInvite createCardInvite(GInvite invite)
    {
        // The card invite is created empty and the invite is attached afterwards, so a null invite
        // gives a card invite with no invite set.
        GCardInvitePrivate cardInvite = LibFactory.createCardInvite();
        cardInvite.setInvite(invite);

        return cardInvite;
    }

    /**
     * Creates a new GAction instance.
     * @param id Action identifier.
     * @param method Name of the method to invoke.
     * @param args Arguments of the method call.
     * @param policy Expiration rule.
     * @param when Value associated with the expiration rule.
     * @return New GAction instance.
     */
    public static GAction createAction(String id, String method, GPrimitive args, String policy, GPrimitive when)
    {
        return LibFactory.createAction(id, method, args, policy, when);
    }

    /**
     * Creates a new GAddress instance.
     * @param address1 First line of street address.
     * @param address2 Second line of street address.
     * @param city City.
     * @param state State.
     * @param zip ZIP/postal code.
     * @param country Country.
     * @return New GAddress instance.
     */
    public static GAddress createAddress(String address1, String address2, String city, String state, String zip, String country)
    {
        return LibFactory.createAddress(address1, address2, city, state, zip, country);
    }

    /**
     * Creates a new GApiStatus instance.
     * @param value The status value.
     * @return New GApiStatus instance.
     */
    public static synchronized GApiStatus createApiStatus(String value)
    {
        return LibFactory.createApiStatus(value);
    }

    /**
     * Creates a new GArrivalTrigger object.
     * @param id Trigger identifier.
     * @param sendNow Whether the trigger is sent immediately.
     * @param ticket Parent ticket that will receive the trigger.
     * @param destination Ticket associated with the trigger.
     * @param action Action to be triggered.
     * @return New GArrivalTrigger instance.
     */
    public static GArrivalTrigger createArrivalTrigger(String id, boolean sendNow, GTicket ticket, GTicket destination, GPrimitive action)
    {
        return LibFactory.createArrivalTrigger(id, sendNow, ticket, destination, action);
    }

    /**
     * Creates a new GCard instance.
     * @param cardType Type of card.
     * @param cardData Card data.
     * @return New GCard instance.
     */
    public static GCard createCard(String cardType, String cardData)
    {
        return LibFactory.createNewCard(cardType, cardData);
    }

    /**
     * Creates a new GCardObjectInvite instance.
     * @param inviteId Briroto ID of the object.
     * @return New GCardObjectInvite instance.
     */
    public static GCardObjectInvite createCardObjectInvite(String inviteId)
    {
        return LibFactory.createCardObjectInvite(inviteId);
    }

    /**
     * Creates a new GCardObjectPoi instance.
     * @param poiId POI object.
     * @return New GCardObjectPoi instance.
     */
    public static GCardObjectPoi createCardObjectPoi(GPoi poiId)
    {
        return LibFactory.createCardObjectPoi(poiId);
    }

    /**
     * Creates a new GCardTicketBuilder instance.
     * @param cardType Type of the card.
     * @return New GCardTicketBuilder instance.
     */
    public static GCardTicketBuilder createCardTicketBuilder(int cardType)
    {
        return LibFactory.createCardTicketBuilder(cardType);
    }

    /**
     * Create a new chat message object.
     * @return Chat message object.
     */
    public static GChatMessage createChatMessage()
    {
        return LibFactory.createChatMessage();
    }

    /**
     * Creates a new GChronoTrigger object.
     * @param id Trigger identifier.
     * @param sendNow Whether the trigger is sent immediately.
     * @param ticket Parent ticket that will receive the trigger.
     * @param secs Time value of the trigger.
     * @return New GChronoTrigger instance.
     */
    public static GChronoTrigger createChronoTrigger(String id, boolean sendNow, GTicket ticket, long secs)
    {
        return LibFactory.createChronoTrigger(id, sendNow, ticket, secs);
    }

    /**
     * Creates a new GPrimitive containing an email account profile.
     * @param emailAddress Email address.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createEmailAccountProfile(String emailAddress)
    {
        return LinkedAccountsManager.createEmailAccountProfile(emailAddress);
    }

    /**
     * Creates a new GDepartureTrigger object.
     * @param id Trigger identifier.
     * @param sendNow Whether the trigger is sent immediately.
     * @param ticket Parent ticket that will receive the trigger.
     * @param destination Place associated with the trigger.
     * @param action Action to be triggered.
     * @return New GDepartureTrigger instance.
     */
    public static GDepartureTrigger createDepartureTrigger(String id, boolean sendNow, GTicket ticket, GPlace destination, GPrimitive action)
    {
        return LibFactory.createDepartureTrigger(id, sendNow, ticket, destination, action);
    }

    /**
     * Creates a new GEtaTrigger object.
     * @param id Trigger identifier.
     * @param sendNow Whether the trigger is sent immediately.
     * @param ticket Parent ticket that will receive the trigger.
     * @param secsAhead Time ahead of the ETA to trigger.
     * @param relationship Relationship between the ticket and the tracked ticket.
     * @param track Ticket that will be tracked.
     * @return New GEtaTrigger instance.
     */
    public static GEtaTrigger createEtaTrigger(String id, boolean sendNow, GTicket ticket, long secsAhead, int relationship, GTicket track)
    {
        return LibFactory.createEtaTrigger(id, sendNow, ticket, secsAhead, relationship, track);
    }

    /**
     * Creates a new GPrimitive containing an Evernote account profile.
     * @param token Evernote token.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createEvernoteAccountProfile(String token)
    {
        return LinkedAccountsManager.createEvernoteAccountProfile(token);
    }

    /**
     * Creates a new GPrimitive containing a Facebook account profile.
     * @param token Facebook token.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createFacebookAccountProfile(String token)
    {
        return LinkedAccountsManager.createFacebookAccountProfile(token);
    }

    /**
     * Creates a new GPoiBuilder instance.
     * @return New GPoiBuilder instance.
     */
    public static GPoiBuilder createPoiBuilder()
    {
        return LibFactory.createPoiBuilder();
    }

    /**
     * Creates a new GPoiBuilder instance.
     * @param poiToEdit Place object to modify.
     * @return New GPoiBuilder instance.
     */
    public static GPoiBuilder createPoiBuilder(GPoi poiToEdit)
    {
        return LibFactory.createPoiBuilder(poiToEdit);
    }

    /**
     * Creates a new GGeoTrigger object.
     * @param id Trigger identifier.
     * @param sendNow Whether the trigger is sent immediately.
     * @param ticket Parent ticket that will receive the trigger.
     * @param loc Latitude/longitude of the geofence.
     * @param radius Radius of the geofence.
     * @param minAccuracy Accuracy bound of a location report.
     * @return New GGeoTrigger instance.
     */
    public static GGeoTrigger createGeoTrigger(String id, boolean sendNow, GTicket ticket, GLatLng loc, double radius, int minAccuracy)
    {
        return LibFactory.createGeoTrigger(id, sendNow, ticket, loc, radius, minAccuracy);
    }

    /**
     * Creates a new GPrimitive containing a Google account profile.
     * @param token Google token.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createGoogleAccountProfile(String token)
    {
        return LinkedAccountsManager.createGoogleAccountProfile(token);
    }

    /**
     * Creates a new GPrimitive containing a Google server authorization profile.
     * @param token Authorization token.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createGoogleServerAuthorizationProfile(String token)
    {
        return LinkedAccountsManager.createGoogleServerAuthorizationProfile(token);
    }

    /**
     * Creates a new GHealthReport instance.
     * @param name Name for this report.
     * @param members Data for the report.
     * @return New GHealthReport instance.
     */
    public static GHealthReport createHealthReport(String name, GPrimitive members)
    {
        return LibFactory.createHealthReport(name, members);
    }

    /**
     * Creates a new GImage instance.
     * @param icon The drawable for this image.
     * @return New GImage instance.
     */
    public static GImage createImage(GDrawable icon)
    {
        return LibFactory.createImage(icon);
    }

    /**
     * Creates a new GInvite instance.
     * @param types Invite type.
     * @param address Address portion of this Invite.
     * @param name Associated name for the object, if known.
     * @return New GInvite instance.
     */
    public static GInvite createInvite(int types, String address, String name)
    {
        return LibFactory.createInvite(types, address, name);
    }

    /**
     * Create a new invite object.
     * @param inviteType Invite type.
     * @return Invite object.
     */
    public static GInvite createInvite(int inviteType,
                                       String accountKey,
                                       String dispName,
                                       String idCode)
    {
        return LibFactory.createInvite(inviteType, accountKey, dispName, idCode);
    }

    /**
     * Creates a new GPrimitive containing a pairing code profile.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createPairingCodeProfile()
    {
        return LinkedAccountsManager.createPairingCodeProfile();
    }

    /**
     * Creates a new GPrimitive containing a phone account profile.
     * @param phoneNumber Phone number.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createPhoneAccountProfile(String phoneNumber)
    {
        return LinkedAccountsManager.createPhoneAccountProfile(phoneNumber);
    }

    /**
     * Creates a new GPickupArrivalDataBuilder instance.
     * @return New GPickupArrivalDataBuilder instance.
     */
    public static GPickupArrivalDataBuilder createPickupArrivalDataBuilder()
    {
        // Passes null to LibFactory, so the builder starts with no existing data to edit.
        return LibFactory.createPickupArrivalDataBuilder(null);
    }

    /**
     * Creates a new GPlace instance.
     * @param latitude Latitude.
     * @param longitude Longitude.
     * @param name Name associated with the place.
     * @return New GPlace instance.
     */
    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        return LibFactory.createPlace(latitude, longitude, name);
    }

    /**
     * Creates a new public GInvite instance.
     * @param publicTicket Name of the public invite.
     * @return New GInvite instance.
     */
    public static GInvite createPublicInvite(String publicTicket)
    {
        // The invite type 7 is fixed here with a null address, and the given public ticket name
        // goes in as the invite name.
        return LibFactory.createInvite(7, null, publicTicket);
    }

    /**
     * Creates a new remote ETA trigger.
     * @param id Trigger identifier.
     * @param ahead Time ahead of the ETA to trigger.
     * @param shared First trigger flag.
     * @param middle Second trigger flag.
     * @param action Action associated with the remote trigger.
     * @return New GRemoteTrigger instance.
     */
    public static GRemoteTrigger createRemoteEtaTrigger(String id, long ahead, boolean shared, boolean middle, GAction action)
    {
        return LibFactory.createRemoteEtaTrigger(id, ahead, shared, middle, action);
    }

    /**
     * Creates a new remote geo trigger.
     * @param id Trigger identifier.
     * @param loc Latitude/longitude of the geofence.
     * @param radius Radius of the geofence.
     * @param sendNow Whether the trigger is sent immediately.
     * @param repeating Whether the trigger repeats.
     * @param action Action to be triggered.
     * @return New GGeoTrigger instance.
     */
    public static GGeoTrigger createRemoteGeoTrigger(String id, GLatLng loc, double radius, boolean sendNow, boolean repeating, GAction action)
    {
        return LibFactory.createRemoteGeoTrigger(id, loc, radius, sendNow, repeating, action);
    }

    /**
     * Creates a new GRoutePlanner instance.
     * @param briroto Parent Briroto API object.
     * @return New route planner.
     */
    public static GRoutePlanner createRoutePlanner(GBriroto briroto)
    {
        return LibFactory.createRoutePlanner(briroto);
    }

    /**
     * Create a new track builder object.
     * @return Track builder object.
     */
    public static GTrackBuilder createTrackBuilder()
    {
        return LibFactory.createTrackBuilder();
    }

    /**
     * Creates a new GPrimitive containing a Twitter account profile.
     * @param userId User id.
     * @param token Token.
     * @param tokenSecret Token secret.
     * @param screenName Screen name.
     * @return New GPrimitive instance.
     */
    public static GPrimitive createTwitterAccountProfile(String userId, String token, String tokenSecret, String screenName)
    {
        return LinkedAccountsManager.createTwitterAccountProfile(userId, token, tokenSecret, screenName);
    }

    /**
     * Creates a new GTicket instance.
     * @param duration Duration of the ticket.
     * @param message Message of the ticket.
     * @param destination Destination of the ticket.
     * @return New GTicket instance.
     */
    public static GTicket createTicket(long duration, String message, GPlace destination)
    {
        // The false flag is passed straight to LibFactory; the duration, message and destination
        // are then set one after another on the returned private ticket.
        GTicketPrivate ticket =LibFactory.createTicket(false);

        ticket.setDuration(duration);
        ticket.setMessage(message);
        ticket.setDestination(destination);

        return ticket;
    }

    /**
     * Create a new request ticket that carries the given invite.
     * @param ticket Ticket to set as the invite's request ticket.
     * @param invite Invite to add to the request.
     * @return Request ticket object.
     */
    public static GTicket createRequest(GTicket ticket, GInvite invite)
    {
        // The given ticket becomes the invite's request ticket before the invite is added, so the
        // invite already points at it when it joins the request.
        invite.setRequestTicket(ticket);
        // The request is a fresh ticket with zero duration, no message and no destination; its
        // only content is the invite.
        GTicket request = createTicket(0, null, null);
        request.addInvite(invite);

        return request;
    }
}
