package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Uploads queued API endpoints and buffered locations in batches, runs the login/create sequence
 * that yields the access token, and picks the interval between posts. authState runs 1 (needs
 * auth), 2 (create/login in progress), 3 (ready), 4 (failed).
 */
class ServerPost implements GServerPost, GAccountListener, CommandHandler {
    
    private GBrirotoPrivate                  briroto;
    private GNetworkManager                  networkManager;
    private GConfigPrivate                   config;
    private String                           baseUrl;
    private String                           userAgent;
    private GAccountManager                  accountManager;
    private String                           username;
    private String                           password;
    private String                           accessToken;
    private Runnable                         postTask;
    private Runnable                         scheduledTask;
    private HttpJob                          httpJob;
    private GVector<GApiEndpoint>            endpoints = new GVector<GApiEndpoint>(16);
    private boolean                          endpointsPartial = false;
    private boolean                          locationsPartial = false;
    private GTrackPrivate                    locationBuffer = new LocationTrack();
    private boolean                          sslEnabled = true;
    private int                              authState = 1;
    private long                             lastPostTime = 0;
    private int                              basePostRate = 3600000;
    private int                              alternatePostRate = 3600000;
    private boolean                          serverPostRateHigh = false;
    private int                              postRate = 3600000;
    private int                              pendingEvents = 0;
    /**
     * Callbacks and the task runnables reach this object only through Helpers.wrapThis references,
     * never through this directly.
     */
    private boolean                          paused = false;   

    public ServerPost()
    {
    }

    @Override
    public void start(GBrirotoPrivate briroto, GPrimitive account)
    {
        this.briroto = briroto;
        networkManager = this.briroto.getNetworkManager();
        config = (GConfigPrivate)this.briroto.getConfig();
        String baseUrl = this.briroto.getBaseUrl();
        this.baseUrl = UrlParser.prepareBaseUrlServer(baseUrl);
        this.userAgent = ReportHelper.createClientParams(this.briroto.getContextHolder());

        // Create the post task.
        postTask = new PostTask(postTaskRef());
        // Starting the clock here means the first background post waits a full postRate instead of
        // firing on the first location.
        lastPostTime = Concurrent.getTime();
    
        // See if we were provided any info.
        if (null != account) {
            // Save the login info.
            username = account.getString(Helpers.staticString("un"));
            password = account.getString(Helpers.staticString("psw"));

            // Validate the api key.
            String key = account.getString(Helpers.staticString("key"));
            // When the stored key differs from the current API key the cached token is dropped and
            // the credentials are resaved, so the next authenticate logs in again with username
            // and password.
            if (!Helpers.safeEquals(key, this.briroto.getApiKey())) {
                // Changed api keys. Forget everything we know.
                config.saveCurrentAccount(username, password);
                config.forgetAccessToken();
            } else {
                // Pick up any existing access token.
                accessToken = config.getAccessToken();
            }
        }
        
        // Create the account manager.
        accountManager = new AccountManagerImpl();
        accountManager.setAccountListener(accountListener());
        accountManager.start(this.briroto);
    }
    
    @Override
    public void stop()
    {
        // Stop the account manager.
        accountManager.stop();
        accountManager = null;

        // Cancel and clear the post task.
        cancelPostTask();
        postTask = null;
        clearScheduledPost();
        
        // Forget any running job.
        httpJob = null;

        // Remove reference to briroto.
        briroto = null;
        config = null;
        networkManager = null;
        accessToken = null;
    }
    
    @Override
    public void setActive(boolean active)
    {
        // In background mode 2 the post task is left as it is, so turning active off here does not
        // stop scheduled posts.
        if (2 != Concurrent.getBackgroundMode()) {
            // See if we're turning the service on or off.
            if (active) {
                // Create the post task.
                postTask = new PostTask(postTaskRef());
            } else {
                // Clear the post task. Set to null so we know we're not active.
                cancelPostTask();
                postTask = null;
            }
        }
        
        // See if we're trying to activate.
        if (active) {
            // Make sure we have a valid access token.
            hasAccessToken();
        }
    }

