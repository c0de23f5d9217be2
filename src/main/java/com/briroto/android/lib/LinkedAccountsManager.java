/*
 * Keeps the in-memory list of linked accounts and a persisted map of per-type account properties,
 * and turns link, unlink, refresh and confirm requests into jobs posted to the server. start must
 * run first: it sets _briroto, opens storage, loads the properties, and then either requests the
 * account list or marks the list synced at once; stop undoes that state. Server results come back
 * through the *Complete and *Failed callbacks. Each one merges the server's copy into the local
 * account object, may drop that object from _accounts, and publishes event 13 to listeners with a
 * flag naming the outcome.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class LinkedAccountsManager implements GLinkedAccountsManagerPrivate
{
    /**
     * _accountProperties stays null until start loads it; the property methods reach it only after
     * their _briroto check, and _briroto is also null until start.
     */
    public LinkedAccountsManager()
    {
        _eventSink = new CommonSink(Helpers.staticString("LinkedAccountsManager"));
        _store = new SettingsStore();
        _synced = false;
        _accounts = new GVector<GLinkedAccount>();
    }

    /**
     * Each create*Profile helper builds the map that link, refresh or confirm take. Its "type"
     * entry must equal the type argument of those calls or they return null, and the other keys
     * carry the credentials for that account type.
     */
    public static GPrimitive createEmailAccountProfile(String address)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_EMAIL());
        profile.put(Helpers.staticString("address"), address);
        return profile;
    }

    public static GPrimitive createEvernoteAccountProfile(String token)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_EVERNOTE());
        profile.put(Helpers.staticString("token"), token);
        return profile;
    }

    public static GPrimitive createFacebookAccountProfile(String token)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_FACEBOOK());
        profile.put(Helpers.staticString("token"), token);
        return profile;
    }

    public static GPrimitive createGoogleAccountProfile(String token)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_GOOGLE());
        profile.put(Helpers.staticString("token"), token);
        return profile;
    }

    /**
     * Uses the same Google type as the token profile but puts the value under "code" instead of
     * "token", so a caller passes the same type string to link either way.
     */
    public static GPrimitive createGoogleServerAuthorizationProfile(String serverAuth)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_GOOGLE());
        profile.put(Helpers.staticString("code"), serverAuth);
        return profile;
    }

    /**
     * Carries only the type entry, with no credential.
     */
    public static GPrimitive createPairingCodeProfile()
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_PAIRING());
        return profile;
    }

    public static GPrimitive createPhoneAccountProfile(String address)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_PHONE());
        profile.put(Helpers.staticString("address"), address);
        return profile;
    }

    /**
     * The four Twitter credentials go under their own keys beside the type.
     */
    public static GPrimitive createTwitterAccountProfile(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), BrirotoConstants.LINKED_ACCOUNT_TYPE_TWITTER());
        profile.put(Helpers.staticString("consumer_key"), consumerKey);
        profile.put(Helpers.staticString("consumer_secret"), consumerSecret);
        profile.put(Helpers.staticString("oauth_token"), accessToken);
        profile.put(Helpers.staticString("oauth_token_secret"), accessTokenSecret);
        return profile;
    }

    private GPrimitive load()
    {
        GPrimitive result = _store.load();
        // When nothing has been stored yet, an empty map is used instead, so the property methods
        // have a map to read and write after start.
        return ((null != result) ? result : new Primitive(2));
    }

    /**
     * Shared by the link, unlink and refresh callbacks. The server copy is merged into the object
     * callers already hold, the object is optionally dropped from _accounts, and then event 13 is
     * published with eventFlag and the merged object. Because merging happens before removal,
     * listeners still receive the final state of a removed account. Flags used: 1 link done, 2
     * link failed, 4 unlink done, 8 unlink failed, 16 refresh done, 32 refresh failed.
     */
    private void applyUpdate(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount, int eventFlag, boolean isRemove)
    {
        // Update the account.
        existingAccount.merge(updatedAccount);

        // Remove the account, if told to.
        if (isRemove)
        {
            _accounts.removeElement(existingAccount);
        }

        // Publish update event.
        eventsOccurred(_briroto, 13, eventFlag, existingAccount);
    }

    /**************************************************************************
     * GLinkedAccountsManager
     **************************************************************************/

    @Override
    public boolean canSend(GInvite invite)
    {
        if ((null == _briroto) || (null == invite))
        {
            return false;
        }

        // Only these invite types need a linked account of the matching type.
        switch (invite.getType())
        {
            // Invite type 4 needs a twitter account, 5 a facebook one and 10 an evernote one. Only
            // the presence of an account of that type is checked, not its state, so a link still
            // pending in state 1 also counts.
            case 4:
                return (null != getAccount(Helpers.staticString("twitter")));

            case 5:
                return (null != getAccount(Helpers.staticString("facebook")));

            case 10:
                return (null != getAccount(Helpers.staticString("evernote")));
        }

        // Every other invite type reports false.
        return false;
    }

    @Override
    public GEventSink confirm(String type, GPrimitive profile)
    {
        if (null == _briroto)
        {
            return null;
        }

        if (Helpers.isEmpty(type) || (null == profile))
        {
            return null;
        }

        // The profile must describe the same type as the argument; a mismatch returns null without
        // posting anything.
        if (!Helpers.safeEquals(type, profile.getString(Helpers.staticString("type"))))
        {
            return null;
        }

        // The job is handed this new sink, which is returned so the caller can listen on it;
        // confirm itself does not add to or change _accounts.
        CommonEventSink sink = new CommonEventSink(Helpers.staticString("ConfirmationCode"));

        // Submit confirmation job.
        LinkedAccountConfirmJob job = new LinkedAccountConfirmJob(_briroto, sink, type, profile);
        _briroto.getServerPost().invokeEndpoint(job, true);

        // Return the sink.
        return sink;
    }

    /**
     * Linear scan that returns the first account whose type matches, or null when none does. It
     * does not check _briroto, so it also runs before start and after stop, when the list is
     * empty.
     */
    @Override
    public GLinkedAccount getAccount(String type)
    {
        if (Helpers.isEmpty(type))
        {
            return null;
        }

        int available = _accounts.size();

        for (int ii=0; ii<available; ++ii)
        {
            GLinkedAccount account = _accounts.elementAt(ii);

            if (Helpers.safeEquals(type, account.getType()))
            {
                return account;
            }
        }

        return null;
    }

    @Override
    public GPrimitive getAccountProperty(String type, String key)
    {
        if (null == _briroto)
        {
            return null;
        }

        if (Helpers.isEmpty(type) || Helpers.isEmpty(key))
        {
            return null;
        }

        // Properties live in a per-type map inside _accountProperties; a type with no entry yet
        // yields null.
        GPrimitive result = _accountProperties.get(type);

        return ((null != result) ? result.get(key) : null);
    }

    @Override
    public int getCount(boolean linkedOnly)
    {
        // Example: accounts in states 2 (login 1), 7 (login 0) and 1 give getCount(false) = 2 and
        // getCount(true) = 1. The pending state 1 and the unlinking state 4 are never counted.
        int result = 0;
        int available = _accounts.size();

        for (int ii=0; ii<available; ++ii)
        {
            GLinkedAccount updatedAccount = _accounts.elementAt(ii);
            int state = updatedAccount.getState();

            // Count accounts in the linked (2) or refreshing (7) state.
            if ((2 == state) || (7 == state))
            {
                // Check if account is linked.
                if (linkedOnly && (1 != updatedAccount.getLogin()))
                {
                    continue;
                }

                // Bump count.
                ++result;
            }
        }

        return result;
    }

    @Override
    public boolean isSynced()
    {
        // True after start when config records no linked accounts, or once listComplete has run. A
        // failed list request leaves it unchanged, and stop does not clear it.
        return _synced;
    }

    @Override
    public GLinkedAccount link(String type, GPrimitive profile)
    {
        // Delegates with verified set to false.
        return link(type, profile, false);
    }

    @Override
    public GLinkedAccount link(String type, GPrimitive profile, boolean verified)
    {
        if (null == _briroto)
        {
            return null;
        }

        if (Helpers.isEmpty(type) || (null == profile))
        {
            return null;
        }

        if (!Helpers.safeEquals(type, profile.getString(Helpers.staticString("type"))))
        {
            return null;
        }

        // Make sure we don't already have an account for this type.
        GLinkedAccount account = getAccount(type);

        // An existing account of this type is returned as it is, whatever its state, and no new
        // job is posted. This happens before the consent check, so it holds even without consent.
        if (null != account)
        {
            return account;
        }

        // Check consent.
        if (!_briroto.getConsentManager().hasConsent())
        {
            return null;
        }

        // Create a new account object.
        GLinkedAccountPrivate newAccount = new LinkedAccount(type);
        // State 1 marks a link in flight. listComplete keeps state-1 accounts that the server does
        // not list yet, so a list refresh during linking does not lose this object.
        newAccount.setState(1);
        // The account is added before the job is posted, because the completion callbacks ignore
        // any account not in _accounts.
        _accounts.addElement(newAccount);

        // Submit linking job.
        LinkAccountRequest job = new LinkAccountRequest(_briroto, newAccount, profile, verified);
        _briroto.getServerPost().invokeEndpoint(job, true);

        // Return account.
        return newAccount;
    }

    /**************************************************************************
     * GLinkedAccountsManagerPrivate
     **************************************************************************/

    @Override
    public void linkComplete(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount)
    {
        // Make sure account is still there.
        if (!_accounts.contains(existingAccount))
        {
            // Reached when the account left _accounts after its job was posted, through stop, a
            // list rebuild that dropped it, or a removing callback; the late result is ignored and
            // no event fires.
            return;
        }

        // Dispatch request completed event.
        if (1 == updatedAccount.getLogin())
        {
            // A login value of 1 records in config that accounts are linked, which start reads to
            // decide whether to fetch the list.
            _briroto.getConfigPrivate().setAccountsLinked(true);
        }

        // Flag 1; the account stays in the list.
        applyUpdate(existingAccount, updatedAccount, 1, false);
    }

    @Override
    public void linkFailed(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount)
    {
        // Make sure account is still there.
        if (!_accounts.contains(existingAccount))
        {
            return;
        }

        // A failed link merges the server copy, publishes flag 2 and then drops the placeholder
        // created by link.
        applyUpdate(existingAccount, updatedAccount, 2, true);
    }

    /**
     * Rebuilds _accounts in the order the server lists them. A listed type that already has a
     * local object keeps that object, merged with the server copy, so references held by callers
     * stay current; an unknown type adds the server object itself. Matched objects are removed
     * from _accounts as the loop goes, so afterwards _accounts holds only stale entries, and of
     * those only pending links (state 1) survive. Because matched objects have already left
     * _accounts, a second server entry of an already matched type finds nothing and is added as a
     * separate account.
     */
    @Override
    public void listComplete(GVector<GLinkedAccount> updatedAccounts)
    {
        // Create and populate new list of accounts.
        GVector<GLinkedAccount> list = new GVector<GLinkedAccount>();

        int available = updatedAccounts.size();

        for (int ii=0; ii<available; ++ii)
        {
            // Get updated account.
            GLinkedAccountPrivate updatedAccount = (GLinkedAccountPrivate)updatedAccounts.elementAt(ii);

            // Retrieve account by type.
            GLinkedAccountPrivate existing = (GLinkedAccountPrivate)getAccount(updatedAccount.getType());

            // Account does not exist in existing list.
            if (null == existing)
            {
                list.addElement(updatedAccount);
                continue;
            }

            // Move existing account from existing list to new list.
            _accounts.removeElement(existing);
            list.addElement(existing);

            // Ready account for merge and merge the account.
            updatedAccount.setState(0);
            existing.merge(updatedAccount);
        }

        // Process all remaining accounts in stale list
        available = _accounts.size();

        for (int ii=0; ii<available; ++ii)
        {
            // Get existing account.
            GLinkedAccountPrivate existing = (GLinkedAccountPrivate)_accounts.elementAt(ii);

            // Add to new list if it is still being linked.
            if (1 == existing.getState())
            {
                list.addElement(existing);
            }
        }

        // Replace the contents of the accounts list.
        _accounts = list;

        // Set sync flag.
        _synced = true;

        // If there are valid accounts, set the linked flag.
        boolean accountsLinked = (list.size() > 0);

        // If the only account on the list is a Verizon account, ignore it.
        if (1 == _accounts.size())
        {
            // Example: a rebuilt list holding only a Verizon-type account sets the linked flag to
            // false, while a Verizon account plus any other keeps it true, since only one-entry
            // lists are checked.
            GLinkedAccount account = _accounts.at(0);

            if (Helpers.safeEquals(BrirotoConstants.LINKED_ACCOUNT_TYPE_VERIZON(), account.getType()))
            {
                accountsLinked = false;
            }
        }

        // Update who knows whether accounts are linked.
        _briroto.getConfigPrivate().setAccountsLinked(accountsLinked);

        // Dispatch notification about updated accounts list.
        eventsOccurred(_briroto, 13, 64, null);
    }

    @Override
    public void listFailed(GServerError error)
    {
        // Only an event carrying the server error is published; _accounts and _synced stay as they
        // were.
        eventsOccurred(_briroto, 13, 128, error);
    }

    @Override
    public GLinkedAccount refresh(String type, GPrimitive profile)
    {
        if (null == _briroto)
        {
            return null;
        }

        if (Helpers.isEmpty(type) || (null == profile))
        {
            return null;
        }

        if (!Helpers.safeEquals(type, profile.getString(Helpers.staticString("type"))))
        {
            return null;
        }

        GLinkedAccountPrivate account = (GLinkedAccountPrivate)getAccount(type);

        // Only a fully linked account (state 2) moves to the refreshing state 7 and gets a job
        // posted. A missing account returns null, and an account in any other state is returned
        // untouched, so repeated calls while a refresh runs post nothing more.
        if ((null != account) && (2 == account.getState()))
        {
            account.setState(7);
            RefreshLinkedAccountJob job = new RefreshLinkedAccountJob(_briroto, account, profile);
            _briroto.getServerPost().invokeEndpoint(job, true);
        }

        return account;
    }

    @Override
    public void refreshComplete(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount)
    {
        // Make sure account is still there.
        if (!_accounts.contains(existingAccount))
        {
            return;
        }

        // Flag 16; the account stays in the list.
        applyUpdate(existingAccount, updatedAccount, 16, false);
    }

    @Override
    public void refreshFailed(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount)
    {
        // Make sure account is still there.
        if (!_accounts.contains(existingAccount))
        {
            return;
        }

        // An error of type 7 removes the account.
        boolean isRemove = (7 == updatedAccount.getError().getType());
        // updatedAccount must carry an error, since its type is read directly. setError(null)
        // below runs only after the flag 32 event has been published.
        applyUpdate(existingAccount, updatedAccount, 32, isRemove);

        // Clear the error state from the account if it was not removed.
        if (!isRemove)
        {
            existingAccount.setError(null);
        }
    }

    /**
     * Posts a request for the full account list. True only means the job was posted, not that the
     * list has arrived.
     */
    @Override
    public boolean refresh()
    {
        if (null == _briroto)
        {
            return false;
        }

        LinkedAccountsListRequest job = new LinkedAccountsListRequest(_briroto);
        _briroto.getServerPost().invokeEndpoint(job, true);
        return true;
    }

    /**************************************************************************
     * GLinkedAccountsManager
     **************************************************************************/

    @Override
    public void setAccountProperty(String type, String key, GPrimitive value)
    {
        if (null == _briroto)
        {
            return;
        }

        if (Helpers.isEmpty(type) || Helpers.isEmpty(key) || (null == value))
        {
            return;
        }

        // The per-type map is created on first write and stored in _accountProperties before the
        // value is put, so later reads find it.
        GPrimitive result = _accountProperties.get(type);

        if (null == result)
        {
            result = new Primitive(2);
            _accountProperties.put(type, result);
        }

        result.put(key, value);

        // Save account properties.
        save();
    }

    /**
     * Writes the whole _accountProperties map through the store opened in start, not just the
     * changed type; setAccountProperty calls it on every write.
     */
    private void save()
    {
        _store.save(_accountProperties);
    }

    /**************************************************************************
     * GContextHolder
     **************************************************************************/

    @Override
    public Object getContext(long id)
    {
        // The context and listener methods below all forward to _eventSink, so contexts and
        // listeners are held by that sink, not by the manager.
        return _eventSink.getContext(id);
    }

    @Override
    public boolean hasContext(long id)
    {
        return _eventSink.hasContext(id);
    }

    @Override
    public void associateContext(long id, Object context)
    {
        _eventSink.associateContext(id, context);
    }

    @Override
    public void clearContext(long id)
    {
        _eventSink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sender)
    {
        _eventSink.deriveContext(sender);
    }

    /**************************************************************************
     * GEventSource
     **************************************************************************/

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int events, int param1, Object param2)
    {
        // Passes Helpers.wrapThis(this) to the sink ahead of the caller's values, so the manager
        // rather than the sink is handed over as the source.
        _eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, events, param1, param2);
    }

    /**************************************************************************
     * GLinkedAccountsManager
     **************************************************************************/

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Set event sink data.
        _briroto = briroto;

        // Open the storage area.
        _store.openStorage(_briroto.getContextHolder(), _briroto.getPrefix(),
                null, Helpers.staticString("linked_accounts_v2"));

        // Load our data from storage.
        _accountProperties = load();

        // Refresh now if they are probably linked.
        if (_briroto.getConfigPrivate().areAccountsLinked())
        {
            // The list is fetched only when config says accounts were linked before; _synced then
            // turns true only when listComplete runs.
            refresh();
        }
        // Otherwise short-circuit and mark ourselves as synced.
        else
        {
            // With no linked accounts recorded, the empty local list counts as synced at once.
            _synced = true;
        }
    }

    /**
     * _briroto is cleared, so every public call that checks it returns early until the next start.
     */
    @Override
    public void stop()
    {
        _accountProperties = null;
        _store.stop();
        _briroto = null;
        // Account objects held by callers are no longer in _accounts, so callbacks that arrive for
        // them later are ignored. _synced is left as it is.
        _accounts.removeAllElements();
    }

    @Override
    public GLinkedAccount unlink(String type)
    {
        if (null == _briroto)
        {
            return null;
        }

        if (Helpers.isEmpty(type))
        {
            return null;
        }

        // Check consent.
        if (!_briroto.getConsentManager().hasConsent())
        {
            return null;
        }

        // Make sure account exists.
        GLinkedAccountPrivate account = (GLinkedAccountPrivate)getAccount(type);

        // Consent is checked before the lookup, so without consent even an existing account
        // returns null. Only a linked account (state 2) moves to state 4 and gets an unlink task;
        // otherwise the account is returned unchanged.
        if ((null != account) && (2 == account.getState()))
        {
            // Mark account as being unlinked.
            account.setState(4);

            // Submit unlinking task.
            LinkedAccountUnlinkTask task = new LinkedAccountUnlinkTask(_briroto, account);
            _briroto.getServerPost().invokeEndpoint(task, true);
        }

        return account;
    }

    @Override
    public void unlinkComplete(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount)
    {
        // Make sure account is still there.
        if (!_accounts.contains(existingAccount))
        {
            return;
        }

        // A completed unlink merges the server copy, publishes flag 4 and drops the account.
        applyUpdate(existingAccount, updatedAccount, 4, true);
    }

    @Override
    public void unlinkFailed(GLinkedAccountPrivate existingAccount, GLinkedAccountPrivate updatedAccount)
    {
        // Make sure account is still there.
        if (!_accounts.contains(existingAccount))
        {
            return;
        }

        // A failed unlink keeps the account in the list and publishes flag 8.
        applyUpdate(existingAccount, updatedAccount, 8, false);
    }

    @Override
    public GArray<GLinkedAccount> getAccounts()
    {
        // Returns the live vector, not a copy. listComplete replaces the field with a new vector,
        // so a reference kept from here stops tracking the list after a list refresh; stop, by
        // contrast, empties this same vector.
        return _accounts;
    }

    // Core.
    private GBrirotoPrivate           _briroto;
    /**
     * Holds the listeners and contexts for everything this manager publishes.
     */
    private CommonSink                _eventSink;
    /**
     * Maps each account type to its property map. It is loaded in start, saved on each
     * setAccountProperty, and null before start and after stop.
     */
    private GPrimitive                _accountProperties;
    private SettingsStore               _store;

    private boolean                   _synced;
    /**
     * Accounts in local order; listComplete replaces it and stop empties it.
     */
    private GVector<GLinkedAccount>   _accounts;
}
