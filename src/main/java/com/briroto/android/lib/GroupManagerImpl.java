package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Keeps the user's groups, owned premium tags, tag image paths and defined routes, and reports
 * changes through one event sink. The group list always holds the self group at index 0 once start
 * has run; saving and the sync check both skip that slot.
 */
class GroupManagerImpl implements GGroupManagerPrivate
{
    public GroupManagerImpl()
    {
    }

    /* GGroupManager interface */

    @Override
    public boolean isValidGroup(String name)
    {
        // A result of zero from validateGroupName means the name is valid.
        return (0 == validateGroupName(name));
    }

    @Override
    public int validateGroupName(String name)
    {
        return InviteImpl.validateGroupName(name);
    }

    @Override
    public GGroup createGroup(String groupName)
    {
        // Is the GroupManager properly running?
        if (null == _briroto)
        {
            return null;
        }

        // A null result means the name could not be normalized, and no group is created.
        groupName = InviteImpl.normalizeGroupName(groupName, true);
        if (null == groupName)
        {
            return null;
        }

        // Lookup is case-insensitive and also matches owned tags by name. An existing group or tag
        // is returned and nothing is posted.
        GGroupPrivate group = (GGroupPrivate)findGroupByGroupId(groupName);
        if (null != group)
        {
            return group;
        }

        group = new GroupImpl();
        group.setId(groupName);
        group.setName(groupName);
        // State 2 marks the group as pending; onCreateSuccess checks it and sets 4 once the server
        // answers.
        group.setState(2);
        // Added before the request is posted, so callers and listeners see the group right away. A
        // later create error removes it again.
        addGroupInternal(group, true);

        // POST our new group to the server
        CreateGroupJob job = new CreateGroupJob(
            new CreateGroupCallback(Helpers.wrapThis(this), group),
            groupName);
        _briroto.getServerPost().invokeEndpoint(job, true);

        return group;
    }

    @Override
    public GGroup findGroupByGroupId(String groupId)
    {
        // Null or empty ids never match.
        if (Helpers.isEmpty(groupId))
        {
            return null;
        }

        // Look for group with matching id
        GGroup group;
        int numGroups = _groups.size();
        for (int i = 0; i < numGroups; ++i)
        {
            group = _groups.elementAt(i);
            String id = group.getId();
            if (Helpers.isEmpty(id))
            {
                continue;
            }

            // Groups are matched by id but owned tags by name, both ignoring case.
            if (groupId.equalsIgnoreCase(id))
            {
                return group;
            }
        }

        int numTags = _ownedTags.size();
        for (int j = 0; j < numTags; ++j)
        {
            group = _ownedTags.elementAt(j);
            String name = group.getName();
            if (Helpers.isEmpty(name))
            {
                continue;
            }

            if (groupId.equalsIgnoreCase(name))
            {
                return group;
            }
        }

        return null;
    }

    @Override
    public GGroup viewGroup(String groupId)
    {
        return viewGroupInternal(groupId, true);
    }

    @Override
    public void addGroup(GGroupPrivate group)
    {
        addGroupInternal(group, true);
    }

    @Override
    public void removeGroup(GGroupPrivate group)
    {
        removeGroupInternal(group, true);
    }

    @Override
    public boolean anyActive()
    {
        return hasActiveGroup(_groups.elements());
    }

    @Override
    public boolean anyActiveTracked()
    {
        // Only groups currently holding a tracking reference are checked.
        return hasActiveGroup(_tracking.keys());
    }

    /* GGroupManagerPrivate interface */

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Record instance values.
        _briroto = briroto;
        // Cached so tracking can post without going through _briroto. stop clears it together with
        // _briroto.
        _serverPost = _briroto.getServerPost();

        // Load any saved groups.
        _storage.start(briroto, null, Helpers.staticString("groups_v2"));
        _routeStorage.start(briroto);

        // Must be added before load so it takes index 0, the slot save and the sync check skip.
        // Passing false avoids a save before any stored groups have been read.
        _self = new StandaloneGroupImpl();
        addGroupInternal(_self, false);

        // Load any groups the user was a part of in a previous session
        load();