    @Override
    public void setOfflineMode(boolean offline)
    {
        // Make sure we're allowed to switch to offline mode.
        if (null != briroto) {
            // This only takes effect before start, while briroto is still null; once started the
            // call returns without changing anything.
            return;
        }
        
        // See if we are going offline.
        if (offline) {
            // Force ready state and create a job so all commands will be ignored.
            authState = 3;
            // A non-null httpJob makes isPosting true, so hasAccessToken fails and doPost sends
            // nothing while offline.
            httpJob = new HttpJob();
        } else {
            // Switching back to normal, so complete any job and reset state.
            authState = 1;
            httpJob = null;
        }
    }

    @Override
    public void setPaused(boolean paused)
    {
        if (paused == this.paused) {
            return;
        }
        
        // Save the state.
        this.paused = paused;

        // Try to upload latest data to the server.
        doPost();
    }
    
    @Override
    public boolean isPaused()
    {
        return paused;
    }
    
    @Override
    public void setServerPostRate(int baseRate, int alternateRate, boolean alternativeRateLow)
    {
        // Save the values so we can use them when updating the post rate.
        basePostRate = baseRate;
        alternatePostRate = alternateRate;
        // The third flag decides which condition picks the alternate rate in updatePostRate:
        // stationary when true, plugged in when false.
        serverPostRateHigh = alternativeRateLow;
    }
    
    @Override
    public void addLocation(long timestamp, GLocation location)
    {
        // Add to local buffer and trim away any residue.
        locationBuffer.addCore(location);
        int oldSize = locationBuffer.length();
        // Keeps at most 172800000 ms, which is 48 hours, of points relative to timestamp. The
        // difference in buffer length gives how many points were dropped.
        if (locationBuffer.trim(timestamp, false, 172800000L)) {
            int trimmed = oldSize - locationBuffer.length();
            Debug.log(4, Helpers.staticString("[ServerPost.addLocation] Locations were lost: ") + Helpers.toString(trimmed));
        }
        
        // See if we're not in active mode.
        if (!briroto.isActive()) {
            // Check if we should post due to a long time since the last post.
            long since = timestamp - lastPostTime;
            Debug.log(3, Helpers.staticString("[ServerPost.addLocation] last posted:") + Helpers.toString(since));
            // When inactive, only background mode 1 forces a post here, and only once more than
            // postRate ms have passed since the last one.
            if ((1 == Concurrent.getBackgroundMode()) &&
                (since > postRate)) {
                // It's time to post, so use forceful approach to overrule background mode.
                doPost();
            }
        }
    }

    @Override
    public void authenticate()
    {
        // Make sure we haven't already gotten an access token or started 
        // the login/creation process.
        if (1 != authState) {
            // This returns early unless the state is 1, so only one create or login runs at a
            // time.
            return;
        }
        
        // See if we already have an access token.
        if (null != accessToken) {
            // We already have an access token, so we're done.
            onAuthenticated();
        } else {
            // See if we have a valid username/password that we can use to get an access token.
            if ((null != username) &&
                (null != password)) {
                // Attempt to get an access token with our existing account info.
                loginAccount();
            } else {
                // See if we have permission to access the user id.
                if (!briroto.getConsentManager().hasConsent()) {
                    // Try to get permission.
                    briroto.getConsentManager().eventsOccurred(briroto, 28, 1, null);
                } else {
                    // We have permission, so create a new user account.
                    createAccount();
                }
            }
        }
    }
    
    private GAccountListener accountListener()
    {
        return Helpers.wrapThis(this);
    }

    private CommandHandler jobListener()
    {
        return Helpers.wrapThis(this);
    }
    
    private GServerPost postTaskRef()
    {
        return Helpers.wrapThis(this);
    }
    
    private void clearScheduledPost()
    {
        // The scheduled task object is one-time use.
        scheduledTask = null;
    }
    
