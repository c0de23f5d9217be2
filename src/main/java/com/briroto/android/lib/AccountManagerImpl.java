package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Creates, imports or logs in the account, at most one operation at a time, tracked by m_provider
 * and m_activeJob.
 */
class AccountManagerImpl
    implements GAccountManager, GAccountListener, GAccountImportListener
{
    public AccountManagerImpl()
    {
    }

    @Override
    public void accountCreated(String accountId, String password)
    {
        // ensure we have not stopped
        if (null == m_briroto)
        {
            return;
        }

        // no longer have provider or active job
        m_provider = null;
        m_activeJob = null;

        // notify the listener if there is one
        if (null != m_listener)
        {
            m_listener.accountCreated(accountId, password);
        }
    }

    @Override
    public void accountImported(GPrimitive json)
    {
        // ensure we have not stopped
        if (null == m_briroto)
        {
            return;
        }

        // no longer have provider or active job
        m_provider = null;
        m_activeJob = null;

        // handle account
        handleAccountPrimitive(json);
    }

    @Override
    public void accountImported(String publicKey, String privateKey, String password)
    {
        // ensure we have not stopped
        if (null == m_briroto)
        {
            return;
        }

        // no longer have provider or active job
        m_provider = null;
        m_activeJob = null;

        // create it with these keys
        createAccountFromImport(publicKey, privateKey, password);
    }

    @Override
    public void accountImported(String accountId, String password)
    {
        // Import by id and password is handled as a plain account creation.
        accountCreated(accountId, password);
    }

    @Override
    public void cancel()
    {
        // cancel any active providers
        if (null != m_provider)
        {
            m_provider.cancel();
            m_provider = null;
        }

        // forget any active web request
        m_activeJob = null;
    }

    /**
     * Returns false while an operation is running; otherwise tries the account profile first and
     * falls back to creating a new account.
     */
    @Override
    public boolean create(String nickname)
    {
        // if we are already creating, this is not a valid request
        if ((null != m_provider) || (null != m_activeJob))
        {
            return false;
        }

        // see if we have a profile to use
        GPrimitive profile = m_briroto.getAccountProfile();
        if (null != profile)
        {
            m_provider = new ProfileAccountProvider(m_briroto.getHandler(), profile);
        }
        else
        {
            m_provider = new NullAccountProvider();
        }
        m_provider.setAccountListener(importListener());
        // If the provider cannot start, the provider is dropped and a new account is created right
        // away.
        if (!m_provider.create(nickname))
        {
            m_provider = null;
            createNewAccount();
        }
        return true;
    }

    /**
     * A provider failure that should not be retried falls back to creating a new account; any
     * other failure goes to the listener.
     */
    @Override
    public void failedToCreate(boolean shouldRetry, int httpStatus, GServerError error)
    {
        // ensure we have not stopped
        if (null == m_briroto)
        {
            return;
        }

        // if we had a provider and should not retry, create a new account instead
        boolean hadProvider = (null != m_provider);
        // Provider state is read before clearing, because clearing decides whether the fallback
        // applies.
        m_provider = null;
        m_activeJob = null;
        if (hadProvider && !shouldRetry)
        {
            createNewAccount();
        }
        else
        {
            // notify the listener if there is one
            if (null != m_listener)
            {
                m_listener.failedToCreate(shouldRetry, httpStatus, error);
            }
        }
    }

    @Override
    public void failedToImport(boolean shouldRetry, int status)
    {
        // Import failures carry no server error, so null is passed on.
        failedToCreate(shouldRetry, status, null);
    }

    @Override
    public void failedToLogin(int httpStatus, GServerError serverError)
    {
        // ensure we have not stopped
        if (null == m_briroto)
        {
            return;
        }

        // not logging in anymore
        m_activeJob = null;

        // notify the listener if there is one
        if (null != m_listener)
        {
            m_listener.failedToLogin(httpStatus, serverError);
        }
    }

    @Override
    public void loggedIn(String accountId, long accountCreationTime)
    {
        // ensure we have not stopped
        if (null == m_briroto)
        {
            return;
        }

        // not logging in anymore
        m_activeJob = null;

        // notify the listener if there is one
        if (null != m_listener)
        {
            m_listener.loggedIn(accountId, accountCreationTime);
        }
    }

    /**
     * The token argument is not used; login runs with the public and private keys only.
     */
    @Override
    public boolean login(String token, String publicKey, String privateKey)
    {
        // if we are already creating, this is not a valid request
        if ((null != m_provider) || (null != m_activeJob))
        {
            return false;
        }

        loginAccount(publicKey, privateKey);
        return true;
    }

    @Override
    public void retryAccountCreate(GPrimitive profile)
    {
        // try to create using new profile if in proper state
        if (null == m_briroto)
        {
            return;
        }
        handleAccountPrimitive(profile);
    }

    @Override
    public void setAccountListener(GAccountListener listener)
    {
        m_listener = listener;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
    }

    @Override
    public void stop()
    {
        cancel();

        m_listener = null;
        m_briroto = null;
    }

    /**
     * Returns an event sink for the confirmation, or null when prefix is empty, info is null, or
     * info's type does not match prefix.
     */
    public static GEventSink startConfirmation(GBrirotoPrivate briroto, String prefix, GPrimitive info)
    {
        // need valid prefix and info
        if (Helpers.isEmpty(prefix) || (null == info))
        {
            return null;
        }

        // ensure prefix matches
        if (!Helpers.safeEquals(prefix, info.getString(Helpers.staticString("type"))))
        {
            return null;
        }

        // handle processing the code here and listen to that work
        ConfirmationWatcher watcher = new ConfirmationWatcher(briroto, prefix, info);
        return watcher.begin();
    }

    private void runEndpoint(GApiEndpoint endpoint)
    {
        GVector<GApiEndpoint> list = new GVector<GApiEndpoint>();
        list.addElement(endpoint);
        startJob(list);
    }

    private void startJob(GVector<GApiEndpoint> list)
    {
        BatchRequest request = new BatchRequest(m_briroto, new NullEndpointListener(), list);
        // Setting m_activeJob here is what blocks a second create or login until the callback
        // clears it.
        m_activeJob = new AuthRequestJob(m_briroto, request);
        m_briroto.getJobQueue().addJob(m_activeJob);
    }

    private GAccountListener accountListener()
    {
        return Helpers.wrapThis(this);
    }

    private GAccountImportListener importListener()
    {
        return Helpers.wrapThis(this);
    }

    private void createAccountFromImport(String publicKey, String privateKey, String password)
    {
        runEndpoint(new CreateAccountRequest(m_briroto, accountListener(),
                                             publicKey, privateKey, password));
    }

    private void createNewAccount()
    {
        runEndpoint(new CreateAccountRequest(m_briroto, accountListener()));
    }

    private void handleAccountPrimitive(GPrimitive json)
    {
        // must have type to continue
        String type = json.getString(Helpers.staticString("type"));
        // Missing type fails with retry allowed and status 2.
        if (Helpers.isEmpty(type))
        {
            failedToCreate(true, 2, null);
            return;
        }

        // if this is 'account' primitive, we can create immediately
        if (type.equals("account"))
        {
            // must have account id/private key to setup
            String accountId   = json.getString(Helpers.staticString("id"));
            String privateKey = json.getString(Helpers.staticString("password"));
            String deviceId   = json.getString(Helpers.staticString("device_id"));
            if (Helpers.isEmpty(accountId) || Helpers.isEmpty(privateKey))
            {
                failedToCreate(true, 2, null);
                return;
            }

            // set deviceId
            GConfigPrivate config = m_briroto.getConfigPrivate();
            config.saveCurrentDeviceId(deviceId);

            // now notify account exists
            accountCreated(accountId, privateKey);
            return;
        }

        // since this is not a direct primitive, we need to check pairing code and/or convert
        GVector<GApiEndpoint> list = new GVector<GApiEndpoint>();
        // A pairing profile without a code first queues a pairing code job in the same batch,
        // ahead of account creation.
        if (BrirotoConstants.LINKED_ACCOUNT_TYPE_PAIRING().equals(type))
        {
            if (!json.hasKey(Helpers.staticString("code")))
            {
                list.addElement(new PairingCodeJob(m_briroto, accountListener(), json));
            }
        }
        list.addElement(new CreateAccountRequest(m_briroto, accountListener(), json));
        startJob(list);
    }

    private void loginAccount(String accountId, String password)
    {
        runEndpoint(new LoginRequest(m_briroto, accountId, password, accountListener()));
    }

    private static class AccountImportNotifier implements Runnable
    {
        private GAccountImportListener m_listener;
        private GPrimitive             m_profile;

        public AccountImportNotifier(GAccountImportListener listener, GPrimitive profile)
        {
            m_listener = listener;
            m_profile  = profile;
        }

        @Override
        public void run()
        {
            m_listener.accountImported(m_profile);
        }
    }

    private static class AuthRequestJob extends BatchHttpJob
    {
        public AuthRequestJob(GBrirotoPrivate briroto, BatchRequest request)
        {
            super(briroto, request);
            _baseUrl = UrlParser.prepareAuthUrlServer(briroto.getBaseUrl());
            // Auth requests back off with a multiplier of 2.5.
            _backOffPolicy.setMultiplier(getBackoffMultiplier());
        }

        public static double getBackoffMultiplier()
        {
            return 2.5;
        }
    }

    /**
     * Runs one confirmation job on its own queue and releases both queue and sink when event type
     * 20 reports processed or failed.
     */
    private static class ConfirmationWatcher
        implements GEventListener
    {
        public ConfirmationWatcher(GBrirotoPrivate briroto, String prefix, GPrimitive info)
        {
            m_briroto = briroto;
            m_prefix = prefix;
            m_info = info;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int why, Object source)
        {
            // if not code processed, nothing to do here
            if (20 != type)
            {
                return;
            }

            // release our local references if processed
            if (0 != (why & 1))
            {
                release();
            }

            // release our local references if failed to process
            if (0 != (why & 2))
            {
                release();
            }
        }

        public GEventSink begin()
        {
            // create event sink
            m_sink = new CommonEventSink(Helpers.staticString("ConfirmationCode"));
            m_sink.addListener(Helpers.wrapThis(this));

            // create job queue
            m_jobQueue = new JobQueueImpl(m_briroto.getHandler());
            m_jobQueue.start(1);
            // The queue is made active here, so the job can run even though the main queue is not
            // used.
            m_jobQueue.setActive(true);

            // queue job to handle it
            boolean usesSsl = m_briroto.getServerPost().isSslEnabled();
            String baseUrl = UrlParser.prepareAuthUrlServer(m_briroto.getBaseUrl());
            ConfirmAccountTask task = new ConfirmAccountTask(m_briroto, m_sink, m_prefix, m_info);
            ApiRequestJob job = new ApiRequestJob(usesSsl, baseUrl, task);
            m_jobQueue.addJob(job);

            // return event sink to derive subsequent contexts from
            return m_sink;
        }

        private void release()
        {
            // stop job queue and reset
            m_jobQueue.stop(false);
            m_jobQueue = null;

            // remove any listeners and release event sink
            CommonSink.removeAllListeners(m_sink);
            m_sink = null;
        }

        private GBrirotoPrivate m_briroto;
        private String m_prefix;
        private GPrimitive m_info;
        private GEventSink m_sink;
        private GJobQueue m_jobQueue;
    }

    private static class ProfileAccountProvider implements GAccountProvider
    {
        public ProfileAccountProvider(GHandler handler, GPrimitive profile)
        {
            m_handler = handler;
            m_profile = profile;
        }

        /**
         * Posts the profile to the import listener on the next loop turn; fails when no listener
         * is set, which makes create fall back to a new account.
         */
        @Override
        public boolean create(String ticketId)
        {
            // if no listener is set, cannot notify of profile
            if (null == m_listener)
            {
                return false;
            }

            // offload notification of the profile until the next run loop
            m_handler.post(new AccountImportNotifier(m_listener, m_profile));
            return true;
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public void setAccountListener(GAccountImportListener listener)
        {
            m_listener = listener;
        }

        private GHandler m_handler;
        private GPrimitive m_profile;
        private GAccountImportListener m_listener;
    }

    /**
     * Always fails to create, so create goes straight to a new account.
     */
    private static class NullAccountProvider implements GAccountProvider
    {
        @Override
        public boolean create(String ticketId)
        {
            return false;
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public void setAccountListener(GAccountImportListener listener)
        {
        }
    }

    private static class NullEndpointListener implements CommandHandler
    {
        @Override
        public void accessTokenRefused(String accessToken)
        {
        }

        @Override
        public void batchFailed(BatchRequest batch)
        {
        }

        @Override
        public void batchCompleted(BatchRequest batch)
        {
        }
    }

    private GAccountProvider m_provider;
    private GAccountListener m_listener;
    private GBrirotoPrivate m_briroto;
    private HttpJob m_activeJob;
}