        // Finally, make certain we've loaded any custom tags for this session
        loadTags();
    }

    @Override
    public void stop()
    {
        // We'll clear out our messes, thank you very much.
        clear();

        // Stop the storage.
        _storage.stop();
        _routeStorage.stop();

        // Remove all listeners and clear the briroto reference.
        _sink.removeAllListeners();
        _serverPost = null;
        _briroto = null;
    }

    public void addGroupInternal(GGroupPrivate group, boolean doStore)
    {
        // Remove any other matching groups.
        removeSameNamedGroups(group);

        // Make sure we always know about any new group added.
        _groups.addElement(group);
        group.setBriroto(_briroto);

        // Are we asked to store the groups?
        if (doStore)
        {
            save();
        }

        // Skipping the self group keeps start, which adds it first, from announcing sync before
        // anything is loaded.
        if (group != _self)
        {
            // Check to see if everything is in sync with the server yet
            checkServerSyncComplete();
        }

        // Let everyone know.
        eventsOccurred(_briroto, 9, 4, group);
    }

    public void removeGroupInternal(GGroupPrivate group, boolean doStore)
    {
        // Remove the group from our list.
        boolean removed = _groups.removeElement(group);

        // Make certain we've stopped tracking the group.
        _tracking.decrement(group);

        // Only let everyone know if we actually removed the group.
        if (removed)
        {
            // Saving happens after the element is gone, so storage no longer contains the group.
            if (doStore)
            {
                save();
            }
            // A null platform reference marks the group as detached. The create and update
            // handlers check for it and ignore responses that arrive after removal.
            group.setBriroto(null);

            // Removing the last pending group can complete the sync.
            checkServerSyncComplete();

            eventsOccurred(_briroto, 9, 8, group);
        }
    }

    @Override
    public void checkServerSyncComplete()
    {
        sendSyncCompleteIfReady(false);
    }

    public void sendSyncCompleteIfReady(boolean delay)
    {
        // Once set, nothing in this class clears the flag, not even stop or clear, so sync
        // completion is announced at most once per instance.
        if (_syncRequested)
        {
            return;
        }

        // Every group after the self group must be active before the sync is complete.
        int numGroups = _groups.size();
        // Starts at 1 because index 0 is the self group added in start. A single group at any
        // state other than 4 holds back the sync-complete event.
        for (int i = 1; i < numGroups; ++i)
        {
            GGroup group = _groups.elementAt(i);
            if (4 != group.getState())
            {
                return;
            }
        }

        // Set before the event goes out, so a listener that adds or removes groups while handling
        // it cannot trigger a second announcement.
        _syncRequested = true;
        if (delay)
        {
            // On the delayed path, _syncFinished is set only when the posted task runs. Until then
            // isSynced stays false even though the request is recorded.
            postEventLater(9, 32, null);
        }
        else
        {
            markSyncFinished();
            eventsOccurred(_briroto, 9, 32, null);
        }
    }

    public GGroup viewGroupInternal(String groupName, boolean doStore)
    {
        // Is the GroupManager properly running?
        if (null == _briroto)
        {
            return null;
        }

        groupName = InviteImpl.normalizeGroupName(groupName, true);
        if (null == groupName)
        {
            return null;
        }

        // Same as createGroup except that an existing group is refreshed by GET instead of
        // created.
        GGroupPrivate group = (GGroupPrivate)findGroupByGroupId(groupName);
        if (null != group)
        {
            return group;
        }

        group = new GroupImpl();
        group.setId(groupName);
        group.setName(groupName);
        group.setState(2);
        // doStore is false when reloading from storage and true for callers of viewGroup.
        addGroupInternal(group, doStore);

        // Request latest information.
        viewGroup(group);
        return group;
    }

    /**
     * Builds and posts a group invitation request.
     * @param group  Group containing invitation.
     * @param invite Invitation to post.
     */
    @Override
    public void createInvite(GGroupPrivate group, GInvitePrivate invite)
    {
        invite.applyBrand(_briroto.getBrand());
        GroupInviteRequest request = new GroupInviteRequest(_briroto, group, invite);
        _serverPost.invokeEndpoint(request, true);
    }

    /**
     * Builds and posts a group event request.
     * @param group Group to request events for.
     */
    @Override
    public void groupEvents(GGroupPrivate group)
    {
        // Build and post the group events request
        GroupEventsRequest request = new GroupEventsRequest(_briroto, group);
        _serverPost.invokeEndpoint(request, true);
    }

    /**
     * Causes a premium group to be created for the current user.
     * @param name               Name of group.
     * @param tagname            Tag name to reserve.
     * @param subscriptionId     ID of subscription to use.
     * @param subscriptionSource Source for subscription.
     */
    @Override
    public void createPremiumGroup(String name, String tagname, String subscriptionId, String subscriptionSource)
    {
        // Build and make post for group reserve
        PremiumGroupCallback callback = new PremiumGroupCallback(Helpers.wrapThis(this), subscriptionSource);
        TagReserveRequest request = new TagReserveRequest(callback, name, tagname, subscriptionId, subscriptionSource);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    /**
     * Causes a premium group to be updated with the specified password. If an empty string is passed as the password,
     * the password on the group is removed.
     * @param group    Group to update.
     * @param password Password to set.
     */
    @Override
    public void updatePremiumGroupPassword(GGroupPrivate group, String password)
    {
        // Build and make post for group update
        PasswordCallback callback = new PasswordCallback(Helpers.wrapThis(this), group, !Helpers.isEmpty(password));
        TagPasswordRequest request = new TagPasswordRequest(callback, group, password);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    /**
     * Requests a new vanity tag for the current user.
     * @param tagname Tag name to reserve.
     */
    @Override
    public void reservePremiumGroup(String tagname)
    {
        // Build and make post for group reserve
        ReserveGroupCallback callback = new ReserveGroupCallback(Helpers.wrapThis(this), tagname);
        TagReserveJob job = new TagReserveJob(callback, tagname);
        _briroto.getServerPost().invokeEndpoint(job, true);
    }

    /**
     * Saves a branding for the specified premium group.
     * @param group Group to save branding for.
     */
    @Override
    public void saveBranding(GGroupPrivate group)
    {
        // Build and make post for group branding.
        BrandingSaveCallback callback = new BrandingSaveCallback(Helpers.wrapThis(this), group);
        GroupBrandingJob job = new GroupBrandingJob(callback, group);
        _briroto.getServerPost().invokeEndpoint(job, true);
    }

    /**
     * Starts an upload of an image from a local file to a specific group.
     * @param group  Group to upload images for.
     * @param url    URL of image.
     * @param path   Path to local file to upload.
     * @param filept Image type.
     */
    @Override
    public void saveTagImage(GGroupPrivate group, String url, String path, String filept)
    {
        TagImageCallback callback = new TagImageCallback(Helpers.wrapThis(this), group, filept);
        TagImageRequest request = new TagImageRequest(callback, group, url, path, filept);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    /**
     * Saves a defined route to be associated with the specified group.
     * @param route     Collection of locations specifying the route.
     * @param waypoints Collection of waypoints associated with the route.
     * @param path      Path to use for route.
     */
    @Override
    public void saveRoute(GArray<GLocation> route, GArray<GPlace> waypoints, String path)
    {
        // Saving with no owned tag fails at once with the same code that RouteSaveCallback reports
        // on error.
        if (null == _ownedTags || _ownedTags.size() < 1)
        {
            notifyEvent(8192, null);
            return;
        }

        // Assume we'll save to the first tag
        GGroupPrivate tag = (GGroupPrivate)_ownedTags.at(0);

        // Create the route for saving
        RouteData routeData = new GeoJsonRoute();
        routeData.setRoute(route);
        routeData.setPlaces(waypoints);

        GPrimitive routePrim = routeData.toPrimitive();

        // Send saved route data to tag
        RouteSaveCallback callback = new RouteSaveCallback(Helpers.wrapThis(this), null);
        GroupRouteRequest request = new GroupRouteRequest(callback, tag, path, routePrim);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    /**
     * Saves a defined route for the current user.
     * @param group     Group to associate route with.
     * @param route     Collection of locations specifying the route.
     * @param waypoints Collection of waypoints associated with the route.
     * @param path      Path to use for route.
     */
    @Override
    public void saveRoute(GGroupPrivate group, GArray<GLocation> route, GArray<GPlace> waypoints, String path)
    {
        // Create the route for saving
        RouteData routeData = new GeoJsonRoute();
        routeData.setRoute(route);
        routeData.setPlaces(waypoints);

        GPrimitive routePrim = routeData.toPrimitive();

        // Send saved route data to tag
        RouteSaveCallback callback = new RouteSaveCallback(Helpers.wrapThis(this), group);
        GroupRouteRequest request = new GroupRouteRequest(callback, group, path, routePrim);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    /**
     * Deletes a saved route from an associated tag.
     * @param route Route to delete.
     */
    @Override
    public void deleteRoute(GDefinedRoute route)
    {
        // Same immediate failure path as saveRoute, using the delete failure code.
        if (null == _ownedTags || _ownedTags.size() < 1)
        {
            notifyEvent(524288, null);
            return;
        }

        // Assume we'll save to the first tag
        GGroupPrivate group = (GGroupPrivate)_ownedTags.at(0);

        // Create a request to remove the specified route
        String name = route.getName();
        RemoveRouteCallback callback = new RemoveRouteCallback(Helpers.wrapThis(this), name);
        GroupRouteDeleteRequest request = new GroupRouteDeleteRequest(callback, group, name);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    /**
     * Retrieves the data for a group.
     * @param group Group to retrieve data for.
     */
    @Override
    public void viewGroup(GGroupPrivate group)
    {
        // Request the latest group data from the server
        UpdateGroupCallback callback = new UpdateGroupCallback(Helpers.wrapThis(this), group);
        GroupRequest request = new GroupRequest(callback, group);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    @Override
    public int startTracking(GGroup group)
    {
        // Is the GroupManager properly running?
        if (null == _briroto)
        {
            return 0;
        }

        // The group is told the new count after the counter changes, so it always sees the
        // post-increment value.
        int count = _tracking.increment(group);
        ((GGroupPrivate)group).startTracking(count);
        // Only the first reference to a non-self group forces a server post (5000 is passed to
        // doPost). Further references only update the group's count.
        if (1 == count && group != _self)
        {
            // Uses a local copy because stop can null _serverPost.
            GServerPost serverPost = _serverPost;
            if (null != serverPost)
            {
                serverPost.doPost(5000);
            }
        }

        return count;
    }

    @Override
    public int stopTracking(GGroup group)
    {
        // Is the GroupManager properly running?
        if (null == _briroto)
        {
            return 0;
        }

        // Same ordering as startTracking: the group receives the count left after removal.
        int count = _tracking.decrement(group);
        ((GGroupPrivate)group).stopTracking(count);

        return count;
    }

    @Override
    public void startTrackingAll()
    {
        // First, track all the normal groups
        int numGroups = _groups.size();
        for (int i = 0; i < numGroups; ++i)
        {
            GGroup group = _groups.elementAt(i);
            startTracking(group);
        }

        // Next, track all of the user's tags
        int numTags = _ownedTags.size();
        for (int j = 0; j < numTags; ++j)
        {
            GGroup tag = _ownedTags.elementAt(j);
            startTracking(tag);
        }
    }

    @Override
    public void stopTrackingAll(boolean force)
    {
        // First, stop tracking all the normal groups
        int numGroups = _groups.size();
        for (int i = 0; i < numGroups; ++i)
        {
            GGroup group = _groups.elementAt(i);
            if (force)
            {
                // If we've been asked to forcibly remove all references, then loop until we have no counts on the group
                while (stopTracking(group) > 0){}
            }
            else
            {
                stopTracking(group);
            }
        }

        // Next, ensure we've stopped tracking all user's tags
        int numTags = _ownedTags.size();
        for (int j = 0; j < numTags; ++j)
        {
            GGroup tag = _ownedTags.elementAt(j);
            if (force)
            {
                // If we've been asked to forcibly remove all references, then loop until we have no counts on the group
                while (stopTracking(tag) > 0){}
            }
            else
            {
                stopTracking(tag);
            }
        }
    }

    @Override
    public boolean isSynced()
    {
        // True only after the sync event has been requested and marked finished; the delayed path
        // sets finished later.
        return (_syncRequested && _syncFinished);
    }

    @Override
    public boolean isTracking(GGroup group)
    {
        return (_tracking.getCount(group) != 0);
    }

    @Override
    public GArray<GGroup> getGroups()
    {
        // The live list is returned, so callers see later changes.
        return _groups;
    }

    @Override
    public GArray<GGroup> getOwnedTags()
    {
        return _ownedTags;
    }

    @Override
    public GArray<String> getImagePaths()
    {
        return _imagePaths;
    }

    @Override
    public GArray<GDefinedRoute> getAllDefinedRoutes()
    {
        return _definedRoutes;
    }

    public void markSyncFinished()
    {
        _syncFinished = true;
    }

    @Override
    public Enumeration<GGroup> getTracking()
    {
        return _tracking.keys();
    }

    @Override
    public GDefinedRouteStorage getDefinedRouteStorage()
    {
        return _routeStorage;
    }

    /* GEventSink interface */

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public Object getContext(long contextId)
    {
        return _sink.getContext(contextId);
    }

    @Override
    public void associateContext(long contextId, Object context)
    {
        _sink.associateContext(contextId, context);
    }

    @Override
    public void clearContext(long contextId)
    {
        _sink.clearContext(contextId);
    }

    @Override
    public boolean hasContext(long contextId)
    {
        return _sink.hasContext(contextId);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    /* GEventSource interface */

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    /* RequestListener callbacks */

    private static class CreateGroupCallback implements ServerRequestTask.RequestListener
    {
        public CreateGroupCallback(GroupManagerImpl groupManager, GGroupPrivate group)
        {
            _groupManager = groupManager;
            _group = group;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            // The data handed to onSuccess as "request" is passed on as the server response. For
            // progress calls this is the progress fragment.
            _groupManager.onCreateSuccess(request, _group);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            // Progress fragments are handled exactly like success, so the handler can run more
            // than once per request.
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.onCreateError(error, _group);
        }

        GGroupPrivate _group;
        GroupManagerImpl _groupManager;
    }

    private static class UpdateGroupCallback implements ServerRequestTask.RequestListener
    {
        public UpdateGroupCallback(GroupManagerImpl groupManager, GGroupPrivate group)
        {
            _groupManager = groupManager;
            _group = group;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.applyGroupUpdate(request, _group);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.onUpdateError(error, _group);
        }

        GGroupPrivate _group;
        GroupManagerImpl _groupManager;
    }

    private static class TagListCallback implements ServerRequestTask.RequestListener
    {
        public TagListCallback(GroupManagerImpl groupManager)
        {
            _groupManager = groupManager;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.applyTagList(request);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(2048, null);
        }

        GroupManagerImpl _groupManager;
    }

    private static class ReserveGroupCallback implements ServerRequestTask.RequestListener
    {
        public ReserveGroupCallback(GroupManagerImpl groupManager, String tagName)
        {
            _groupManager = groupManager;
            _tagName = tagName;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.notifyEvent(16384, request);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(32768, _tagName);
        }

        GroupManagerImpl _groupManager;
        String _tagName;
    }

    private static class PremiumGroupCallback implements ServerRequestTask.RequestListener
    {
        public PremiumGroupCallback(GroupManagerImpl groupManager, String name)
        {
            _groupManager = groupManager;
            _name = name;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.addPremiumGroup(request, _name);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(128, error);
        }

        GroupManagerImpl _groupManager;
        String _name;
    }

    private static class BrandingSaveCallback implements ServerRequestTask.RequestListener
    {
        public BrandingSaveCallback(GroupManagerImpl groupManager, GGroupPrivate group)
        {
            _groupManager = groupManager;
            _group = group;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.onBrandingSaved(request, _group);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(512, _group);
        }

        GroupManagerImpl _groupManager;
        GGroupPrivate _group;
    }

    private static class PasswordCallback implements ServerRequestTask.RequestListener
    {
        public PasswordCallback(GroupManagerImpl groupManager, GGroupPrivate group, boolean hasPassword)
        {
            _groupManager = groupManager;
            _group = group;
            _hasPassword = hasPassword;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _group.setHasPassword(_hasPassword);
            _groupManager.notifyEvent(1048576, _group);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(2097152, _group);
        }

        GGroupPrivate _group;
        GroupManagerImpl _groupManager;
        boolean _hasPassword;
    }

    private static class RouteSaveCallback implements ServerRequestTask.RequestListener
    {
        public RouteSaveCallback(GroupManagerImpl groupManager, GGroupPrivate group)
        {
            _groupManager = groupManager;
            _group = group;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.applyRouteSave(request, _group);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(8192, _group);
        }

        GGroupPrivate _group;
        GroupManagerImpl _groupManager;
    }

    private static class RemoveRouteCallback implements ServerRequestTask.RequestListener
    {
        public RemoveRouteCallback(GroupManagerImpl groupManager, String name)
        {
            _groupManager = groupManager;
            _name = name;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.removeRouteNamed(request, _name);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive progress)
        {
            onSuccess(task, progress, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(524288, _name);
        }

        GroupManagerImpl _groupManager;
        String _name;
    }

    private static class TagImageCallback implements ServerRequestTask.RequestListener
    {
        public TagImageCallback(GroupManagerImpl groupManager, GGroupPrivate group, String imageType)
        {
            _groupManager = groupManager;
            _group = group;
            _imageType = imageType;
        }

        @Override
        public void onSuccess(ServerRequestTask task, GPrimitive request, GPrimitive response)
        {
            _groupManager.applyTagImage(request, _group, _imageType);
        }

        @Override
        public void onProgress(ServerRequestTask task, GPrimitive frag)
        {
            onSuccess(task, frag, null);
        }

        @Override
        public void onError(ServerRequestTask task, String error)
        {
            _groupManager.notifyEvent(131072, _group);
        }

        GroupManagerImpl _groupManager;
        GGroupPrivate _group;
        String _imageType;
    }

    /* Internal helper methods */

    /**
     * Applies the server's response to a newly created group.
     * @param response Group data from the server or null.
     * @param group    Local group the data corresponds to.
     */
    private void onCreateSuccess(GPrimitive response, GGroupPrivate group)
    {
        // A group removed while its create request was pending has no platform reference; the late
        // response is ignored.
        if (null == group.getBriroto())
        {
            return;
        }

        // Did we have any events with this group?
        int extra = 0;
        int state = group.getState();
        // The extra event bit is only set if the group was still pending, so a repeated response
        // after state 4 posts nothing.
        if (2 == state)
        {
            // Add an update event
            extra |= 1048576;
        }

        // Grab the latest events number
        long eventNumber = response.getLong(Helpers.staticString("events"));
        // Stores the number after the last event the server reported; a response of 41 makes the
        // next expected event 42.
        group.setEventsNext(eventNumber + 1);

        // Now try and update any of the group data
        String str = response.getString(Helpers.staticString("name"));
        // An empty server name keeps the local name, which defaults to the normalized group id.
        if (!Helpers.isEmpty(str))
        {
            group.setName(str);
        }

        // Update the state
        group.setState(4);

        // Post any accumulated events
        if (0 != extra)
        {
            group.eventsOccurred(_briroto, 10, extra, group);
        }
    }

    /**
     * Clears a group that failed to be created on the server.
     * @param error Error that occurred.
     * @param group Local group the error corresponds to.
     */
    private void onCreateError(String error, GGroupPrivate group)
    {
        // Create failed. Remove the group.
        group.setState(1);
        // Removed before the event fires, so listeners see the group already detached and no
        // longer in the list.
        removeGroup(group);
        group.eventsOccurred(_briroto, 10, 2097152, group);
    }

    /**
     * Clears a group that failed to be updated on the server.
     * @param error Error that occurred.
     * @param group Local group the error corresponds to.
     */
    private void onUpdateError(String error, GGroupPrivate group)
    {
        // Update failed. Just remove the group for now.
        group.setState(1);
        // Any update error drops the group locally and from storage, including groups reloaded at
        // start.
        removeGroup(group);
        group.eventsOccurred(_briroto, 10, 1, group);
    }

    /**
     * Updates any changed local values for a group.
     * @param response Group data from the server or null.
     * @param group    Local group the data corresponds to.
     */
    private void applyGroupUpdate(GPrimitive response, GGroupPrivate group)
    {
        // Has this group been deleted while we were waiting for a response?
        if (null == group.getBriroto())
        {
            return;
        }

        int extra = 0;

        // Is this group still pending?
        int state = group.getState();
        // Differs from create: a still-pending group reports 256 here, not 1048576.
        if (2 == state)
        {
            // Add an update event
            extra |= 256;
        }

        // Grab the latest events number
        long eventNumber = response.getLong(Helpers.staticString("events"));
        group.setEventsNext(eventNumber + 1);

        // Now try and update any of the group data
        String str = response.getString(Helpers.staticString("name"));
        if (!Helpers.isEmpty(str))
        {
            group.setName(str);
            // A non-empty name from the server always adds this bit, even if the name did not
            // change.
            extra |= 0x80000;
        }

        // Process any branding changes
        GPrimitive branding = response.get(Helpers.staticString("branding"));
        if (null != branding)
        {
            // The branding data is nested one level, under "branding" inside "branding". Groups
            // keep their branding unless both levels are present.
            branding = branding.get(Helpers.staticString("branding"));
            if (null != branding)
            {
                group.updateBranding(branding);
            }
        }

        // Process any owner changes
        if (response.hasKey(Helpers.staticString("user_id")))
        {
            // Update with the server data
            group.setOwnerId(response.getString(Helpers.staticString("user_id")));
        }

        // Finally process member updates
        GPrimitive members = response.get(Helpers.staticString("members"));
        if (null != members)
        {
            GVector<GGroupMemberPrivate> newMembers = new GVector<GGroupMemberPrivate>();
            // Each member is rebuilt from its "id" and "invite" only; mergeMembers reconciles them
            // with existing members.
            GArray<GPrimitive> membersArray = members.getArray();

            int memberCount = membersArray.length();
            for (int i = 0; i < memberCount; ++i)
            {
                GPrimitive member = membersArray.at(i);
                GGroupMemberPrivate newMember = new GroupMember();
                newMember.setUserId(member.getString(Helpers.staticString("id")));
                newMember.setInviteCode(member.getString(Helpers.staticString("invite")));

                newMembers.addElement(newMember);
            }

            group.mergeMembers(newMembers);
        }

        // Update the state
        group.setState(4);

        // Post any accumulated events
        if (0 != extra)
        {
            group.eventsOccurred(_briroto, 10, extra, group);
        }
    }

    /**
     * Attempts to add a new premium group to the list of owned tags.
     * @param tagInfo       Information describing the newly reserved tag.
     * @param subscriptionId ID of subscription used to redeem tag. May be null.
     */
    private void addPremiumGroup(GPrimitive tagInfo, String subscriptionId)
    {
        // Extract information about the group.
        String id   = tagInfo.getString(Helpers.staticString("id"));
        String name = tagInfo.getString(Helpers.staticString("name"));
        long expire = tagInfo.getLong(Helpers.staticString("expiration"));

        // Create internal group
        GGroupPrivate tag = new GroupImpl();
        // Premium tags live in _ownedTags, not in _groups, so they are neither saved nor counted
        // for sync.
        tag.setBriroto(_briroto);
        tag.setIsPremium(true);
        tag.setOwned(true);
        tag.setOwnerId((_briroto.getUserManager().getSelf()).getId());
        tag.setState(4);
        tag.setExpirationTime(expire);
        tag.setName(name);
        tag.setId(id);
        // Passing null sets up a branding object, so later image and route code can read it.
        tag.updateBranding(null);

        // See if we have any extra store data
        if (null != subscriptionId)
        {
            // Store the subscription ID with the tag
            GPrimitive storeData = CoreFactory.createPrimitive(2);
            storeData.put(CoreFactory.createString("subscription_group_id"), subscriptionId);

            tag.setStoreData(storeData);
        }

        // Add to our list
        _ownedTags.addElement(tag);

        // Let everyone know.
        notifyEvent(64, tag);
    }

    /**
     * Invokes a listener for an operation that has completed successfully.
     * @param group Group that was changed.
     */
    private void onBrandingSaved(GPrimitive response, GGroupPrivate group)
    {
        // Let everyone know
        notifyEvent(256, group);
    }

    /**
     * Stores the uploaded image location in the tag's branding.
     * @param data      Upload response data.
     * @param tag       Tag that was changed.
     * @param imageType Type of the uploaded image.
     */
    private void applyTagImage(GPrimitive data, GGroupPrivate tag, String imageType)
    {
        // A null response skips the branding update and still reports completion.
        if (null != data)
        {
            String location = data.getString(Helpers.staticString("location"));

            GGroupBrandingPrivate branding = (GGroupBrandingPrivate)tag.getBranding();
            // An unknown image type leaves the branding unchanged, but the completion event still
            // fires.
            if (Helpers.safeEquals(imageType, BrirotoConstants.TAG_IMAGE_TYPE_LOGO()))
            {
                branding.setLogoPath(location);
            }
            else if (Helpers.safeEquals(imageType, BrirotoConstants.TAG_IMAGE_TYPE_AVATAR()))
            {
                branding.setAvatarPath(location);
            }
            else if (Helpers.safeEquals(imageType, BrirotoConstants.TAG_IMAGE_TYPE_AD()))
            {
                branding.setAdPath(location);
            }
        }

        // The event carries the image type, not the tag.
        notifyEvent(65536, imageType);
    }

    /**
     * Removes a defined route from any owned tags and the route list.
     * @param removeResponse Remove response data.
     */
    private void removeRouteNamed(GPrimitive removeResponse, String name)
    {
        // Let's find the route by name
        int tags = _ownedTags.size();
        for (int i = 0; i < tags; ++i)
        {
            GGroupPrivate tag = (GGroupPrivate)_ownedTags.elementAt(i);

            // Retrieve the array of routes in our tag
            GVector<GDefinedRoute> routes = (GVector<GDefinedRoute>)tag.getBranding().getDefinedRoutes();

            int numRoutes = routes.size();

            // Walk the routes and see if we have a matching name
            boolean removed = false;
            // Only the first match per tag is removed; breaking right away keeps the index from
            // running past the shrunk list.
            for (int j = 0; j < numRoutes; ++j)
            {
                GDefinedRoute r = routes.at(j);
                if (Helpers.safeEquals(name, r.getName()))
                {
                    // Name matched, remove the route and break
                    routes.removeElementAt(j);
                    removed = true;
                    break;
                }
            }

            // If we removed an item, we can update the routes
            if (removed)
            {
                // Update the server with our new list
                saveBranding(tag);
            }
        }

        // Now walk the global routes as well
        int max = _definedRoutes.size();
        // Only the first matching route in the global list is removed.
        for (int k = 0; k < max; ++k)
        {
            GDefinedRoute route = _definedRoutes.at(k);
            if (Helpers.safeEquals(name, route.getName()))
            {
                // Name matched, remove the route and break
                _definedRoutes.removeElementAt(k);
                break;
            }
        }

        // Let everyone know that this was removed
        notifyEvent(262144, name);
    }

    /**
     * Adds a defined route to our list and optionally associates it with a specified tag.
     * @param saveResponse Save response data.
     * @param tag          Tag to associate if requested.
     */
    private void applyRouteSave(GPrimitive saveResponse, GGroupPrivate tag)
    {
        // Extract the route from the response
        if (null != saveResponse)
        {
            String url = saveResponse.getString(Helpers.staticString("location"));
            // The route name is the URL-decoded last path segment: ".../routes/my%20trip" gives
            // "my trip". With no '/', lastIndexOf returns -1 and the whole string is used.
            String name = Helpers.substr(url, url.lastIndexOf('/') + 1);
            name = Helpers.urlDecode(name);

            GDefinedRoute route = new DefinedRouteImpl(name, url, _briroto);
            // The cache is cleared before loading so a route saved again under the same path is
            // fetched fresh.
            route.invalidateCache();
            route.load();

            // Do we have a tag that we need to associate this with
            if (null != tag)
            {
                // Retrieve the array of routes in our tag
                GGroupBrandingPrivate branding = (GGroupBrandingPrivate)tag.getBranding();
                GVector<GDefinedRoute> routes = (GVector<GDefinedRoute>)branding.getDefinedRoutes();

                // Cull out old names if we have a dupe
                int size = routes.size();
                // Routes are matched by path, not name, and only one duplicate is removed before
                // appending.
                for (int i = 0; i < size; ++i)
                {
                    GDefinedRoute r = routes.elementAt(i);
                    if (Helpers.safeEquals(r.getPath(), route.getPath()))
                    {
                        routes.removeElementAt(i);
                        break;
                    }
                }

                // Add the route to our tag
                routes.addElement(route);
                branding.setDefinedRoutes(routes);
            }

            // Replace the same route in any other owned tag
            int tagsLength = _ownedTags.size();
            for (int i = 0; i < tagsLength; ++i)
            {
                GGroup t = _ownedTags.elementAt(i);
                // When tag is null every owned tag is scanned, and only tags already holding the
                // path get the new object.
                if (tag != t)
                {
                    GGroupBrandingPrivate b = (GGroupBrandingPrivate)t.getBranding();
                    GVector<GDefinedRoute> lastRoutes = (GVector<GDefinedRoute>)b.getDefinedRoutes();
                    int routesLength = lastRoutes.size();
                    for (int j = 0; j < routesLength; ++j)
                    {
                        GDefinedRoute r = lastRoutes.elementAt(j);
                        if (Helpers.safeEquals(r.getPath(), route.getPath()))
                        {
                            lastRoutes.removeElementAt(j);
                            // The replacement is appended, so its position in that tag's list
                            // moves to the end.
                            lastRoutes.addElement(route);
                            b.setDefinedRoutes(lastRoutes);
                            break;
                        }
                    }
                }
            }

            // Now loop through the global route list to make certain everything is up to date
            int max = _definedRoutes.size();
            for (int k = 0; k < max; ++k)
            {
                GDefinedRoute r = _definedRoutes.at(k);
                if (Helpers.safeEquals(r.getPath(), route.getPath()))
                {
                    // Remove the old value (we'll re-add again below)
                    _definedRoutes.removeElementAt(k);
                    break;
                }
            }

            // Finally, add the route to the global list
            _definedRoutes.addElement(route);
        }

        // Let everyone know
        notifyEvent(4096, tag);
    }

    /**
     * Root helper for sending a group manager event to all the listeners.
     * @param eventCode Code of event.
     * @param extra     Extra data for the event.
     */
    private void notifyEvent(int eventCode, Object extra)
    {
        eventsOccurred(_briroto, 9, eventCode, extra);
    }

    /**
     * Retrieves the list of tags for the current user.
     */
    private void loadTags()
    {
        // Perform a post to fetch tag list
        TagListCallback callback = new TagListCallback(Helpers.wrapThis(this));
        SelfTagsRequest request = new SelfTagsRequest(callback);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    /**
     * Parses meta data about a tag owned by the current user.
     * @param tags Data from server describing owned tags.
     */
    private void applyTagList(GPrimitive tags)
    {
        // Reset any previous data and recreate the group list
        _ownedTags.removeAllElements();
        _imagePaths.removeAllElements();
        _definedRoutes.removeAllElements();

        if (null != tags)
        {
            // Scan the tags for their basic data
            GPrimitive userTags = tags.get(Helpers.staticString("userTags"));
            if (null != userTags)
            {
                // Add the tags as group objects
                GArray<GPrimitive> tagArray = userTags.getArray();
                if (null != tagArray)
                {
                    int tagCount = tagArray.length();
                    for (int i = 0; i < tagCount; ++i)
                    {
                        // Extract the basic tag information
                        GPrimitive tag = tagArray.at(i);
                        String id      = tag.getString(Helpers.staticString("user_tag_id"));
                        String name    = tag.getString(Helpers.staticString("name"));
                        long   expires = tag.getLong(Helpers.staticString("subscription_expiration_time"));
                        boolean password = tag.getBool(Helpers.staticString("has_password"));
                        GPrimitive config = tag.get(Helpers.staticString("config"));
                        GPrimitive storeData = tag.get(Helpers.staticString("store_data"));

                        // Parse the branding data we get information out of
                        GPrimitive branding = config.get(Helpers.staticString("branding"));

                        // Create a group from the values
                        GGroupPrivate group = new GroupImpl();
                        group.setBriroto(_briroto);
                        group.setIsPremium(true);
                        group.setOwned(true);
                        // Every listed tag is marked owned by the current user and active (state
                        // 4).
                        group.setOwnerId((_briroto.getUserManager().getSelf()).getId());
                        group.setHasPassword(password);
                        group.setState(4);
                        group.setExpirationTime(expires);
                        group.setName(name);
                        group.setId(id);
                        group.updateBranding(branding);
                        group.setStoreData(storeData);

                        // Add to our list
                        _ownedTags.addElement(group);
                    }
                }
            }

            // Grab the configuration for the tags while we're here
            GPrimitive config = tags.get(Helpers.staticString("config"));
            if (null != config)
            {
                // Grab the images from the configuration
                GPrimitive images = config.get(Helpers.staticString("images"));
                if (null != images)
                {
                    // Image paths are copied in server order with no deduplication.
                    int imgCount = images.size();
                    for (int i = 0; i < imgCount; ++i)
                    {
                        // Get the current image path
                        String path = images.getString(i);

                        // Add to our local image array
                        _imagePaths.addElement(path);
                    }
                }

                // Grab the routes from the configuration
                GPrimitive routes = config.get(Helpers.staticString("routes"));
                if (null != routes)
                {
                    int routeCount = routes.size();
                    for (int i = 0; i < routeCount; ++i)
                    {
                        // Get the current route path
                        String path = routes.getString(i);
                        // Route names come from the path the same way as in applyRouteSave.
                        String name = Helpers.substr(path, path.lastIndexOf('/') + 1);
                        name = Helpers.urlDecode(name);

                        GDefinedRoute route = new DefinedRouteImpl(name, path, _briroto);
                        // Unlike applyRouteSave, the cache is not cleared first, so a cached copy
                        // may be used.
                        route.load();

                        _definedRoutes.addElement(route);
                    }
                }
            }
        }

        // Notify the followers that everything is ready
        notifyEvent(1024, null);
    }

    /**
     * Reads in any groups we've got stored away.
     */
    private void load()
    {
        // Did we find anything?
        GPrimitive data = _storage.load();
        if (null == data)
        {
            return;
        }

        // Grab the groups array
        GPrimitive groups = data.get(Helpers.staticString("groups"));
        if (null != groups)
        {
            // Iterate and add each group encoded
            int size = groups.size();
            for (int i = 0; i < size; ++i)
            {
                // View the group for the specified ID
                GPrimitive gprim = groups.get(i);
                GroupImpl group = new GroupImpl();
                group.decode(gprim);
                // Only the decoded id is used; each stored group is re-created as pending and
                // refreshed from the server. false stops every reload from rewriting the storage
                // it is reading.
                viewGroupInternal(group.getId(), false);
            }
        }
    }

    /**
     * Saves all of the groups to persistent storage.
     */
    private void save()
    {
        // Encode all the groups except the self group at index 0
        GPrimitive data = new Primitive(2);
        // With only the self group present, an empty "groups" array is still written, which
        // replaces earlier stored groups.
        int numGroups = _groups.length();
        if (numGroups > 0)
        {
            GPrimitive groups = new Primitive(1);
            // Index 0, the self group, is never persisted.
            for (int i = 1; i < numGroups; ++i)
            {
                GGroupPrivate group = (GGroupPrivate)_groups.elementAt(i);
                GPrimitive gprim = new Primitive(2);
                group.encode(gprim, 0);
                groups.put(gprim);
            }
            data.put(Helpers.staticString("groups"), groups);
        }

        // Save the data to persistent storage
        _storage.save(data);
    }

    private void clear()
    {
        // Clearing all counts first means groups tracked more than once are fully released;
        // removeGroupInternal alone drops one reference per group.
        _tracking.clear();
        // Always takes index 0 because each removal shrinks the list. This also removes the self
        // group, so the list is empty afterwards.
        while (_groups.size() > 0)
        {
            GGroupPrivate group = (GGroupPrivate)_groups.elementAt(0);
            // Passes false so tearing down does not overwrite the stored groups; the next start
            // can still load them.
            removeGroupInternal(group, false);
        }
    }

    /**
     * Checks for and returns whether an active group exists within the set.
     * @param      groups Group set to search.
     */
    private boolean hasActiveGroup(Enumeration<GGroup> groups)
    {
        GGroup group;
        while (groups.hasMoreElements())
        {
            group = groups.nextElement();
            // An active group needs a non-null id; state 4 alone is not enough.
            if ((4 == group.getState()) && (null != group.getId()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts a group event later through the handler.
     * @param eventType Type of event to be sent.
     * @param eventCode Code of event to be sent.
     * @param extra     Extra data for the event.
     */
    private void postEventLater(int eventType, int eventCode, GCommon extra)
    {
        GEvent event = new ListenerEvent(Helpers.wrapThis(this), eventType, eventCode, extra);
        _briroto.getHandler().post(new PostEventTask(_briroto, Helpers.wrapThis(this), event));
    }

    private static class PostEventTask implements Runnable
    {
        public PostEventTask(GBriroto briroto, GroupManagerImpl manager, GEvent event)
        {
            _briroto = briroto;
            _event = event;
            _manager = manager;
        }

        @Override
        public void run()
        {
            // If the platform stopped before the task ran, the event is dropped and _syncFinished
            // stays false.
            if (_briroto.isStarted())
            {
                _manager.markSyncFinished();
                _event.send(_briroto);
            }
        }

        private GBriroto _briroto;
        private GEvent _event;
        private GroupManagerImpl _manager;
    }

    /**
     * Removes any stored groups for the specified account.
     * @param directory Directory to use.
     * @param name      Name of account to remove groups for.
     */
    public static void deleteStoredGroups(GDirectory directory, String name)
    {
        // Delete the stored groups file
        directory.deleteFile(SettingsStore.buildFileName(name, Helpers.staticString("groups_v2")));
    }

    /**
     * Removes any existing groups with the same base name.
     * @param group Group to check.
     */
    private void removeSameNamedGroups(GGroupPrivate group)
    {
        // A null name stays null and matches only other groups whose names are null.
        String name = baseName(group.getName());
        // Walks backwards because removeGroup takes entries out of _groups. Removing from the end
        // never shifts an index not yet visited.
        for (int i = _groups.size() - 1; i >= 0; --i)
        {
            GGroup candidate = _groups.elementAt(i);
            if (Helpers.safeEquals(baseName(candidate.getName()), name))
            {
                removeGroup((GGroupPrivate)candidate);
            }
        }
    }

    /**
     * Strips a trailing {} block from a group name so that groups are compared by their base name.
     * @param  name Name to strip.
     * @return Name without the trailing {} block.
     */
    private String baseName(String name)
    {
        if (null != name)
        {
            // Cuts at the first '{', not the last. "team{a}{b}" becomes "team", and a name without
            // '{' comes back unchanged.
            int start = name.indexOf('{');
            if (start >= 0)
            {
                name = Helpers.substrend(name, 0, start);
            }
        }
        return name;
    }

    /* Data */

    private GVector<GGroup> _groups = new GVector<GGroup>();
    private GVector<GGroup> _ownedTags = new GVector<GGroup>();
    private GVector<String> _imagePaths = new GVector<String>();
    private GVector<GDefinedRoute> _definedRoutes = new GVector<GDefinedRoute>();
    private GBrirotoPrivate _briroto;
    private RefCounter<GGroup> _tracking = new RefCounter<GGroup>();
    private SettingsStore _storage = new SettingsStore();
    private GDefinedRouteStorage _routeStorage = new DefinedRouteCache();
    private GServerPost _serverPost;
    private CommonSink _sink = new CommonSink(Helpers.staticString("GroupManager"));
    private GGroupPrivate _self;
    private boolean _syncRequested = false;
    private boolean _syncFinished  = false;
}
