package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

class UserImpl implements GUserPrivate
{
    ////////////////////////////////////////////////////////////////////////
    // Private Classes
    ////////////////////////////////////////////////////////////////////////

    private interface TicketComparator extends Comparator<GTicket> {}

    /**
     * Orders tickets for the active-ticket choice: tickets in state 16 sort ahead of all others,
     * then later start times sort first. After sorting, element 0 is the active ticket.
     */
    private static class TicketOrderComparator implements TicketComparator {
        public int compare(GTicket t1, GTicket t2) {
            // prioritize tickets in state 16 over all others
            boolean active1 = (t1.getState() == 16);
            // Ties on the state check fall through to start time, so two tickets both in state 16,
            // or both not, are ordered newest first.
            boolean active2 = (t2.getState() == 16);
            if( active1 != active2 ) {
                return ((active1) ? -1 : 1);
            }

            long startTime1 = t1.getStartTime();
            long startTime2 = t2.getStartTime();

            // newest tickets first, so longer ago start time means t2 is "less"
            if( startTime1 > startTime2 ) {
                // A larger start time is newer and sorts earlier, so 2000 vs 1000 returns -1 and
                // the ticket started at 2000 comes first.
                return -1;
            } else if( startTime1 < startTime2 ) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // GUserPrivate : Constructors
    ////////////////////////////////////////////////////////////////////////

    public UserImpl()
    {
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////

    private void updateActiveTicket()
    {
        // If no briroto is set then ignore any calls to orderChanged.
        if( null == _briroto )
        {
            return;
        }

        GTicket oldActiveTicket = _activeTicket;

        // The sort must run before element 0 is read, because the active ticket is simply the head
        // of the ordered list.
        _tickets.sort( _comparator );

        GTicketPrivate newActiveTicket = ( _tickets.size() > 0 ? (GTicketPrivate)_tickets.elementAt( 0 ) : null );

        // The "about to change" event is sent only when an old active ticket existed. Going from
        // none to a first ticket skips it but still raises the "new active" event below.
        if ((newActiveTicket != oldActiveTicket) && (null != oldActiveTicket)) {
            // Let folks know that the active ticket is about to change.
            eventsOccurred( _briroto, 3, 64, Helpers.wrapThis(this) );
        }

        // Record the new active ticket.
        _activeTicket = newActiveTicket;

        // Active standalone may have changed. Update.
        _activeStandaloneTicket = null;
        // The first standalone ticket in sorted order becomes the active standalone. This is reset
        // to null first, so with no standalone tickets it stays null.
        for( int ii = 0, size = _tickets.size(); ii < size; ++ii )
        {
            GTicketPrivate ticket = (GTicketPrivate)_tickets.elementAt( ii );
            if (ticket.isStandalone())
            {
                _activeStandaloneTicket = ticket;
                break;
            }
        }

        // Make sure the manager knows the order changed.
        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
        userManager.orderChanged();

        // If the active ticket in the group has changed, then we may need to merge tracks.
        if( _activeTicket != oldActiveTicket )
        {
            // There's an old active ticket and a new active ticket, time to move some things around.
            if(( null != oldActiveTicket ) && ( null != _activeTicket ))
            {
                // Both tracks are read before _activeTicket's track is merged, so the old ticket
                // keeps its own track object. Only the new one receives points and trimming.
                GTrackPrivate oldTrack = (GTrackPrivate)oldActiveTicket.getTrack();
                GTrackPrivate newTrack = (GTrackPrivate)_activeTicket.getTrack();
                long now = _briroto.getTime();
                long trackTrimLength = _briroto.getConfig().getTrackTrimLength();

                // Merge the track of the previously active ticket into the track of the newly active ticket.
                newTrack.merge( oldTrack, now );

                // Trim the track.
                newTrack.trim( now, false, trackTrimLength );

                // In tracking mode 1 the old ticket no longer needs its listeners.
                int userTrackingMode = userManager.getUserTrackingMode();
                // Listeners are dropped from the old ticket only in user tracking mode 1. In other
                // modes the old ticket keeps notifying.
                if( 1 == userTrackingMode )
                {
                    // Drop all listeners of the old ticket.
                    CommonSink.removeAllListeners( oldActiveTicket );
                }
            }

            // Let folks know that there's a new active ticket.
            eventsOccurred( _briroto, 3, 2, Helpers.wrapThis(this) );

            // See if we need to start posting on account of this state change.
            _briroto.eventsOccurred( _briroto, 1, 8192, null );
            // Posting starts only when every condition holds: an active ticket exists and is not
            // completed, the user manager has started, and posting is allowed.
            if( null != _activeTicket && (( !_activeTicket.isCompleted()) && ( userManager.isStarted()) && _briroto.okToPost() ))
            {
                // Start posting with an initial delay of 5 seconds.
                _briroto.getServerPost().doPost(5000);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // GUserPrivate : Internal Methods
    ////////////////////////////////////////////////////////////////////////

    public void addTicket(GTicketPrivate ticket)
    {
        // Add it to the ticket list.
        _tickets.addElement( ticket );
        // Set ticket up with core.
        ticket.setBriroto( _briroto, Helpers.wrapThis(this) );
        // Add to invite index.
        if (null != _briroto)
        {
            // The invite index is kept only while this user is attached to a Briroto.
            // setBriroto(null) removes tickets through removeTicket so the index stays consistent.
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.addTicketToInviteIndex(Helpers.wrapThis(this), ticket);
        }
        // Let folks know about the new ticket.
        eventsOccurred( _briroto, 3, 4, ticket );
        // Adding the ticket could update the active ticket.
        updateActiveTicket();
    }

    /**
     * Fills this user from a server primitive. An empty or missing id leaves the current id
     * untouched, while nickname and avatar fields are overwritten even when absent.
     */
    public void decode(GPrimitive primitive)
    {
        // UID
        String id = primitive.getString(Helpers.staticString("ow"));
        if( !Helpers.isEmpty( id ))
        {
            setId(id);
        }

        // Nickname and avatar.
        _nickname = primitive.getString(Helpers.staticString("nn"));
        _nicknameSynced = primitive.getBool(Helpers.staticString("nns"));
        _avatar.setUrl(primitive.getString(Helpers.staticString("au")));
        _avatar.setHashCode(primitive.getString(Helpers.staticString("ausha")));

        // Location
        GPrimitive location = primitive.get( Helpers.staticString("loc") );
        if( null != location )
        {
            Location locObj = new Location();
            locObj.decode( location );
            setLocation( locObj );
        }

        // Inflate any provided tickets.
        GPrimitive tickets = primitive.get( Helpers.staticString("tickets") );
        if( null != tickets )
        {
            for( int ii = 0, size = tickets.size(); ii < size; ++ii )
            {
                GPrimitive ticketPrimitive = tickets.get( ii );
                TicketImpl ticket = new TicketImpl(true);
                ticket.decode( ticketPrimitive );
                // Each ticket goes through addTicket, which re-sorts and may raise active-ticket
                // events once per ticket in the array.
                addTicket( ticket );
            }
        }

        // Grab initial proximate location if needed.
        if (null != _location)
        {
            // When the first ticket's track is still empty, the decoded location seeds it with one
            // point. Element 0 is the active ticket only if a Briroto was set during addTicket.
            if (_tickets.size() > 0)
            {
                GTrackPrivate track = (GTrackPrivate)_tickets.elementAt(0).getTrack();
                if (0 == track.length())
                {
                    track.addCore(_location);
                }
            }
        }
    }

    /**
     * Writes the fields that decode reads, under the same keys. Empty values are skipped, but
     * "nns" is always written.
     */
    public void encode(GPrimitive primitive, int mode)
    {
        // Only encode uid if it has already been set.
        if ( !Helpers.isEmpty( _id ))
        {
            primitive.put(Helpers.staticString("ow"), _id);
        }

        // Nick name
        if (( !Helpers.isEmpty( _nickname )))
        {
            primitive.put( Helpers.staticString("nn"), _nickname);
        }
        // Nick name sync state (will always be set)
        primitive.put( Helpers.staticString("nns"), _nicknameSynced );

        // Avatar
        String url = _avatar.getUrl();
        if( !Helpers.isEmpty( url ))
        {
            // URL
            primitive.put( Helpers.staticString("au"), url );
            // Hash (only encoded along with the URL)
            String sha256 = _avatar.getHashCode();
            // The hash is written only inside the URL branch, so a hash without a URL is never
            // encoded.
            if( !Helpers.isEmpty( sha256 ))
            {
                primitive.put( Helpers.staticString("ausha"), sha256 );
            }
        }

        if( null != _location )
        {
            GPrimitive location = new Primitive( 2 );
            ((GLocationPrivate)_location).encode( location, mode );
            primitive.put( Helpers.staticString("loc"), location );
        }

        // Include standalone tickets when the mode asks for them.
        if( 0 !=( 1 & mode ))
        {
            // The "tickets" array is written whenever bit 1 of mode is set, even when it ends up
            // empty because no ticket is standalone.
            int ticketsCount = _tickets.size();
            GPrimitive ticketArray = new Primitive( 1 );
            for( int ii = 0; ii < ticketsCount; ++ii )
            {
                GTicketPrivate ticket = (GTicketPrivate)_tickets.elementAt( ii );
                if( ticket.isStandalone() )
                {
                    GPrimitive ticketPrimitive = new Primitive( 2 );
                    ticket.encode( ticketPrimitive, mode );
                    ticketArray.put( ticketPrimitive );
                }
            }
            primitive.put( Helpers.staticString("tickets"), ticketArray );
        }
    }

    public GTicket findTicketByInviteCode( String code )
    {
        // Try to clean it up.
        String clean = TicketCode.cleanupInviteCode( code );
        // A code that fails cleanup can match nothing, so null is returned at once.
        if( null == clean )
        {
            return null;
        }

        // Return the ticket whose code matches the cleaned up code.
        for( int ii = 0, size = _tickets.size(); ii < size; ++ii )
        {
            GTicket ticket = _tickets.elementAt( ii );
            String ticketCode = ticket.getCode();
            // The comparison uses the cleaned code, so callers may pass a raw code with
            // formatting.
            if( !Helpers.isEmpty( ticketCode ) && clean.equals( ticketCode) )
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Other users always report as synced. Only the self user asks the avatar uploader.
     */
    public boolean isAvatarSynced()
    {
        if( _self )
        {
            GBrirotoPrivate briroto = getBriroto();
            if( null != briroto )
            {
                return briroto.getAvatarUploader().isAvatarSynced();
            }
        }

        return true;
    }

    public boolean isUploadingAvatar()
    {
        if( _self )
        {
            GBrirotoPrivate briroto = getBriroto();
            if( null != briroto )
            {
                return briroto.getAvatarUploader().isUploadingAvatar();
            }
        }

        return false;
    }

    /**
     * Copies only the non-empty fields from user. An empty nickname or avatar URL leaves the
     * current value, and a null location keeps the stored one.
     */
    public void merge(GUserPrivate user, GBrirotoPrivate briroto)
    {
        int mask = 0;

        // Merge in new nickname if any was provided.
        String nickname = user.getNickname();
        if( !Helpers.isEmpty( nickname ) )
        {
            _nickname = nickname;
            _nicknameSynced = user.isNicknameSynced();
            // Bit 1 is the nickname-changed event. The avatar change is announced separately on
            // the image, so it adds nothing to mask.
            mask |= 1;
        }

        // Update the avatar if it has changed.
        GImagePrivate avatar = (GImagePrivate)user.getAvatar();
        String url = avatar.getUrl();
        if (!Helpers.isEmpty(url))
        {
            // Only update the avatar if the URL has changed.
            String currentUrl = _avatar.getUrl();
            // An unchanged URL skips the update, so a new hash arriving with the same URL is
            // ignored.
            if (Helpers.isEmpty(currentUrl) || (!currentUrl.equals(url)))
            {
                // Record the new avatar details.
                _avatar.setUrl(url);
                _avatar.setHashCode(avatar.getHashCode());
                _avatar.setState(0);
                // Notify about the avatar state change.
                _avatar.eventsOccurred( briroto, 7, 1, _avatar );
            }
        }

        // If there's a location provided, update that also.
        GLocation location = user.getLocation();
        if (null != location)
        {
            setLocation(location);
        }

        // If there's a mask of events, we should issue them now.
        if (0 != mask)
        {
            // If the briroto object is set (i.e. we're managed), then we should issue the events.
            if (null != _briroto)
            {
                // These events fire only while attached to a Briroto, but the nickname above was
                // already applied either way.
                eventsOccurred(_briroto, 3, mask, Helpers.wrapThis(this));
                // We've changed server stuff, update on the next post.
                _briroto.getServerPost().rememberEvents(8192);
            }
        }
    }

    public void removeReference()
    {
        // Decrement the reference count and check to see if we should
        // give up our Briroto and tickets.
        _referenceCount--;
        // Only an exact drop to 0 unregisters the user. Extra calls push the count negative and
        // never trigger removal again.
        if( 0 == _referenceCount )
        {
            if (null != _briroto)
            {
                GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
                userManager.removeUser(Helpers.wrapThis(this));
            }
        }
    }

    /**
     * Detaches the ticket and removes it from the list without re-sorting, since removal keeps the
     * remaining order.
     */
    public void removeTicket( GTicketPrivate ticket )
    {
        // Disassociate the ticket with the Briroto.
        ticket.setBriroto( null, null );
        // Remove the ticket from our list.
        _tickets.removeElement( ticket );
        // no need to do tickets.sort for this operation
        if (null != _briroto)
        {
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.removeTicketFromInviteIndex( ticket );
        }
        // Let folks know that they were taken away from us.
        eventsOccurred( _briroto, 3, 8, ticket );
        // Removing the active or active standalone ticket requires an update.
        if (ticket == _activeTicket || ticket == _activeStandaloneTicket)
        {
            // The active ticket is recomputed only when the removed ticket was one of the cached
            // ones. Otherwise the cached references stay valid.
            updateActiveTicket();
        }
    }

    public boolean setAvatar(GDrawable drawable)
    {
        // Changing it is only valid for self.
        if (_self && (null != _briroto))
        {
            // Make sure we've established glympses history.
            if( _briroto.getHistoryManager().isSynced() )
            {
                // Make sure we have a valid image.
                if( null == drawable )
                {
                    return false;
                }

                // Make sure we're allowed to start posting.
                if( !_briroto.getConsentManager().hasConsent() )
                {
                    return false;
                }

                // Scale the image.
                GDrawablePrivate imageObj = (GDrawablePrivate)drawable;
                // The avatar is scaled to a 320 by 320 box before upload.
                imageObj.setScale( true, 3, 320, 320 );

                // Avatar compression requires extra parameters.
                imageObj.setCompression( 1, 80 );

                // The result of the upload request indicates its success or failure.
                return _briroto.getAvatarUploader().uploadAvatar( imageObj );
            }
        }

        // Cannot set avatar.
        return false;
    }

    /**
     * Attaching passes the Briroto to every ticket, then recomputes the active ticket. Detaching
     * unloads the avatar and removes every ticket, which also clears the invite index and raises
     * removal events.
     */
    public void setBriroto(GBrirotoPrivate briroto)
    {
        // If we're unsetting the Briroto, then we need to make sure we
        // remove and unset every ticket that we manage as well.
        if( null == briroto )
        {
            // Unload the avatar image to remove all references.
            _avatar.unload();
            // Clear the active ticket cached values.
            _activeTicket = null;
            // The caches are cleared before removal. Because of this, removeTicket's active check
            // does not match and no re-sort runs during teardown.
            _activeStandaloneTicket = null;
            // Actively remove tickets in lists.
            while (_tickets.size() > 0)
            {
                // Each pass removes index 0 through removeTicket, which shrinks the list, so the
                // loop ends when the list is empty.
                removeTicket((GTicketPrivate)_tickets.elementAt(0));
            }
        }
        else
        {
            // Setting the Briroto just requires assigning it to any ticket we manage.
            GUserPrivate user = Helpers.wrapThis(this);
            for( int ii = 0, size = _tickets.length(); ii < size; ++ii )
            {
                GTicketPrivate ticket = (GTicketPrivate)_tickets.elementAt( ii );
                ticket.setBriroto(briroto, user );
            }
        }

        // Remember the provided Briroto object.
        _briroto = briroto;

        // Force an order check if we have been associated with a Briroto.
        if (null != _briroto)
        {
            updateActiveTicket();
        }
    }

    /**
     * Only the self user, attached and with history synced, can rename. A name that is empty or
     * equal to the current one returns false with no event.
     */
    public boolean setNickname(String nickname)
    {
        // Changing it is only valid for self.
        if (_self && (null != _briroto))
        {
            // Make sure we've established glympses history.
            if( _briroto.getHistoryManager().isSynced() )
            {
                // Need a valid name here. If it is truly new, then continue processing.
                if (( !Helpers.isEmpty( nickname ) ) && ( !Helpers.safeEquals( _nickname, nickname ) ))
                {
                    // Make sure we have consent before we allow this to start.
                    if( !_briroto.getConsentManager().hasConsent() )
                    {
                        return false;
                    }

                    // Capture the old nickname for searching later.
                    String oldNickname = getNickname();

                    // Need to limit length to the acceptable range.
                    setNicknameCore( Helpers.substrlen( nickname, 0, _briroto.getConfig().getMaximumNicknameLength() ) );

                    GUserPrivate user = Helpers.wrapThis(this);

                    // Sure something changed.
                    eventsOccurred( _briroto, 3, 1, user );

                    // definitely got a new nickname
                    _nicknameSynced = false;

                    // Save and record the change with the user manager.
                    GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
                    userManager.save();
                    // The pre-change nickname is passed so the manager can find the record stored
                    // under the old name.
                    userManager.modifyUser(user, oldNickname, Helpers.staticString("set"));

                    // Nickname has changed.
                    return true;
                }
            }
        }

        // Cannot set nickname.
        return false;
    }

    /**
     * Returns false for the self user, when detached, or when there is no standalone ticket.
     * Otherwise the user manager drops this standalone user.
     */
    public boolean stopWatching()
    {
        // Only other users can be stopped from being watched.
        if (_self || (null == _briroto))
        {
            return false;
        }

        // We need to have a valid standalone ticket to be able to stop watching.
        if (null == _activeStandaloneTicket)
        {
            return false;
        }

        // We want to stop watching this user.
        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
        userManager.removeStandaloneUser(Helpers.wrapThis(this));
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    // GUser : Public Methods
    ////////////////////////////////////////////////////////////////////////

    public boolean addListener( GEventListener listener )
    {
        return _sink.addListener( listener );
    }

    public void addReference()
    {
        // Increase our reference count.
        _referenceCount++;
    }

    public void associateContext( long contextId, Object context )
    {
        _sink.associateContext( contextId, context );
    }

    public void clearContext( long contextId )
    {
        _sink.clearContext( contextId );
    }

    public void deriveContext( GEventSink parent )
    {
        _sink.deriveContext( parent );
    }

    public void eventsOccurred( GBriroto briroto, int type, int mask, Object extra )
    {
        _sink.eventsOccurred( Helpers.wrapThis(this), briroto, type, mask, extra );
    }

    public GTicket getActive()
    {
        return _activeTicket;
    }

    public GTicket getActiveStandalone()
    {
        return _activeStandaloneTicket;
    }

    public boolean isSelf()
    {
        return _self;
    }

    public GImage getAvatar()
    {
        return _avatar;
    }

    public Object getContext( long contextId )
    {
        return _sink.getContext( contextId );
    }

    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    public String getId()
    {
        return _id;
    }

    public GLocation getLocation()
    {
        return _location;
    }

    public GImage getLogo()
    {
        return _logo;
    }

    public String getNickname()
    {
        return _nickname;
    }

    public String getPrimaryColor()
    {
        return _primaryColor;
    }

    public String getSecondaryColor()
    {
        return _secondaryColor;
    }

    public GArray<GTicket> getTickets()
    {
        return _tickets;
    }

    public boolean hasContext( long contextId )
    {
        return _sink.hasContext( contextId );
    }

    public void inviteCreated(GTicket ticket, GInvite invite)
    {
    }

    public void inviteRemoved(GTicket ticket, GInvite invite)
    {
    }

    public boolean isNicknameSynced() {
        return _nicknameSynced;
    }

    public void orderChanged()
    {
        updateActiveTicket();
    }

    public boolean removeListener( GEventListener listener )
    {
        return _sink.removeListener( listener );
    }

    public void setId(String id)
    {
        /// Remember the specified ID
        _id = id;
    }

    public void setLocation(GLocation location)
    {
        _location = location;
    }

    public void setNicknameCore(String nickname)
    {
        _nickname = nickname;
    }

    public void setNicknameSynced(boolean nicknameSynced)
    {
        _nicknameSynced = nicknameSynced;
    }

    public void setPrimaryColor(String primaryColor)
    {
        _primaryColor = primaryColor;
    }

    public void setSecondaryColor(String secondaryColor)
    {
        _secondaryColor = secondaryColor;
    }

    public void setSelf(boolean self)
    {
        // This is our own internal user.
        _self = self;
    }

    ////////////////////////////////////////////////////////////////////////
    // Member Values
    ////////////////////////////////////////////////////////////////////////

    private boolean _self = false;
    private GBrirotoPrivate _briroto;
    private String _id = null;
    private String _nickname = null;
    private boolean _nicknameSynced = true;
    private GImagePrivate _avatar = new ImageImpl();
    private GImagePrivate _logo = new ImageImpl();
    private String _primaryColor = null;
    private String _secondaryColor = null;
    private GVector< GTicket > _tickets = new GVector< GTicket >();
    private GLocation _location = null;
    private Comparator<GTicket> _comparator = new TicketOrderComparator();
    private GTicketPrivate _activeTicket = null;
    private GTicketPrivate _activeStandaloneTicket = null;
    private int _referenceCount = 0;
    private CommonSink _sink = new CommonSink( Helpers.staticString("User") );
}
