/*
 * Keeps a user's favorite tickets as a cached blob, holding a favorites array and a next-tag
 * counter, plus a queue of pending add, move and remove operations, each stamped with an
 * increasing operation index. A local change is appended to the queue and applied to the blob at
 * once. The ticket list is then rebuilt from the blob, the queued operations are posted to the
 * server along with the blob and its version, and the whole state is written to the synced store.
 * When a server blob arrives through updateFavorites, mergeOperations replays onto it only the
 * operations newer than the index the server reports, remapping their tags, and the result is
 * saved and an update event posted. The public calls load lazily on first use and rely on start
 * having set the Briroto instance and on load(contextHolder, key) having opened both stores; a
 * legacy store found without a synced store is migrated once into add operations.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/** @hide */
@SuppressWarnings("all")
class FavoritesManagerImpl
    implements GFavoritesManagerPrivate
{
    //=========================================================================
    // ListenerProvider Implementation
    //=========================================================================

    @Override public boolean addListener(GEventListener listener) { return sink.addListener(listener); }
    @Override public boolean removeListener(GEventListener listener) { return sink.removeListener(listener); }
    @Override public GArray<GEventListener> getListeners() { return sink.getListeners(); }

    //=========================================================================
    // ContextProvider Implementation
    //=========================================================================

    @Override public void associateContext(long id, Object wrapped) { sink.associateContext(id, wrapped); }
    @Override public void clearContext(long id) { sink.clearContext(id); }
    @Override public void deriveContext(GEventSink sink) { this.sink.deriveContext(sink); }
    @Override public Object getContext(long id) { return sink.getContext(id); }
    @Override public Enumeration<Long> getContextKeys() { return sink.getContextKeys(); }
    @Override public boolean hasContext(long id) { return sink.hasContext(id); }

    //=========================================================================
    // FavoritesManagerImpl Implementation
    //=========================================================================

    private GPrimitive createAddOperation(long tag, GPrimitive ticket)
    {
        // Each operation takes the current m_nextOperation as its index and post-increments it, so
        // indices rise in creation order; mergeOperations relies on this to drop the operations
        // the server has already absorbed.
        GPrimitive operation = new Primitive(2);
        // The add carries the serialized ticket itself; applyOperation later writes the tag into
        // that ticket primitive before inserting it at the front of the favorites array.
        operation.put(Helpers.staticString(ACTION), Helpers.staticString(ADDITION));
        operation.put(Helpers.staticString(TAG), tag);
        operation.put(Helpers.staticString(TICKET), ticket);
        operation.put(Helpers.staticString(OPERATION_INDEX), m_nextOperation++);
        return operation;
    }

    /**
     * A move is resolved by tag in applyOperation, so it targets the entry itself rather than
     * whatever sits at an index; location is the index the entry is reinserted at after it has
     * been taken out.
     */
    private GPrimitive createMoveOperation(long tag, int location)
    {
        GPrimitive operation = new Primitive(2);
        operation.put(Helpers.staticString(ACTION), Helpers.staticString(MOVE));
        operation.put(Helpers.staticString(TAG), tag);
        operation.put(Helpers.staticString(LOCATION), location);
        operation.put(Helpers.staticString(OPERATION_INDEX), m_nextOperation++);
        return operation;
    }

    /**
     * A remove carries only the tag; when applyOperation finds no entry with that tag, the blob is
     * left unchanged.
     */
    private GPrimitive createRemoveOperation(long tag)
    {
        GPrimitive operation = new Primitive(2);
        operation.put(Helpers.staticString(ACTION), Helpers.staticString(REMOVE));
        operation.put(Helpers.staticString(TAG), tag);
        operation.put(Helpers.staticString(OPERATION_INDEX), m_nextOperation++);
        return operation;
    }

    /**
     * Inverse of ticketToPrimitive: duration, message and name are always read, while destination
     * and invites are read only when their keys exist, and each invite's request ticket is decoded
     * by recursion. The tag that applyOperation writes into stored tickets is not read back, which
     * is why getTagAt reads tags from the blob rather than from m_favorites.
     */
    private static GTicketPrivate primitiveToTicket(GPrimitive source)
    {
        String name = Helpers.staticString(NAME);
        TicketImpl ticket = new TicketImpl(false);
        ticket.setDuration(source.getLong(Helpers.staticString(DURATION)));
        ticket.setMessage(source.getString(Helpers.staticString(MESSAGE)));
        // The same name key is used for the ticket, its destination and each invite.
        ticket.setName(source.getString(name));
        GPrimitive destination = source.get(Helpers.staticString(DESTINATION));
        if (destination != null) {
            ticket.setDestination(new PlaceImpl(
                destination.getDouble(Helpers.staticString(LATITUDE)),
                destination.getDouble(Helpers.staticString(LONGITUDE)),
                destination.getString(name)));
        }
        GPrimitive invites = source.get(Helpers.staticString(INVITES));
        if (invites != null) {
            String type = Helpers.staticString(TYPE);
            String subtype = Helpers.staticString(SUB_TYPE);
            String address = Helpers.staticString(ADDRESS);
            String visibility = Helpers.staticString(VISIBILITY);
            String reference = Helpers.staticString(REFERENCE);
            String request = Helpers.staticString(REQUEST);
            for (int i = 0, len = invites.size(); i < len; i++) {
                GPrimitive invite = invites.get(i);
                InviteImpl outgoingInvite = new InviteImpl();
                outgoingInvite.setType(InviteImpl.typeFromString(invite.getString(type)));
                outgoingInvite.setSubtype(invite.getString(subtype));
                outgoingInvite.setName(invite.getString(name));
                outgoingInvite.setAddress(invite.getString(address));
                outgoingInvite.setVisible(invite.getBool(visibility));
                outgoingInvite.setReference(invite.getString(reference));
                GPrimitive requestTicket = invite.get(request);
                if (requestTicket != null) {
                    outgoingInvite.setRequestTicket(primitiveToTicket(requestTicket));
                }
                ticket.addInviteCore(outgoingInvite);
            }
        }
        return ticket;
    }

    /**
     * Serializes a ticket into the form used inside add operations and the saved draft. Null
     * strings are left out rather than written. The destination is cast to GPlacePrivate and each
     * invite to GInvitePrivate, so a ticket built from other implementations of those interfaces
     * throws ClassCastException.
     */
    private static GPrimitive ticketToPrimitive(GTicketPrivate source)
    {
        String name = Helpers.staticString(NAME);
        GPrimitive primitive = new Primitive(2);
        primitive.put(Helpers.staticString(DURATION), source.getDuration());
        if (source.getMessage() != null) {
            primitive.put(Helpers.staticString(MESSAGE), source.getMessage());
        }
        if (source.getName() != null) {
            primitive.put(name, source.getName());
        }
        GPlacePrivate destination = (GPlacePrivate) source.getDestination();
        if (destination != null) {
            GPrimitive sourceDestination = new Primitive(2);
            sourceDestination.put(Helpers.staticString(LATITUDE), destination.getLatitude());
            sourceDestination.put(Helpers.staticString(LONGITUDE), destination.getLongitude());
            if (destination.getName() != null) {
                sourceDestination.put(name, destination.getName());
            }
            primitive.put(Helpers.staticString(DESTINATION), sourceDestination);
        }
        GArray<GInvite> invites = source.getInvites();
        int numInvites = invites.length();
        // The invites key is written only when at least one invite exists, which matches the null
        // check on that key in primitiveToTicket.
        if (numInvites > 0) {
            String type = Helpers.staticString(TYPE);
            String subtype = Helpers.staticString(SUB_TYPE);
            String address = Helpers.staticString(ADDRESS);
            String visibility = Helpers.staticString(VISIBILITY);
            String reference = Helpers.staticString(REFERENCE);
            String request = Helpers.staticString(REQUEST);
            GPrimitive sourceInvites = new Primitive(1);
            for (int i = 0; i < numInvites; ++i) {
                GInvitePrivate invite = (GInvitePrivate) invites.at(i);
                GPrimitive sourceInvite = new Primitive(2);
                sourceInvite.put(type, InviteImpl.typeToString(invite.getType()));
                if (invite.getSubtype() != null) {
                    sourceInvite.put(subtype, invite.getSubtype());
                }
                if (invite.getName() != null) {
                    sourceInvite.put(name, invite.getName());
                }
                if (invite.getAddress() != null) {
                    sourceInvite.put(address, invite.getAddress());
                }
                sourceInvite.put(visibility, invite.isVisible());
                if (invite.getReference() != null) {
                    sourceInvite.put(reference, invite.getReference());
                }
                // Nested request tickets are serialized by recursion, mirroring the recursive
                // decode.
                if (invite.getRequestTicket() != null) {
                    sourceInvite.put(
                        request,
                        ticketToPrimitive((GTicketPrivate)invite.getRequestTicket()));
                }
                sourceInvites.put(sourceInvite);
            }
            primitive.put(Helpers.staticString(INVITES), sourceInvites);
        }
        return primitive;
    }

    /**
     * Both stores start unopened, and load(contextHolder, key) opens them. m_favorites stays null
     * here, and the public methods test for that null to trigger the lazy private load().
     */
    public FavoritesManagerImpl()
    {
        m_favoritesStore = new SettingsStore();
        m_syncedStore = new SettingsStore();
        sink = new CommonSink(Helpers.staticString(CLASSNAME));
        m_nextOperation = 0;
    }

    /**
     * Adds only what is missing, so an existing blob keeps its contents; a fresh blob starts with
     * an empty favorites array and next tag 1.
     */
    private void ensureBlob()
    {
        if (m_blob == null) {
            m_blob = new Primitive(2);
        }
        String favorites = Helpers.staticString(FAVORITES);
        if (!m_blob.hasKey(favorites)) {
            GPrimitive array = new Primitive(1);
            m_blob.put(favorites, array);
        }
        String nextTag = Helpers.staticString(NEXT_TAG);
        if (!m_blob.hasKey(nextTag)) {
            m_blob.put(nextTag, 1L);
        }
    }

    /**
     * Replaces m_favorites with a new vector decoded from the blob in stored order. Because adds
     * insert at index 0, the newest favorite comes first. A list handed out earlier by
     * getFavorites is a separate object and does not see the change.
     */
    private void rebuildFavorites()
    {
        m_favorites = new GVector<GTicket>();
        ensureBlob();
        GPrimitive ary = m_blob.get(Helpers.staticString(FAVORITES));
        for (int i = 0, len = ary.size(); i < len; i++) {
            GTicketPrivate ticket = primitiveToTicket(ary.get(i));
            m_favorites.addElement(ticket);
        }
    }

    /**
     * Reads the tag from the blob entry, since decoded tickets do not carry it. Returns -1 when
     * the blob has no favorites array, ary.get yields null, or the entry has no tag.
     */
    private long getTagAt(int index)
    {
        String tagString = Helpers.staticString(TAG);
        GPrimitive ary = m_blob.get(Helpers.staticString(FAVORITES));
        GPrimitive obj = (ary != null) ? ary.get(index) : null;
        if (obj != null && obj.hasKey(tagString)) {
            return obj.getLong(tagString);
        }
        return -1;
    }

    /**
     * Queues a remove for the entry's tag through appendOperation, which rebuilds, posts and saves
     * immediately. Returns false and changes nothing when no tag is found.
     */
    private boolean removeAt(int index)
    {
        long tag = getTagAt(index);
        if (tag >= 0) {
            appendOperation(createRemoveOperation(tag));
            return true;
        }
        return false;
    }

    /**
     * Converts the legacy store: the old draft under "dr" is decoded with TicketImpl.decode, and
     * each saved favorite becomes an add operation with a fresh tag. It needs m_operations to be
     * non-null, which load sets to an empty queue just before calling it.
     */
    private void migrateLegacyStore()
    {
        GPrimitive favorites = m_favoritesStore.load();
        if (favorites == null) {
            return;
        }
        // Read draft
        GPrimitive draft = favorites.get(Helpers.staticString(DRAFT));
        if (draft != null) {
            TicketImpl draftTicket = new TicketImpl(false);
            draftTicket.decode(draft);
            m_draft = draftTicket;
        }
        // Read saved
        GPrimitive saved = favorites.get(Helpers.staticString(FAVS));
        if (saved != null) {
            ensureBlob();
            long version = m_blob.getLong(Helpers.staticString(NEXT_TAG));
            // Runs from last to first because each add inserts at index 0, so the replayed order
            // matches the legacy order. Example: legacy [A, B, C] gives C tag n, B tag n+1 and A
            // tag n+2, and the blob ends as [A, B, C].
            for (int i = saved.size() - 1; i >= 0; --i) {
                GPrimitive favorite = saved.get(i);
                TicketImpl legacyTicket = new TicketImpl(false);
                legacyTicket.decode(favorite);
                // Here version is the tag counter read from next_tag, not a blob version.
                GPrimitive operation = createAddOperation(version, ticketToPrimitive(legacyTicket));
                // Queuing and applying directly, instead of through appendOperation, means the
                // list is rebuilt and the operations are posted once after the loop rather than
                // once per entry.
                m_operations.put(operation);
                applyOperation(m_blob, operation);
                ++version;
            }
            // Stores the next free tag so later adds continue after the migrated tags.
            m_blob.put(Helpers.staticString(NEXT_TAG), version);
            sendPendingOperations();
        }
    }

    /**
     * The synced store wins when it exists: the legacy store is deleted, and the blob, version,
     * queue and next operation index are restored from the synced store. Otherwise the queue
     * starts empty, and if only the legacy store exists it is migrated and saved, so the synced
     * store exists on the next run.
     */
    private void load()
    {
        // Prefer the synced store and drop the legacy store once it exists
        if (m_syncedStore.exists()) {
            if (m_favoritesStore.exists()) {
                m_favoritesStore.remove();
            }
            GPrimitive store = m_syncedStore.load();
            m_blob =
                store.get(Helpers.staticString(BLOB));
            // This version string is what checkFavoritesVersion compares against the server's
            // version.
            m_blobVersion =
                store.getString(Helpers.staticString(BLOB_VERSION));
            m_operations =
                store.get(Helpers.staticString(OPERATIONS));
            m_nextOperation =
                store.getLong(Helpers.staticString(NEXT_OPERATION));
            // Read draft if it exists
            GPrimitive snapshot =
                store.get(Helpers.staticString(SYNCED_DRAFT));
            if (snapshot != null) {
                m_draft = primitiveToTicket(snapshot);
            }
        } else {
            m_operations = new Primitive(1);
            if (m_favoritesStore.exists()) {
                migrateLegacyStore();
                save();
            }
        }
        // This call makes m_favorites non-null, so later public calls skip load. It also re-posts
        // any operations still queued from a previous session. When neither store exists,
        // ensureBlob inside rebuildFavorites creates the blob.
        sendPendingOperations();
    }

    /**
     * Rebases the local queue onto a server blob. index is the newest operation index the server
     * has applied: queued operations at or below it are dropped, and later ones are replayed onto
     * the server blob. Unsent adds took tags from the old next_tag, which the server may already
     * have used. So from the first unsent add onward, every tag at or above that add's tag is
     * shifted to start at the server's next_tag. The update must contain a favorites array
     * whenever an operation is replayed.
     */
    private void mergeOperations(GPrimitive update, String version, long index)
    {
        String tag = Helpers.staticString(TAG);
        String nextTag = Helpers.staticString(NEXT_TAG);
        String operationIndex = Helpers.staticString(OPERATION_INDEX);
        String action = Helpers.staticString(ACTION);
        // Capture the currently expected next tag index from server
        long current = update.getLong(nextTag);
        // Tag of the first local add after the server's index, and the next free tag
        long baseTag = -1;
        // maxTag starts at the server's next tag, so the server's counter is kept when nothing is
        // remapped. Example: server next_tag 10, queue add tag 5 (op 3), move tag 5 (op 4), remove
        // tag 2 (op 5), index 2. The add and the move become tag 10, the remove keeps tag 2
        // because 2 is below the base tag 5, and next_tag ends at 11.
        long maxTag = current;
        GPrimitive operations = new Primitive(1);
        for (int i = 0; i < m_operations.size(); ++i) {
            // Remap added tags so they don't conflict with anything from the server in between
            GPrimitive operation = m_operations.get(i);
            long newIndex = operation.getLong(operationIndex);
            // The remap rewrites the tag inside the queued operation itself, so the kept queue
            // sends the new tags.
            if (newIndex > index) {
                long oldTag = operation.getLong(tag);
                // Did we find the first add operation?
                if (baseTag < 0 && operation.getString(action).equals(ADDITION)) {
                    // Track this tag as the base of the remapped range
                    baseTag = oldTag;
                }
                // Is this tag within the remapped range?
                if (baseTag >= 0 && oldTag >= baseTag) {
                    // Remap this tag so it doesn't conflict with what the server has
                    long newTag = oldTag - baseTag + current;
                    // Tracks one past the highest remapped tag, so the next local add cannot reuse
                    // a remapped tag.
                    if (newTag >= maxTag) {
                        maxTag = newTag + 1;
                    }
                    // Remap old tag to new tag
                    operation.put(tag, newTag);
                }
                // Add operation to queue
                operations.put(operation);
                // Apply operation to the current stored state
                applyOperation(update, operation);
            }
        }
        // Keep new operations queue
        m_operations = operations;
        // Set up the transition to the new cached state
        m_blob = update;
        // applyOperation never touches next_tag, so the replayed adds leave the server value in
        // place and it has to be raised here.
        m_blob.put(nextTag, maxTag);
        // Adopting the server version stops checkFavoritesVersion from requesting this same
        // version again.
        m_blobVersion = version;
    }

    /**
     * Always rebuilds the list, but posts only when the queue is non-empty. The request gets
     * m_blob.clone() rather than the live blob, along with the blob version and the newest queued
     * operation index.
     */
    private void sendPendingOperations()
    {
        // Rebuild the full favorites list from updated operation queue
        rebuildFavorites();
        // Send any outstanding operations to server
        GPrimitive operations = m_operations;
        if (operations != null && operations.size() != 0) {
            // The last entry holds the highest index because operations are appended in creation
            // order, and merging keeps that order.
            long newestOperationIndex = operations.get(operations.size() - 1).getLong(Helpers.staticString(OPERATION_INDEX));
            // Invoke a API to send the list as a merge
            m_briroto.getServerPost().invokeEndpoint(new FavoritesUpdate(m_briroto, m_blob.clone(), m_blobVersion, newestOperationIndex), false, true);
        }
    }

    /**
     * Posts a listener event with the values 18 and 1 for this manager; nothing is posted before
     * start or after stop, while m_briroto is null.
     */
    private void dispatchUpdate()
    {
        GBrirotoPrivate briroto = m_briroto;
        if (briroto != null) {
            ListenerEvent.post(
                briroto,
                Helpers.wrapThis(this),
                18,
                1,
                null);
        }
    }

    /**
     * The order matters: queue, apply to the blob, rebuild and post, then save. Saving the queue
     * is what lets load re-post operations the server has not yet merged. m_blob must already
     * exist, and the first load ensures that through rebuildFavorites.
     */
    @SuppressWarnings("Duplicates")
    private void appendOperation(GPrimitive operation)
    {
        // Add the operation to the queue and apply a local temporary update
        m_operations.put(operation);
        applyOperation(m_blob, operation);
        // Update the rebuilt list, send the queued operations and save
        sendPendingOperations();
        save();
    }

    /**
     * Writes the whole state to the synced store each time. The blob keys are written only when a
     * blob exists, and the queue keys only when a queue exists. The draft is stored under "draft",
     * not the legacy "dr", and is cast to GTicketPrivate, so a null draft is simply left out.
     */
    private void save()
    {
        GPrimitive store = new Primitive(2);
        if (m_blob != null) {
            store.put(Helpers.staticString(BLOB), m_blob);
            store.put(Helpers.staticString(BLOB_VERSION), m_blobVersion);
        }
        if (m_operations != null) {
            store.put(Helpers.staticString(OPERATIONS), m_operations);
            store.put(Helpers.staticString(NEXT_OPERATION), m_nextOperation);
        }
        if (m_draft != null) {
            GPrimitive snapshot = ticketToPrimitive((GTicketPrivate)m_draft);
            store.put(Helpers.staticString(SYNCED_DRAFT), snapshot);
        }
        m_syncedStore.save(store);
    }

    /**
     * Mutates the blob's favorites array in place. An add writes the tag into the ticket and
     * inserts it at the front. A remove deletes the first entry with a matching tag, and does
     * nothing when none matches. A move takes the entry out and reinserts it at location, counted
     * on the shortened array: [A, B, C] with A moved to 2 becomes [B, C] and then [B, C, A]. Any
     * other action is ignored.
     */
    private static void applyOperation(GPrimitive blob, GPrimitive operation)
    {
        String action = operation.getString(Helpers.staticString(ACTION));
        GPrimitive array = blob.get(Helpers.staticString(FAVORITES));
        if (action.equals(ADDITION)) {
            String ticketString = Helpers.staticString(TICKET);
            String tagString = Helpers.staticString(TAG);
            GPrimitive ticket = operation.get(ticketString);
            // The tag is kept on the stored ticket so that later removes, moves and getTagAt can
            // find the entry.
            ticket.put(tagString, operation.getLong(tagString));
            array.insert(0, ticket);
        } else if (action.equals(REMOVE)) {
            String tagString = Helpers.staticString(TAG);
            long tagValue = operation.getLong(tagString);
            for (int i = 0, len = array.size(); i < len; i++) {
                GPrimitive ticket = array.get(i);
                long ticketTag = ticket.getLong(tagString);
                if (tagValue == ticketTag) {
                    array.remove(i);
                    break;
                }
            }
        } else if (action.equals(MOVE)) {
            String tagString = Helpers.staticString(TAG);
            long tagValue = operation.getLong(tagString);
            String locationString = Helpers.staticString(LOCATION);
            for (int i = 0, len = array.size(); i < len; i++) {
                GPrimitive ticket = array.get(i);
                long ticketTag = ticket.getLong(tagString);
                if (tagValue == ticketTag) {
                    array.remove(i);
                    array.insert((int)operation.getLong(locationString), ticket);
                    break;
                }
            }
        }
    }

    /**
     * Legacy store, opened under favorites_v2, read only for migration and deleted once the synced
     * store exists.
     */
    private SettingsStore m_favoritesStore;
    /**
     * Current store holding the blob, its version, the operation queue, the next operation index
     * and the draft.
     */
    private SettingsStore m_syncedStore;
    /**
     * Decoded favorites rebuilt after every change; null until the first lazy load, which is the
     * test every public accessor uses.
     */
    private GVector<GTicket> m_favorites;
    private GTicket m_draft;
    private CommonSink sink;
    /**
     * Set by start and cleared by stop; dispatchUpdate checks it for null, while
     * sendPendingOperations and the consent checks call it directly.
     */
    private GBrirotoPrivate m_briroto;
    private GContextHolder m_contextHolder;
    private String m_contextKey;
    /**
     * Server-shaped state with all queued local operations already applied.
     */
    private GPrimitive m_blob;
    /**
     * Version string of the last server blob merged, or the one restored from the synced store.
     */
    private String m_blobVersion;
    /**
     * Operations not yet dropped by a merge, in creation order.
     */
    private GPrimitive m_operations;
    /**
     * Persisted with the queue so operation indices keep rising across restarts.
     */
    private long m_nextOperation;

    /**
     * The legacy keys FAVS and DRAFT are read only by migrateLegacyStore.
     */
    private static final String FAVS = "favs";
    private static final String DRAFT = "dr";
    private static final String SYNCED_DRAFT = "draft";
    private static final String FAVORITES = "favorites";
    private static final String DESTINATION = "destination";
    private static final String DURATION = "duration";
    private static final String ADDITION = "add";
    private static final String MOVE = "move";
    private static final String REMOVE = "remove";
    private static final String ACTION = "action";
    private static final String INVITES = "invites";
    private static final String NAME = "name";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";
    private static final String VISIBILITY = "visibility";
    private static final String REFERENCE = "reference";
    private static final String REQUEST = "request";
    private static final String TYPE = "type";
    private static final String SUB_TYPE = "subtype";
    private static final String ADDRESS = "address";
    private static final String MESSAGE = "message";
    private static final String TAG = "tag";
    private static final String TICKET = "ticket";
    private static final String OPERATIONS = "operations";
    private static final String OPERATION_INDEX = "op_index";
    private static final String NEXT_OPERATION = "next_operation";
    private static final String NEXT_TAG = "next_tag";
    private static final String BLOB = "blob";
    private static final String BLOB_VERSION = "blob_version";
    private static final String LOCATION = "location";
    /**
     * Storage names for the legacy and synced stores; deleteSyncedFavorites builds its file name
     * from SYNCED_JOB_NAME.
     */
    private static final String FAVORITES_JOB_NAME = "favorites_v2";
    private static final String SYNCED_JOB_NAME = "favorites_synced_v2";
    private static final String CLASSNAME = "FavoritesManager";

    //=========================================================================
    // GManager Implementation
    //=========================================================================

    @Override
    public void start(GBriroto briroto)
    {
        // The cast throws ClassCastException unless the instance also implements GBrirotoPrivate.
        m_briroto = (GBrirotoPrivate)briroto;
    }

    /**
     * Stops both stores and drops the Briroto reference; the cached favorites, blob and queue stay
     * in memory, so load() is not re-run afterwards.
     */
    @Override
    public void stop()
    {
        m_syncedStore.stop();
        m_favoritesStore.stop();
        m_briroto = null;
    }

    //=========================================================================
    // GFavoritesManager Interface
    //=========================================================================

    @Override
    public void load(GContextHolder contextHolder, String contextKey)
    {
        // Open both storages
        m_contextHolder = contextHolder;
        m_contextKey = contextKey;
        // Only opens the stores; nothing is read until the first public accessor calls the private
        // load().
        m_syncedStore.openStorage(contextHolder, contextKey, null, Helpers.staticString(SYNCED_JOB_NAME));
        m_favoritesStore.openStorage(contextHolder, contextKey, null, Helpers.staticString(FAVORITES_JOB_NAME));
    }

    /**
     * Loads first because save writes the whole state, and saving before a load would store no
     * blob or queue. A null draft leaves the draft key out, so clearing the draft is persisted.
     */
    @Override
    public void setDraft(GTicket draft)
    {
        if (m_favorites == null) {
            load();
        }
        m_draft = draft;
        save();
    }

    @Override
    public GTicket getDraft()
    {
        if (m_favorites == null) {
            load();
        }
        return m_draft;
    }
    /**
     * Any mismatch with the cached version posts a FavoritesRequest; matching versions send
     * nothing.
     */
    @Override
    public void checkFavoritesVersion(String receivedVersion)
    {
        if (m_favorites == null) {
            load();
        }
        if (!Helpers.safeEquals(receivedVersion, m_blobVersion)) {
            // Cached version is stale - invoke a FavoritesRequest job to get the newest version
            m_briroto.getServerPost().invokeEndpoint(new FavoritesRequest(m_briroto), false, true);
        }
    }

    @Override
    public GArray<GTicket> getFavorites()
    {
        if (m_favorites == null) {
            load();
        }
        return m_favorites;
    }

    /**
     * Linear scan using isEqual, returning the first match; a null ticket returns null without
     * triggering a load.
     */
    @Override
    public GTicket findMatch(GTicket ticket)
    {
        if (ticket == null) {
            return null;
        }
        if (m_favorites == null) {
            load();
        }
        for (int i = 0, len = m_favorites.length(); i < len; i++)
        {
            GTicket saved = m_favorites.elementAt(i);
            if (saved.isEqual(ticket)) {
                return saved;
            }
        }
        return null;
    }

    /**
     * Without consent the call still loads but queues nothing and posts no event. The tag is taken
     * from next_tag, which is raised before the operation is built so every add gets its own tag:
     * next_tag 7 gives the operation tag 7 and leaves next_tag at 8. The raised counter is in
     * m_blob when appendOperation saves it.
     */
    @Override
    public void addFavorite(GTicket ticket)
    {
        if (ticket == null) {
            return;
        }
        if (m_favorites == null) {
            load();
        }
        if (!m_briroto.getConsentManager().hasConsent()) {
            return;
        }
        // Create new update and fire off a request with the change
        long tag = m_blob.getLong(Helpers.staticString(NEXT_TAG));
        m_blob.put(Helpers.staticString(NEXT_TAG), tag + 1);
        // Generate an add operation for this
        appendOperation(createAddOperation(tag, ticketToPrimitive((GTicketPrivate)ticket)));
        // Dispatch the favorites updated event
        dispatchUpdate();
    }

    /**
     * Replaces the entry at index in three steps: add the new ticket at the front, move it to
     * index, which pushes the old entry to index + 1, then remove that entry. Example: [A, B, C]
     * updated at index 1 with X becomes [X, A, B, C], then [A, X, B, C], then [A, X, C]. Each step
     * goes through appendOperation, so each one rebuilds, posts and saves.
     */
    @Override
    public void updateFavorite(GTicket ticket, int index)
    {
        if (ticket == null) {
            return;
        }
        if (m_favorites == null) {
            load();
        }
        if (!m_briroto.getConsentManager().hasConsent()) {
            return;
        }
        // Create new update and fire off a request with the change
        long tag = m_blob.getLong(Helpers.staticString(NEXT_TAG));
        m_blob.put(Helpers.staticString(NEXT_TAG), tag + 1);
        // Generate add and move operations for this
        appendOperation(createAddOperation(tag, ticketToPrimitive((GTicketPrivate)ticket)));
        appendOperation(createMoveOperation(tag, index));
        // Remove the old entry that was pushed down by the moved one
        removeAt(index + 1);
        // Dispatch the favorites updated event
        dispatchUpdate();
    }

    /**
     * Returns without change for lists shorter than 2, when start or end is at or past the list
     * length, or when they are equal. Otherwise it moves the entry by its tag: start 0 and end 2
     * on [A, B, C] gives [B, C, A].
     */
    @Override
    public void moveFavorite(int start, int end)
    {
        if (m_favorites == null) {
            load();
        }
        int len = m_favorites.length();
        if (len < 2 || start >= len || end >= len || start == end) {
            return;
        }
        // Create new update and fire off a request with the change
        long tag = getTagAt(start);
        if (tag < 0) {
            return;
        }
        // Generate MOVE operation for this
        appendOperation(createMoveOperation(tag, end));
        // Dispatch the favorites updated event
        dispatchUpdate();
    }

    /**
     * Returns without change when index is at or past the list length; the event is dispatched
     * only when a tag was found and a remove queued.
     */
    @Override
    public void removeFavorite(int index)
    {
        if (m_favorites == null) {
            load();
        }
        if (index >= m_favorites.length()) {
            return;
        }
        if (removeAt(index)) {
            dispatchUpdate();
        }
    }

    /**
     * Triggers the lazy load through findMatch for any non-null ticket.
     */
    @Override
    public boolean hasFavorite(GTicket ticket)
    {
        return null != findMatch(ticket);
    }

    /**
     * Removes every entry equal to the ticket and posts one event at most. Each removeAt rebuilds
     * m_favorites, which the loop rereads, and walking from the end keeps the lower indices still
     * to be visited pointing at the same entries.
     */
    @Override
    public void removeFavorite(GTicket ticket)
    {
        if (ticket == null) {
            return;
        }
        if (m_favorites == null) {
            load();
        }
        boolean modified = false;
        for (int i = m_favorites.size() - 1; i >= 0; --i) {
            GTicket saved = m_favorites.elementAt(i);
            if (saved.isEqual(ticket)) {
                modified |= removeAt(i);
            }
        }
        if (modified) {
            dispatchUpdate();
        }
    }

    /**
     * Server data enters here: merge, then rebuild and post whatever operations remain, save and
     * notify listeners. When the merge leaves the queue empty, nothing is posted.
     */
    @Override
    public void updateFavorites(GPrimitive blob, String version, long index)
    {
        mergeOperations(blob, version, index);
        // Update the rebuilt list, send the queued operations, save and fire change event
        sendPendingOperations();
        save();
        dispatchUpdate();
    }

    //=========================================================================
    // Storage cleanup
    //=========================================================================

    public static void deleteSyncedFavorites(GDirectory directory, String accountName)
    {
        // Deletes only the synced file for the account, using the same file-name builder as
        // SettingsStore; the legacy file and any in-memory state are untouched.
        String favoritesV2Filename = SettingsStore.buildFileName(accountName, Helpers.staticString(SYNCED_JOB_NAME));
        directory.deleteFile(favoritesV2Filename);
    }

    //=========================================================================
    // EventSink Interface
    //=========================================================================

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object context)
    {
        // Forwards to the shared sink with this manager wrapped as the source.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, context);
    }
}