    @Override
    public int getAuthState()
    {
        return authState;
    }
    
    @Override
    public String getAccessToken()
    {
        return accessToken;
    }
    
    private void onAuthenticated()
    {
        // Save the current access token state.
        authState = 3;

        // Check to see if there was a configuration update.
        if (config.hasConfigVersionChanged()) {
            // Add the endpoint to the queue. This will occur after we post any
            // outstanding data.
            invokeEndpoint(new ConfigFetchEndpoint(briroto), false);
        }

        // Make sure we know our nick name.
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();
        GUserPrivate self = (GUserPrivate)userManager.getSelf();
        if (!self.isNicknameSynced()) {
            // The tag passed here is "launch"; a nickname that has not been synced yet is pushed
            // once authentication finishes.
            userManager.modifyUser(self, null, Helpers.staticString("launch"));
        }

        // Cause a fresh sync with server history.
        GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)briroto.getHistoryManager();
        historyManager.syncFresh();

        // Sync with server permissions.
        GConsentManagerPrivate consentManager = (GConsentManagerPrivate)briroto.getConsentManager();
        consentManager.syncWithServer();
        
        // Post any outstanding data.
        doPost();
        
        // Inform the briroto object that we're ready.
        briroto.eventsOccurred(briroto, 1, 4, null);
    }    
    
    @Override
    public void accountCreated(String username, String password)
    {
        this.username = username;
        this.password = password;
        
        // Update user manager with new id.
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();
        userManager.setSelfUserId(this.username, true);
        
        // Save the account.
        if (null == config.getCurrentAccount()) {
            // Save the account.
            config.saveCurrentAccount(this.username, this.password);
        }

        // Update debug info.
        Debug.setUserInfo(this.username, null, null, null);
        
        // Inform the briroto object that we're getting closer.
        briroto.eventsOccurred(briroto, 1, 1, null);
        
        // Login to the newly created account.
        loginAccount();
    }
    
    @Override
    public void failedToCreate(boolean offline, int status, GServerError error)
    {
        // Invoke failed to login since it does the same thing. I.e., reports status 
        // to briroto object and stops object.
        failedToLogin(status, error);
    }

    @Override
    public void loggedIn(String accessToken, long expirationTime)
    {
        // Save the access token.
        config.saveAccessToken(accessToken, expirationTime);
        this.accessToken = accessToken;
        
        // Perform common on authenticated processing.
        onAuthenticated();
    }
    
    @Override
    public void failedToLogin(int status, GServerError error)
    {
        // Change the state.
        authState = 4;
        
        // Inform the briroto object that we failed to get past the loading stage.
        briroto.eventsOccurred(briroto, 1, status, error);

        // Stop processing.
        briroto.stop();
    }

    @Override
    public void retryAccountCreate(GPrimitive request)
    {
    }

    @Override
    public void doPost(int minAge)
    {
        // Sanity check minimum freshness.
        long now = briroto.getTime();
        // A post run more recently than minAge ms ago is not repeated; the timer is reset to the
        // current rate instead.
        if ((now - lastPostTime) >= minAge) {
            // See if it's ok to post now.
            if (briroto.okToPost()) {
                // Simply perform the post.
                doPost();
            }
        } else {
            // To keep things tidy simply reschedule the post.
            updatePostRate();
            schedulePostTimer();
        }
    }
    
    @Override
    public void doPost()
    {
        // Remove outstanding reference to scheduled post.
        clearScheduledPost();
        
        // Sanity checks.
        if (null == briroto) {
            return;
        }

        // See if we are paused.
        if (paused) {
            // Don't do anything if we are paused.
            return;
        }
        
        // See if we should get the access token.
        if (!hasAccessToken()) {
            return;
        }
        
        // Any exception from building the queue is logged, and the timer below still gets
        // rescheduled so posting carries on.
        try {
        
            // Cancel any pending post task.
            cancelPostTask();
            
            // Don't queue the endpoints if we're already processing 
            // a partial batch of updates.
            if (!endpointsPartial) {
                // See if we are active and not currently uploading locations.
                if (briroto.isActive() && !locationsPartial) {
                    // Queue all of the sibling tickets.
                    GUserManager userManager = briroto.getUserManager();
                    for (Enumeration<GUser> e = briroto.getUserManager().getTracking(); e.hasMoreElements();) {
                        // Sanity check.
                        GUserPrivate ctx = (GUserPrivate)e.nextElement();
                        if (ctx.isSelf()) {
                            continue;
                        }
                        
                        // Queue up a merge of any active tickets that have pending events.
                        GTicketPrivate standalone = (GTicketPrivate)ctx.getActiveStandalone();
                        // Tracking mode 1 merges only the current standalone ticket. In any other
                        // mode every standalone ticket that is not completed is merged, and the
                        // current one is marked.
                        if (1 == userManager.getUserTrackingMode()) {
                            // Only want to post data for the current ticket. See if it is valid.
                            if (null != standalone) {
                                // See if the ticket has pending content.
                                if (!standalone.isCompleted()) {
                                    endpoints.addElement(new TicketMergeTask(briroto, ctx, standalone, true));
                                }
                            }
                        } else {
                            // Want to post for all tickets of interest.
                            GArray<GTicket> tickets = ctx.getTickets();
                            for (int i=0, length=tickets.length(); i<length; ++i) {
                                GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
                                if (!ticket.isStandalone()) {
                                    continue;
                                }
                                
                                if (!ticket.isCompleted()) {
                                    boolean current = (standalone == ticket);
                                    endpoints.addElement(new TicketMergeTask(briroto, ctx, ticket, current));
                                }
                            }
                        }
                    }

                    // Check for group updates as well.
                    for (Enumeration<GGroup> e = briroto.getGroupManager().getTracking(); e.hasMoreElements();) {
                        GGroupPrivate group = (GGroupPrivate)e.nextElement();
                        int state = group.getState();
                        if (4 != state) {
                            continue;
                        }
                        
                        String id = group.getId();
                        if (null == id) {
                            continue;
                        }
                        
                        // Once a group has been created send current event state.
                        endpoints.addElement(new GroupEventsRequest(briroto, group));
                        
                        // Queue a task for every other member that is actively sharing.
                        GArray<GGroupMember> members = group.getMembers(false);
                        for (int i=0, length=members.length(); i<length; ++i) {
                            GGroupMemberPrivate member = (GGroupMemberPrivate)members.at(i);
                            GUserPrivate user = (GUserPrivate)member.getUser();
                            GTicketPrivate ticket = (GTicketPrivate)member.getTicket();
                            if (!user.isSelf() &&
                                (null != ticket) &&
                                ((ticket.getState() & 0x12) != 0)) {
                                RemoveMemberTask task = new RemoveMemberTask(briroto, group, member, user, ticket);
                                endpoints.addElement(task);
                            }
                        }
                    }
                }

                // Check for a location buffer update.
                int points = locationBuffer.length();
                if (0 != points) {
                    // Send the correct number of points based on our batch size.
                    if (points > 610) {
                        // Post when we have more than the max number of location 
                        // points to send.
                        Debug.log(3, "[ServerPost.doPost] First chunk of location points is prepared");
    
                        // Get the locations from the track.
                        locationsPartial = true;
                        LinkedList raw = locationBuffer.getLocationsRaw();
    
                        // Pull the first batch of points off the front of the list.
                        GLinkedList<GLocation> firstBatch = new GLinkedList<GLocation>();
                        for (int i=0; i<610; ++i) {
                            GLocation location = (GLocation)raw.getFirst();
                            raw.removeFirst();
                            firstBatch.addLast(location);
                        }
    
                        // Add the top N points.
                        endpoints.addElement(new AppendLocationRequest(briroto, null, firstBatch));
                        
                        // The remaining points stay in the buffer for the next post.
                    } else {
                        // Post everything we have.
    
                        // We're not doing a partial location post at the moment.
                        locationsPartial = false;
                        
                        // Queue the append location request. The raw list is handed over
                        // since the buffer is replaced below.
                        endpoints.addElement(new AppendLocationRequest(briroto, null, locationBuffer.getLocationsRaw()));
    
                        // Clear out the buffer.
                        locationBuffer = new LocationTrack();
                        
                        // Indicate that pending history events can now be finalized.
                        GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)briroto.getHistoryManager();
                        // Pending history is finalized only after the last chunk of locations has
                        // been queued.
                        historyManager.completePending();
                    }
                } else if (briroto.isSharingSiblings() &&
                           (!briroto.getNotificationCenter().isPushEnabled() ||
                             briroto.getConfigPrivate().isInvitePollPushEnabled())) {
                    // Refresh the invite tickets.
                    briroto.getTicketProtocol().refreshInvites();
                }
            }
            
            // Indicate we're doing a post.
            networkManager.eventsOccurred(briroto, 5, 32, null);
            
            // Invoke the next batch if there is anything cued.
            if (haveDataToPost()) {
                startBatch();
            }
        }
        catch (Exception e) {
            Debug.ex(e, true);
        }
        
        // Set the timer for the next post.
        schedulePostTimer();
    }
        
    private void applyResult(BatchRequest job)
    {
        if (null != briroto) {
            // Send any events that might have happened.
            sendEvents();
        }
           
        // Clear any state for the job.
        httpJob = null;

        // Get any partial endpoints.
        GVector<GApiEndpoint> partialEndpoints = (null != job) ? job.getEndpoints() : null;            
        // Endpoints the batch did not finish are put back at the front, ahead of anything queued
        // in the meantime, and endpointsPartial is set.
        if ((null != partialEndpoints) &&
            (partialEndpoints.size() > 0)) {
            // Indicate that we have partial results that need to be posted.
            endpointsPartial = true;

            // We owe the server a few api endpoints, so queue them along with what we have.
            for (Enumeration<GApiEndpoint> e = endpoints.elements(); e.hasMoreElements();) {
                GApiEndpoint endpoint = (GApiEndpoint)e.nextElement();
                partialEndpoints.addElement(endpoint);
            }
            endpoints = partialEndpoints;
        }
    }
    
    @Override
    public void batchCompleted(BatchRequest job)
    {
        // Apply the results of the job.
        applyResult(job);

        // Sanity check.
        if (null == briroto) {
            return;
        }
        
        // Compute the new post rate.
        updatePostRate();
        
        // Check for backlog.
        if (haveDataToPost()) {
            // We're still backed up, go ahead and start the next batch.
            doPost();
        } else {
            // We've cleaned up the backlog, so go ahead and schedule any 
            // future postings.
            schedulePostTimer();
        }            
        
        // Save the fact that we made a post.
        lastPostTime = briroto.getTime();
    }

    @Override
    public void batchFailed(BatchRequest job)
    {
        // Apply the results of the job.
        applyResult(job);
    }

    @Override
    public void accessTokenRefused(String refusedToken)
    {
        // Only pay attention to this message if we're in the "ready" state.
        if (3 != authState) {
            return;
        }
        
        // Ignore the message if it refers to a different access token.
        if ((null != accessToken) &&
            (!accessToken.equals(refusedToken))) {
            return;
        }
        
        // Save any info we need to requeue the failed operation.
        rememberEvents(16);
        
        // Forget the access token and authenticate again.
        authState = 1;
        accessToken = null;
        config.forgetAccessToken();
        authenticate();
    }
    
    @Override
    public void invokeEndpoint(GApiEndpoint endpoint, boolean executeFirst)
    {
        invokeEndpoint(endpoint, false, executeFirst);
    }
    
    @Override
    public void invokeEndpoint(GApiEndpoint endpoint,
                               boolean forceAdd,
                               boolean executeFirst)
    {
        // See if we want to force the endpoint into the queue.
        if (forceAdd) {
            // Always add. No conditions.
            endpoints.addElement(endpoint);
        } else {
            // Ask the queued endpoints, starting from the end of the list, how the new
            // endpoint should be placed relative to them.
            int add = 0;
            int index = 0;
            // The queue is scanned from the newest entry back; the first nonzero shouldAdd answer
            // decides where the new endpoint goes: 0 or 1 appends, 2 replaces in place, 3 moves it
            // to the end. Any other value drops the endpoint.
            for (index=endpoints.size()-1; index >= 0; --index) {
                add = endpoints.elementAt(index).shouldAdd(endpoint);
                if (0 != add) {
                    // Provides us markers we need to figure out where to place the update.
                    break;
                }
            }
    
            // See where to enqueue api task.
            switch (add) {
                default:
                    break;

                case 0:
                case 1:
                    // No match or insert after the match: append to the end of the list.
                    endpoints.addElement(endpoint);
                    break;
            
                case 2:
                    // Same type of task is already in the list, so replace it.
                    endpoints.setElementAt(endpoint, index);
                    break;
                    
                case 3:
                    // Remove the matched task and enqueue the new one at the end.
                    endpoints.removeElementAt(index);
                    endpoints.addElement(endpoint);
                    break;
            }
        }
        
        // See if we should schedule a post.
        if (executeFirst) {
            schedulePost();
        }
    }

    @Override
    public boolean removeEndpoint(GApiEndpoint endpoint)
    {
        boolean success = endpoints.removeElement(endpoint);
        if (success) {
            // Removed before it had a chance to run. Give it a chance to
            // set all internal buffers free, if any, in case there is any.
            endpoint.cancel();
        }
        return success;
    }

    @Override
    public boolean cancelEndpoint(final GApiEndpoint endpoint, int delay)
    {
        // Remove the endpoint after the given delay.
        briroto.getHandlerManager().postDelayed(new CancelPostTask(postTaskRef(), endpoint), delay);
        return true;
    }
    
    @Override
    public void sendEvents()
    {
        // Make sure we have some pending events to send.
        int pendingEvents = this.pendingEvents;
        if (0 != pendingEvents) {
            // Dispatch the events to the system.
            briroto.eventsOccurred(briroto, 1, pendingEvents, null);

            // Blank out the set of events we need to send.
            this.pendingEvents = 0;
        }
    }
    
    @Override
    public boolean haveLocationsToPost()
    {
        return (locationBuffer.length() > 0);
    }
    
    @Override
    public boolean haveDataToPost()
    {
        return ((endpoints.size() > 0) ||
                (locationBuffer.length() >= (postRate / 1000)) ||
                locationsPartial);
    }
    
    @Override
    public boolean isPosting()
    {
        return (null != httpJob);
    }
    
    @Override
    public boolean areEndpointsPartiallyInvoked()
    {
        return endpointsPartial;
    }    
    
    @Override
    public boolean areLocationsPartiallyUploaded()
    {
        return locationsPartial;
    }
    
    @Override
    public void rememberEvents(int events)
    {
        // Save the fact that there are events that need to be sent
        // when we're back in a good state.
        pendingEvents |= events;
    }

    @Override
    public int getPendingLocationsCount()
    {
        return locationBuffer.length();
    }

    @Override
    public long getLastPostTime()
    {
        return lastPostTime;
    }

    @Override
    public int getPostRate()
    {
        return postRate;
    }

    @Override
    public void setPostRate(int rate)
    {
        postRate = rate;
    }
    
    @Override
    public boolean isServerPostRateHigh()
    {
        return serverPostRateHigh;
    }

    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }    

    @Override
    public void enableSsl(boolean enable)
    {
        sslEnabled = enable;
    }
    
    @Override
    public boolean isSslEnabled()
    {
        return sslEnabled;
    }
    
    @Override
    public String getUserAgent()
    {
        return userAgent;
    }
    
    // Attempt to create a new account.
    private void createAccount()
    {
        // Change into a create state.
        authState = 2;
        
        // Try to create an account.
        if (!accountManager.create(briroto.getApiKey())) {
            // Immediately fail.
            failedToCreate(true, 2, null);
        }
    }
    
    // Attempt to login with the current username/password.
    private void loginAccount()
    {
        // Change into a login state.
        authState = 2;
        
        // Try to login to the account using the data we have.
        if (!accountManager.login(briroto.getApiKey(), username, password)) {
            // Immediately fail.
            failedToLogin(8, null);
        }
    }
    
    // Create an internal http job to send high priority local and api tickets to the server.
    private void startBatch()
    {
        // Indicate that we're performing a batch post.
        networkManager.eventsOccurred(briroto, 5, 64, null);

        // Init state.
        GVector<GApiEndpoint> chunk = null;
        
        // See how many endpoints we have queued.
        endpointsPartial = false;
        int length = endpoints.size();
        // At most 16 endpoints go in one batch. With more, the first 16 are sent and
        // endpointsPartial marks the rest for the next post.
        if (16 < length) {
            Debug.log(3, "[ServerPost.startBatch] First chunk of api endpoints is prepared");

            // Chunk the send.
            endpointsPartial = true;
            chunk = new GVector<GApiEndpoint>(16);
            for (int i=0; i<16; ++i) {
                GApiEndpoint endpoint = endpoints.elementAt(i);
                chunk.addElement(endpoint);
            }
            
            // Remove the chunk from the global list.
            endpoints.removeRange(0, 16);
            
        } else if (0 != length) {
            // Send everything in 1 call.
            chunk = endpoints;
            endpoints = new GVector<GApiEndpoint>();
        }
        
        // See what we ended up with.
        BatchRequest job = null;
        if (null != chunk) {
            // Create a new job.
            job = new BatchRequest(briroto, jobListener(), chunk);

            // Create an http job so we can start processing location buffer.
            startJob(job);
        }
    }
    
    // Schedule the the next post.
    private void schedulePostTimer()
    { 
        // Make sure we have a post task to queue.
        if ((null == briroto) || (null == postTask)) {
            return;
        }
        
        // Cancel any pending post task.
        cancelPostTask();
        // When inactive, no timer is set unless background mode is 2.
        if (!briroto.isActive() && (2 != Concurrent.getBackgroundMode())) {
            return;
        }
        
        // Make sure it's ok to post right now.
        if (!briroto.okToPost()) {
            return;
        }
   
        // Add the task to the queue.
        briroto.getHandler().postDelayed(postTask, postRate);

        // Notify interested parties of the change.
        networkManager.eventsOccurred(briroto, 5, 16, (long)postRate);
    }
    
    // Schedule a post to occur immediately.
    @Override
    public void schedulePost()
    {
        // Queue it.
        if ((null == scheduledTask) &&
            (3 == authState)) {
            scheduledTask = new PostTask(postTaskRef());
            briroto.getHandler().post(scheduledTask);
        }
    }

    // Recompute the post rate (it depends on movement) and restart the post timer with it.
    @Override
    public void resetPostTimer()
    {
        // Like schedulePostTimer, nothing to do once stopped.
        if (null == briroto) {
            return;
        }
        updatePostRate();
        schedulePostTimer();
    }
    
    // Stop any outstanding post task.
    private void cancelPostTask()
    {
        // Remove.
        if ((null != briroto) &&
            (null != postTask)) {
            briroto.getHandler().cancel(postTask);
        }
    }
    
    // Start an HTTP job to send data to server.
    private void startJob(BatchRequest job)
    {
        // Assign the global job.
        httpJob = new BatchHttpJob(briroto, job);
        
        // Add to the job queue.
        briroto.getJobQueue().addJob(httpJob);
    }
    
    // Check to see if we have a valid access token. If not, this method will try to 
    // start the process to get one.
    private boolean hasAccessToken()
    {
        // Make sure we're not already posting.
        if (isPosting()) {
            return false;
        }
        
        // Make sure we're authenticated.
        if (3 != authState) {
            return false;
        }
        
        // See if we have an access token.
        accessToken = config.getAccessToken();
        if (!Helpers.isEmpty(accessToken)) {
            return true;
        }
        
        // Cycle the auth state to get a new access token.
        authState = 1;
        authenticate();
        return false;
    }
    
    // Check the movement state of the device and update the post rate based on settings.
    private void updatePostRate()
    {
        // Init state.
        int rate = basePostRate;
        
        // Perform a fresh movement check so we actually do know what is going on.
        briroto.startStopLocation();

        // See which rate processing mode we're currently in.
        boolean setInterval = false;
        if (serverPostRateHigh) {
            setInterval =
                (config.isPostRateStationaryLow() &&
                 briroto.getDirectionsManager().isDeviceStationary());
        } else {
            setInterval =
                (config.isPostRatePluggedHigh() &&
                 briroto.getBatteryManagerPrivate().getProvider().isPlugged());
        }
        if (setInterval) {
            // Adjust the interval as desired.
            rate = alternatePostRate;
        }
    
        // See if we're currently active.
        if (briroto.isActive()) {
            // Adjust the rate using the share interval.
            int computed = computePostRate();
            // While active, the smaller of the configured rate and the share-based rate is used.
            rate = (computed < rate) ? computed : rate;
        }
        
        // Save the result.
        postRate = rate;

        // Notify interested parties of the change.
        networkManager.eventsOccurred(briroto, 5, 128, null);
    }  
    
    // Check shares to see if we should post at a different interval.
    private int computePostRate()
    {
        int rate = (int)config.getGetRate();

        // Check individual tracking tickets.
        GUserPrivate ctx;
        for (Enumeration<GUser> e = briroto.getUserManager().getTracking(); e.hasMoreElements();) {
            ctx = (GUserPrivate)e.nextElement();
            if (ctx.isSelf()) {
                continue;
            }
            
            // Check if state of standalone ticket. If there is no standalone,
            // there is still option for group ticket to be available.
            GTicketPrivate standalone = (GTicketPrivate)ctx.getActiveStandalone();
            if ((null != standalone) &&
                ((standalone.getState() & 0x12) != 0)) {
                // An actively sharing tracked user or group member gives the configured get rate;
                // active groups with no sharing member give 60000 ms; with neither, 3600000 ms.
                return rate;
            }
        }
        
        // Post rate applied when there are active groups.
        int postGroupRate = -1;
        
        // Check tracked groups.
        GGroup group;
        for (Enumeration<GGroup> e = briroto.getGroupManager().getTracking(); e.hasMoreElements();) {
            group = (GGroup)e.nextElement();
            
            // Make sure the group is active with a valid id.
            int state = group.getState();
            if ((4 != state) ||
                (null == group.getId())) {
                continue;
            }

            // Any actively sharing member switches to the regular rate.
            postGroupRate = 60000;
            GArray<GGroupMember> members = group.getMembers(false);
            for (int i=0, length=members.length(); i<length; ++i) {
                GTicket ticket = members.at(i).getTicket();
                if ((null != ticket) &&
                    ((ticket.getState() & 0x12) != 0)) {
                    return rate;
                }
            }
        }
        
        // Use the group rate if there are active groups, otherwise the idle rate.
        return (-1 != postGroupRate) ? postGroupRate : 3600000;
    }    

    private static class PostTask implements Runnable
    {
        private GServerPost                  serverPost;
        
        public PostTask(GServerPost serverPost)
        {
            this.serverPost = serverPost;
        }
        
        @Override
        public void run()
        {
            serverPost.doPost();
        }
    }
    
    private static class CancelPostTask implements Runnable
    {
        private GServerPost                  serverPost;
        private GApiEndpoint                 endpoint;
        
        public CancelPostTask(GServerPost serverPost, GApiEndpoint endpoint)
        {
            this.serverPost = serverPost;
            this.endpoint = endpoint;
        }
        
        @Override
        public void run()
        {
            serverPost.removeEndpoint(endpoint);
        }
    }

}
