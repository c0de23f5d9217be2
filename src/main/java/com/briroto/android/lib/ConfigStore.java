/*
 * Keeps one namespace's library configuration: a settings map persisted through SettingsStore,
 * plus device data, accounts and access tokens stored as JSON in the platform keychain. load()
 * must run first. It builds the keychain keys, reads stored data or wipes it on a first launch,
 * fills missing defaults and makes sure a device id exists. start() binds the runtime object that
 * the time, version and event-firing paths rely on; stop() saves everything and unbinds it. Most
 * getters and setters work on the in-memory maps, with some writing through at once and the rest
 * waiting for save(). Change notifications go out through a CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GKeychain;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Most instance methods rely on fields set by load(); those that read time or versions through
 * mBriroto also need start(). The four-argument getAccount is the exception and sets up just
 * enough state itself.
 */
class ConfigStore implements GConfigPrivate
{
    /**
     * Static, so it needs no instance. The file name is built from the namespace and the same
     * storage name that load() passes to openStorage.
     */
    public static void deleteConfigFile(GDirectory dir, String ns)
    {
        dir.deleteFile(SettingsStore.buildFileName(ns, "config_v2"));
    }
    
    /**
     * All state is set by load(), or, for account lookup alone, by the four-argument getAccount.
     */
    public ConfigStore()
    {
    }
    
    @Override
    public void load(GContextHolder contextHolder, String ns, String baseUrl, String apiKey)
    {
        mContextHolder = contextHolder;
        mNamespace = ns;
        // The base URL is normalized once here and then used as the per-server key into tokens,
        // accounts, registration tokens and supported-server lists. getAccount and saveAccount
        // normalize their input the same way so their keys match.
        mBaseUrl = UrlParser.prepareBaseUrlConfig(baseUrl);
        mApiKey = apiKey;
        // The hash must be ready before the device and token keys below are built from it.
        mAppIdHash = computeAppIdHash(contextHolder);

        // The settings file is opened with a null hash argument, unlike the device and token
        // keychain keys built below.
        mConfigFileStore.openStorage(mContextHolder, mNamespace, null/*appIdHash*/, "config_v2");

        // First launch depends only on whether the settings file existed before this load.
        // Deleting it through deleteConfigFile therefore makes the next load take the wipe path.
        mFirstLaunch = !mConfigFileStore.exists();

        // A null result is handled later by applyDefaults, which substitutes an empty map.
        mContents = mConfigFileStore.load();

        mDeviceKey = SettingsStore.buildPathName(ns, mAppIdHash, mDeviceFileName);
        // Unlike the device and token keys, the accounts key is built without the app-id hash.
        mAccountsKey = SettingsStore.buildPathName(ns, null, mAccountsFileName);
        mTokensKey = SettingsStore.buildPathName(ns, mAppIdHash, mTokensFileName);

        // The keychain is opened before the branch because both the reads and wipeAccounts go
        // through it.
        GKeychain keychain = mKeychain = HalFactory.openKeychain(mContextHolder.getContext(), ns);

        if (!mFirstLaunch)
        {
            // If any of the keys are missing, the results will be null
            String value = keychain.load(mDeviceKey, true);
            // An empty or missing entry leaves the map null. Null device data is then resolved by
            // loadDeviceData, and null accounts or tokens by applyDefaults.
            mDeviceData = Helpers.isEmpty(value) ? null : JsonSerializer.toPrimitive(value);

            value = keychain.load(mAccountsKey, false);
            mAccounts = Helpers.isEmpty(value) ? null : JsonSerializer.toPrimitive(value);

            value = keychain.load(mTokensKey, true);
            mTokens = Helpers.isEmpty(value) ? null : JsonSerializer.toPrimitive(value);
        }
        else
        {
            // When no settings file existed, any keychain entries under these three keys are
            // removed and the maps start empty, so older keychain data is not picked up.
            wipeAccounts();
        }

        // Order matters: applyDefaults needs mContents from the store, and loadDeviceData needs
        // mKeychain, mNamespace and mDeviceKey already set.
        applyDefaults();
        loadDeviceData();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // From here on, setters that fire change events and methods that read time or versions
        // through mBriroto can run.
        mBriroto = briroto;

        // If this is the 1st launch store the initial config...
        if (mFirstLaunch)
        {
            // Writes the defaults and the newly generated device id. The next load then finds the
            // settings file and does not treat the launch as a first one.
            save();
        }
    }

    @Override
    public void stop()
    {
        // A second stop, or a stop without start, returns here without saving anything.
        if (mBriroto == null)
        {
            return;
        }

        // Saving must come before mConfigFileStore.stop(), because saveContents writes through
        // that store.
        save();
        mConfigFileStore.stop();
        // Clearing mBriroto also stops the setters below from firing events after shutdown.
        mBriroto = null;
    }

    @Override
    public void save()
    {
        // Writes the settings file and the three keychain entries. Setters that do not save on
        // their own only reach storage here.
        saveContents();
        saveDeviceData();
        saveAccounts();
        saveTokens();
    }

    @Override
    public void wipeAccounts()
    {
        // Each remove passes the same boolean flag as the matching load and save for that key.
        mKeychain.remove(mDeviceKey, true);
        mKeychain.remove(mAccountsKey, false);
        mKeychain.remove(mTokensKey, true);

        // The maps are reset to empty in memory only. The keychain holds nothing for these keys
        // until the next save of each map.
        mDeviceData = new Primitive(2);
        mAccounts = new Primitive(2);
        mTokens = new Primitive(2);
    }

    @Override
    public boolean hasConfigVersionChanged()
    {
        // A missing record counts as a change, so a fresh settings file reports a change until
        // saveConfigVersionInfo runs.
        GPrimitive version = mContents.get("g.cfgVer");
        if (version == null) {
            return true;
        }

        // App, OS and API versions are compared with the stored av, ov and pv fields, and any
        // mismatch returns true. For example, a stored av of 2.0 against a running 2.1 reports a
        // change even when the other two match.
        String appVersion = Platform.getAppVersion(mBriroto.getContextHolder().getContext());
        String osVersion = Platform.getOsVersion();
        String apiVersion = mBriroto.getApiVersion();

        return !Helpers.safeEquals(version.getString("av"), appVersion) ||
                !Helpers.safeEquals(version.getString("ov"), osVersion) ||
                !Helpers.safeEquals(version.getString("pv"), apiVersion);
    }

    @Override
    public void saveConfigVersionInfo()
    {
        // An existing record is reused and its three fields overwritten, and the settings file is
        // written at once.
        GPrimitive version = mContents.get("g.cfgVer");
        if (version == null)
        {
            version = CoreFactory.createPrimitive(2);
        }

        version.put("av", Platform.getAppVersion(mBriroto.getContextHolder().getContext()));
        version.put("ov", Platform.getOsVersion());
        version.put("pv", mBriroto.getApiVersion());

        mContents.put("g.cfgVer", version);
        saveContents();
    }

    @Override
    public boolean isInstanceDisabled()
    {
        // No record means the instance was never disabled.
        GPrimitive disabled = mContents.get("g.instDsbld");
        if (disabled == null)
        {
            return false;
        }

        String appVersion = Platform.getAppVersion(mBriroto.getContextHolder().getContext());

        // Only the app version is compared. A record made at av 1.0, read while 1.1 runs, is
        // deleted and saved, and false is returned; under 1.0 the instance stays disabled.
        if (!Helpers.safeEquals(disabled.getString("av"), appVersion))
        {
            // If we have successfully upgraded the application, we should
            // remove the disabled flag to try again
            mContents.remove("g.instDsbld");
            saveContents();
            return false;
        }

        return true;
    }

    @Override
    public void disableInstance()
    {
        // ts and pv are recorded as well, but isInstanceDisabled checks only av. The flag
        // therefore clears on the first run with a different app version, whatever the API
        // version.
        GPrimitive gps = new Primitive(2);
        gps.put("ts", mBriroto.getTime());
        gps.put("av", Platform.getAppVersion(mBriroto.getContextHolder().getContext()));
        gps.put("pv", mBriroto.getApiVersion());

        mContents.put("g.instDsbld", gps);
        saveContents();
    }

    @Override
    public void allowLocationSharing(boolean allow)
    {
        // Held in memory only; the value reaches the file on the next saveContents or save.
        mContents.put(mLocationSharingKey, allow);

        if (mBriroto != null)
        {
            // No event is fired before start() or after stop(), since mBriroto is null then.
            eventsOccurred(mBriroto, 11, 2, null);
        }
    }

    @Override
    public boolean isSharingLocation()
    {
        return mContents.getBool(mLocationSharingKey);
    }

    @Override
    public void allowSpeedSharing(boolean allow)
    {
        // Unlike allowLocationSharing, this fires no event and saves nothing.
        mContents.put(mSpeedSharingKey, allow);
    }

    @Override
    public boolean isSharingSpeed()
    {
        return mContents.getBool(mSpeedSharingKey);
    }

    @Override
    public void setEtaUpdateInterval(long etaUpdateInterval)
    {
        mContents.put("g.etaInterval", etaUpdateInterval);
    }

    @Override
    public long getEtaUpdateInterval()
    {
        return mContents.getLong("g.etaInterval");
    }

    @Override
    public String getDeviceId()
    {
        // After load the id key is present, either from storage or freshly generated by
        // loadDeviceData.
        return mDeviceData.getString("id");
    }

    public static String computeAppIdHash(GContextHolder contextHolder)
    {
        // SHA-1 of the platform app id. It feeds the device and token keychain keys, so those
        // entries differ between apps that share a namespace.
        return Platform.sha1(Platform.getAppId(contextHolder.getContext()));
    }

    @Override
    public void saveCurrentDeviceId(String deviceId)
    {
        // Empty input is ignored while device data exists. A non-empty id replaces the stored one
        // and is written to the keychain at once.
        if (Helpers.isEmpty(deviceId) && mDeviceData != null) {
            return;
        }

        mDeviceData.put("id", deviceId);
        saveDeviceData();
    }

    @Override
    public String getAccessToken()
    {
        // Tokens are keyed by the normalized base URL, so each server keeps its own token.
        GPrimitive token = mTokens.get(mBaseUrl);
        if (token == null) {
            return null;
        }

        long validThrough = token.getLong("valid");
        // An expired token is deleted and the token map saved, so later calls stop at the null
        // check above. For example, valid 1000 against time 1001 returns null, while valid 1001
        // still returns the token.
        if (validThrough < mBriroto.getTime()) {
            forgetAccessToken();
            return null;
        }

        return token.getString("token");
    }

    @Override
    public void saveAccessToken(String accessToken, long validTime)
    {
        // validTime is compared later with mBriroto.getTime(), so it must be an absolute time in
        // the same units, not a duration. Any earlier token for this server is replaced and saved
        // at once.
        GPrimitive token = new Primitive(2);
        token.put("token", accessToken);
        token.put("valid", validTime);

        mTokens.put(mBaseUrl, token);
        saveTokens();
    }

    @Override
    public void forgetAccessToken()
    {
        mTokens.remove(mBaseUrl);
        saveTokens();
    }

    @Override
    public GPrimitive getCurrentAccount()
    {
        return getStoredAccount(mBaseUrl);
    }

    @Override
    public GPrimitive getAccount(String serverName)
    {
        // A name that cleanupBaseUrl rejects yields null. Otherwise it is normalized like mBaseUrl
        // in load, so the lookup key matches stored entries.
        String baseUrl = UrlParser.cleanupBaseUrl(serverName);
        if (baseUrl == null) {
            return null;
        }

        return getStoredAccount(UrlParser.prepareBaseUrlConfig(baseUrl));
    }

    @Override
    public void saveCurrentAccount(String username, String password)
    {
        // Stored under the current server with the API key passed to load().
        storeAccount(mBaseUrl, mApiKey, username, password);
    }

    @Override
    public void saveAccount(String serverName, String apiKey, String username, String password)
    {
        // A rejected server name is dropped silently; nothing is stored or reported.
        String baseUrl = UrlParser.cleanupBaseUrl(serverName);
        if (baseUrl == null) {
            return;
        }

        storeAccount(UrlParser.prepareBaseUrlConfig(baseUrl), apiKey, username, password);
    }

    @Override
    public void saveRegistrationToken(String fcmSenderId, String regToken)
    {
        // Device data layout: pushV2 maps a base URL to a map from sender id to a record with ts,
        // id and ver. The method returns quietly when pushV2 is absent or the sender id is empty.
        GPrimitive tokens = mDeviceData.get("pushV2");
        if (tokens == null || Helpers.isEmpty(fcmSenderId)) {
            return;
        }

        GPrimitive serverHash = tokens.get(mBaseUrl);
        if (serverHash == null) {
            // Creates the per-server map the first time a token is saved for this server.
            tokens.put(mBaseUrl, serverHash = new Primitive(2));
        }

        GPrimitive tokenHash = new Primitive(2);
        // ts uses Concurrent.getTime(), the same clock the age checks in getRegistrationToken and
        // getAllRegistrationTokens use. ver ties the token to the current encoded app version.
        tokenHash.put("ts", Concurrent.getTime());
        tokenHash.put("id", regToken);
        tokenHash.put("ver", currentAppVersionKey());

        serverHash.put(fcmSenderId, tokenHash);
        saveDeviceData();
    }

    @Override
    public void clearRegistrationToken(String fcmSenderId)
    {
        GPrimitive tokens = mDeviceData.get("pushV2");
        if (tokens == null || Helpers.isEmpty(fcmSenderId)) {
            return;
        }

        GPrimitive serverHash = tokens.get(mBaseUrl);
        if (serverHash == null) {
            return;
        }

        serverHash.remove(fcmSenderId);
        saveDeviceData();
    }

    @Override
    public String getRegistrationToken(String fcmSenderId)
    {
        if (Helpers.isEmpty(fcmSenderId)) {
            return null;
        }

        // A token is returned only if it exists, was saved under the current app version and is
        // within the age limit. A version mismatch or an old entry is removed and device data
        // saved; a missing entry just returns null.
        GPrimitive tokens = mDeviceData.get("pushV2");
        GPrimitive serverHash = tokens.get(mBaseUrl);
        if (serverHash == null) {
            return null;
        }

        GPrimitive tokenHash = serverHash.get(fcmSenderId);
        if (tokenHash == null) {
            return null;
        }

        String appVersion = currentAppVersionKey();
        if (!Helpers.safeEquals(appVersion, tokenHash.getString("ver"))) {
            serverHash.remove(fcmSenderId);
            saveDeviceData();
            return null;
        }

        // Re-register if it's over a week old
        long timeSet = tokenHash.getLong("ts");
        // For example, a token saved at ts 0 is still returned at time 604800000 but dropped at
        // 604800001.
        if (timeSet + 604800000L < Concurrent.getTime()) {
            serverHash.remove(fcmSenderId);
            saveDeviceData();
            return null;
        }

        return tokenHash.getString("id");
    }

    @Override
    public GPrimitive getAllRegistrationTokens()
    {
        // Unlike getRegistrationToken, this method reports matching entries without removing them.
        GPrimitive tokens = mDeviceData.get("pushV2");
        GPrimitive serverHash = tokens.get(mBaseUrl);
        // Returns null, not an empty map, when this server has no tokens. When tokens exist but
        // none qualify, the result is an empty map.
        if (serverHash == null || serverHash.size() == 0) {
            return null;
        }

        String appVersion = currentAppVersionKey();
        long oldTimeout = Concurrent.getTime() - 604800000L;

        GPrimitive result = new Primitive(2);
        Enumeration<String> keys = serverHash.getKeys();
        while (keys.hasMoreElements())
        {
            // Gather old entries to unregister
            String fcmSenderId = keys.nextElement();
            GPrimitive tokenHash = serverHash.get(fcmSenderId);
            String version = tokenHash.getString("ver");
            long timeSet = tokenHash.getLong("ts");

            // Only entries on the current app version and set before oldTimeout are collected. For
            // example, with time 1000000000, oldTimeout is 395200000, so ts 300000000 is included
            // and ts 500000000 is not.
            if (Helpers.safeEquals(version, appVersion) && timeSet < oldTimeout) {
                result.put(fcmSenderId, tokenHash.getString("id"));
            }
        }

        return result;
    }

    @Override
    public void setViewerToken(String viewerToken)
    {
        mContents.put("g.viewer", viewerToken);
    }

    @Override
    public String getViewerToken()
    {
        return mContents.getString("g.viewer");
    }

    @Override
    public void setAccountsLinked(boolean accountsLinked)
    {
        // An unchanged value returns early with no write and no event. A change is saved at once
        // and, once started, fires an event.
        if (accountsLinked == mAccountsLinked) {
            return;
        }

        mAccountsLinked = accountsLinked;
        mContents.put("g.accLnkd", mAccountsLinked);
        saveContents();

        if (mBriroto != null) {
            eventsOccurred(mBriroto, 11, 8, null);
        }
    }

    @Override
    public boolean areAccountsLinked()
    {
        return mAccountsLinked;
    }

    @Override
    public GPrimitive getAccounts()
    {
        // Returns the live map. Caller edits are written by the next saveAccounts, which
        // serializes this same object.
        return mAccounts;
    }

    @Override
    public long getAccountCreationTime()
    {
        return mContents.getLong("g.accCrtd");
    }

    @Override
    public void setAccountCreationTime(long accountCreationTime)
    {
        mContents.put("g.accCrtd", accountCreationTime);
    }

    @Override
    public boolean hasTicketBeenSent()
    {
        return mTicketSent;
    }

    @Override
    public void setTicketSent(boolean ticketSent)
    {
        // Same pattern as setAccountsLinked: early return when unchanged, immediate save, event
        // only after start.
        if (ticketSent == mTicketSent) {
            return;
        }

        mTicketSent = ticketSent;
        mContents.put("g.tkSt", mTicketSent);
        saveContents();

        if (mBriroto != null) {
            eventsOccurred(mBriroto, 11, 4, null);
        }
    }

    @Override
    public boolean hasCardBeenCreated()
    {
        return mCardCreated;
    }

    @Override
    public void setCardCreated(boolean cardCreated)
    {
        // Saved at once when changed, but no event is fired.
        if (cardCreated == mCardCreated) {
            return;
        }

        mCardCreated = cardCreated;
        mContents.put("g.crdCrtd", mCardCreated);
        saveContents();
    }

    @Override
    public boolean isCardPollingEnabled()
    {
        return mCardPollingEnabled;
    }

    @Override
    public void setCardPollingEnabled(boolean cardPollingEnabled)
    {
        // Same save-on-change pattern as setCardCreated, without an event.
        if (cardPollingEnabled == mCardPollingEnabled) {
            return;
        }

        mCardPollingEnabled = cardPollingEnabled;
        mContents.put("g.crdPoll", mCardPollingEnabled);
        saveContents();
    }

    @Override
    public boolean isCardRefreshEnabled()
    {
        return mCardRefreshEnabled;
    }

    @Override
    public void setCardRefreshEnabled(boolean cardRefreshEnabled)
    {
        // Same save-on-change pattern, without an event.
        if (cardRefreshEnabled == mCardRefreshEnabled) {
            return;
        }

        mCardRefreshEnabled = cardRefreshEnabled;
        mContents.put("g.crdRfr", mCardRefreshEnabled);
        saveContents();
    }

    @Override
    public boolean hasPoiBeenCreated()
    {
        return mPoiCreated;
    }

    @Override
    public void setPoiCreated(boolean poiCreated)
    {
        // Same save-on-change pattern, without an event.
        if (poiCreated == mPoiCreated) {
            return;
        }

        mPoiCreated = poiCreated;
        mContents.put("g.poiCrtd", mPoiCreated);
        saveContents();
    }

    @Override
    public int getExpireOnArrival()
    {
        return (int)mContents.getLong("g.expOnAr");
    }

    @Override
    public void setExpireOnArrival(int timeInMinutes)
    {
        // The comparison uses the int-cast stored value, so an equal argument causes neither a
        // write nor an event. A change is held in memory and not saved here.
        if ((int)mContents.getLong("g.expOnAr") == timeInMinutes) {
            return;
        }

        mContents.put("g.expOnAr", timeInMinutes);

        if (mBriroto != null) {
            eventsOccurred(mBriroto, 11, 1, null);
        }
    }

    @Override
    public int getDeleteAfterComplete()
    {
        return (int)mContents.getLong("g.delAfCom");
    }

    @Override
    public void setDeleteAfterComplete(int completeAfter)
    {
        // Same early return as setExpireOnArrival, but no event and no save.
        if ((int)mContents.getLong("g.delAfCom") == completeAfter) {
            return;
        }

        mContents.put("g.delAfCom", completeAfter);
    }

    @Override
    public GPrimitive getDirectionsProvider()
    {
        return mContents.get("g.dirProv");
    }

    @Override
    public boolean setDirectionsProvider(GPrimitive dirProv)
    {
        if (dirProv == null) {
            return false;
        }

        // Sources 1 and 4 are accepted as given, and 3 only with a data map holding app_id and
        // app_code. Anything else returns false and leaves the stored provider as it was.
        // applyDefaults turns a stored source 1 into 4 on the next load.
        switch ((int)dirProv.getLong("src")) {
        case 1:
        case 4:
            break;

        case 3:
        {
            GPrimitive data = dirProv.get("data");
            if (data == null ||
                    !data.hasKey("app_id") ||
                    !data.hasKey("app_code")) {
                return false;
            }
            break;
        }

        default:
            return false;
        }

        mContents.put("g.dirProv", dirProv);
        saveContents();
        return true;
    }

    @Override
    public GPrimitive getPlacesProvider()
    {
        return mContents.get("g.plcProv");
    }

    @Override
    public boolean setPlacesProvider(GPrimitive plcProv)
    {
        if (plcProv == null) {
            return false;
        }

        // Source 0 needs no data and source 1 needs data with app_id and app_code; other sources
        // are rejected. An accepted map is stored by reference and saved at once.
        switch ((int)plcProv.getLong("src")) {
        case 0:
            break;

        case 1:
        {
            GPrimitive data = plcProv.get("data");
            if (data == null ||
                    !data.hasKey("app_id") ||
                    !data.hasKey("app_code")) {
                return false;
            }
            break;
        }

        default:
            return false;
        }

        mContents.put("g.plcProv", plcProv);
        saveContents();
        return true;
    }

    @Override
    public long getGetRate()
    {
        return mContents.getLong("g.getRt");
    }

    @Override
    public int getPostRatePeriod()
    {
        return (int)mContents.getLong("g.ptRtPrd");
    }

    @Override
    public void setPostRatePeriod(int postRatePeriod)
    {
        mContents.put("g.ptRtPrd", postRatePeriod);
    }

    @Override
    public boolean isPostRatePluggedHigh()
    {
        return mContents.getBool("g.ptRtPlgHg");
    }

    @Override
    public void setPostRatePluggedHigh(boolean postRatePluggedHigh)
    {
        mContents.put("g.ptRtPlgHg", postRatePluggedHigh);
    }

    @Override
    public boolean isPostRateStationaryLow()
    {
        return mContents.getBool("g.ptRtStLw");
    }

    @Override
    public void setPostRateStationaryLow(boolean postRateStationaryLow)
    {
        mContents.put("g.ptRtStLw", postRateStationaryLow);
    }

    @Override
    public boolean isAccuracyPluggedHigh()
    {
        return mContents.getBool("g.accPlgHg");
    }

    @Override
    public void setAccuracyPluggedHigh(boolean accuracyPluggedHigh)
    {
        mContents.put("g.accPlgHg", accuracyPluggedHigh);
    }

    @Override
    public boolean isAccuracyStationaryLow()
    {
        return mContents.getBool("g.accStLw");
    }

    @Override
    public void setAccuracyStationaryLow(boolean accuracyStationaryLow)
    {
        mContents.put("g.accStLw", accuracyStationaryLow);
    }

    @Override
    public boolean useBrirotoProximity()
    {
        // True when forced by the setting or when the platform reports proximity as unreliable.
        // The setting can only turn this mode on, never off.
        return (mContents.getBool("g.frcGlyProx") ||
            !HalFactory.isProximityReliable(mContextHolder.getContext()));
    }

    @Override
    public boolean shouldForceRefresh()
    {
        return mContents.getBool("g.frcRfr");
    }

    @Override
    public void setForceRefresh(boolean frcRfr)
    {
        mContents.put("g.frcRfr", frcRfr);
    }

    @Override
    public boolean areCardsEnabled()
    {
        return mContents.getBool("g.cards");
    }

    @Override
    public void setCardsEnabled(boolean cards)
    {
        mContents.put("g.cards", cards);
    }

    @Override
    public boolean arePoisEnabled()
    {
        return mContents.getBool("g.pois");
    }

    @Override
    public void setPoisEnabled(boolean pois)
    {
        mContents.put("g.pois", pois);
    }

    @Override
    public boolean isFirstLaunch()
    {
        return mFirstLaunch;
    }

    @Override
    public void setActiveSharingNotificationMessage(String message)
    {
        mContents.put("g.notifMsg", message);
    }

    @Override
    public String getActiveSharingNotificationMessage()
    {
        return mContents.getString("g.notifMsg");
    }

    @Override
    public boolean isTrackTrimmingEnabled()
    {
        return mContents.getBool("g.tkTrmEn");
    }

    @Override
    public void setTrackTrimmingEnabled(boolean trackTrimmingEnabled)
    {
        mContents.put("g.tkTrmEn", trackTrimmingEnabled);
    }

    @Override
    public long getTrackTrimLength()
    {
        // Picks one of two fixed lengths by the trimming flag; the value used when trimming is off
        // is the larger.
        return (isTrackTrimmingEnabled()) ? 600000L
                : 604800000L;
    }

    @Override
    public long getInviteLifetime()
    {
        // Fixed; not read from settings.
        return 172800000L;
    }

    @Override
    public long getMaximumTicketDuration()
    {
        return mContents.getLong("g.mxTktLen");
    }

    @Override
    public void setMaximumTicketDuration(long maxTktLen)
    {
        mContents.put("g.mxTktLen", maxTktLen);
    }

    @Override
    public void setMaximumNicknameLength(int maximumLength)
    {
        mContents.put("g.mxNmLen", maximumLength);
    }

    @Override
    public int getMaximumNicknameLength()
    {
        // Stored as a long by applyDefaults and read back through an int cast.
        return (int)mContents.getLong("g.mxNmLen");
    }

    @Override
    public GPrimitive getContents()
    {
        // Returns the live settings map; caller edits are persisted with the next saveContents.
        return mContents;
    }

    @Override
    public GArray<String> getSupportedServersAndSchemes()
    {
        // In order to avoid recreating this list every time, maintain a cached version
        if (mSupportedServersCache == null)
        {
            // The list is built once from current settings and then reused. setSupportedServers
            // and addCustomSupportedServer reset the cache.
            GVector<String> result = new GVector<String>();
            GPrimitive all = mContents.get("g.iurls");
            // g.iurls maps a base URL to a map whose keys are server hosts; only the current
            // server's entry is read.
            GPrimitive servers = (all != null) ? all.get(mBaseUrl) : null;
            if (servers == null)
            {
                // We don't have any server info for some reason.
                // Default to the public server.
                result.addElement(Helpers.staticString("service.example/"));
                result.addElement(Helpers.staticString("short.example/"));
            }
            else
            {
                // We'll pass back all the servers in the list
                String slash = Helpers.staticString("/");
                Enumeration<String> e = servers.getKeys();
                while (e.hasMoreElements())
                {
                    String key = e.nextElement();
                    // Keys are normalized to end with a slash, matching the input normalization in
                    // isServerSupported. For example, a.example becomes a.example/ and b.example/
                    // is kept as is.
                    if (!key.endsWith(slash))
                    {
                        key += slash;
                    }
                    result.addElement(key);
                }
            }

            // Card hosts are added only if cards were enabled when the cache was built.
            if (areCardsEnabled())
            {
                // Card link hosts
                String link = Helpers.staticString("cards.example/");
                result.addElement(link);
                link = Helpers.staticString("sandbox.cards.example/");
                result.addElement(link);
            }

            // And we always add the custom schemes
            {
                String scheme1 = Helpers.staticString("briroto:");
                result.addElement(scheme1);
                String scheme2 = Helpers.staticString("briroto2:");
                result.addElement(scheme2);
                String scheme3 = Helpers.staticString("briroto3:");
                result.addElement(scheme3);
                String scheme4 = Helpers.staticString("briroto4:");
                result.addElement(scheme4);
                String scheme5 = Helpers.staticString("briroto5:");
                result.addElement(scheme5);
                String scheme6 = Helpers.staticString("briroto6:");
                result.addElement(scheme6);
            }

            // Custom servers come last and were already normalized by addCustomSupportedServer.
            if (mCustomServers != null) {
                int size = mCustomServers.size();
                for (int i = 0; i < size; ++i)
                {
                    result.addElement(mCustomServers.elementAt(i));
                }
            }

            mSupportedServersCache = result;
        }

        // Every caller receives this same vector until the cache is reset.
        return mSupportedServersCache;
    }

    @Override
    public void setSupportedServers(GPrimitive urls)
    {
        GPrimitive all = mContents.get("g.iurls");
        if (all == null)
        {
            all = new Primitive(2);
            mContents.put("g.iurls", all);
        }

        // Replaces the whole list for the current server and drops the cache so the next lookup
        // rebuilds it. The settings file is not saved here.
        all.put(mBaseUrl, urls);
        mSupportedServersCache = null;
    }

    @Override
    public void setXoaProfile(GPrimitive profile) {
        if (profile == null) {
            return;
        }

        // A null profile is ignored. Otherwise the profile is stored by reference, an event fires
        // once started, and nothing is saved here.
        mContents.put("g.advXoaPrf", profile);

        if (mBriroto != null) {
            eventsOccurred(mBriroto, 11, 1, null);
        }
    }

    @Override
    public GPrimitive getXoaProfile() {
        return mContents.get("g.advXoaPrf");
    }

    @Override
    public String getConfigLabel()
    {
        return mContents.getString("g.cfgLabel");
    }

    @Override
    public void setConfigLabel(String label)
    {
        mContents.put("g.cfgLabel", label);
    }

    @Override
    public void setDebug(boolean debug)
    {
        mContents.put("g.debug", debug);
    }

    @Override
    public boolean isDebug()
    {
        return mContents.getBool("g.debug");
    }

    @Override
    public void setEnterpriseFlag(boolean enterprise)
    {
        mContents.put("g.isEnterprise", enterprise);
    }

    @Override
    public boolean isEnterprise()
    {
        return mContents.getBool("g.isEnterprise");
    }

    @Override
    public void setDiagnosticDataEnabled(boolean enabled) {
        mContents.put("g.diagDat", enabled);
    }

    @Override
    public boolean isDiagnosticDataEnabled() {
        return mContents.getBool("g.diagDat");
    }

    @Override
    public void setRemoteLoggingEnabled(boolean enabled) {
        mContents.put("g.remoteLog", enabled);
    }

    @Override
    public boolean isRemoteLoggingEnabled() {
        return mContents.getBool("g.remoteLog");
    }

    @Override
    public void setLocalChatNotificationsEnabled(boolean localChatNotifications)
    {
        mContents.put("g.locChatNotif", localChatNotifications);
    }

    @Override
    public boolean isLocalChatNotificationsEnabled()
    {
        return mContents.getBool("g.locChatNotif");
    }

    @Override
    public boolean isPublicGroupAutoWatched()
    {
        return mContents.getBool("g.pGrAWa");
    }

    @Override
    public void setAutoWatchPublicGroup(boolean autoWatchPublicGroup)
    {
        mContents.put("g.pGrAWa", autoWatchPublicGroup);
    }

    @Override
    public void setInvitePollPushEnabled(boolean invitePollPushEnabled)
    {
        mContents.put("g.invPolPsh", invitePollPushEnabled);
    }

    @Override
    public boolean isInvitePollPushEnabled()
    {
        return mContents.getBool("g.invPolPsh");
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        // Listener and context calls pass straight to the shared sink; this class keeps no state
        // of its own for them.
        return mEventSink.getListeners();
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return mEventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return mEventSink.removeListener(listener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        mEventSink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return mEventSink.getContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return mEventSink.hasContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        mEventSink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return mEventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        mEventSink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        // Events are reported with this store, wrapped by Helpers.wrapThis, as their source.
        mEventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, extra);
    }

    @Override
    public String getLogUrl() {
        return mContents.getString("g.logUrl");
    }

    @Override
    public void setLogUrl(String logUrl) {
        mContents.put("g.logUrl", logUrl);
    }

    @Override
    public long getLogUploadFrequency() {
        return mContents.getLong("g.logUpFrq");
    }

    @Override
    public void setLogUploadFrequency(long logUploadFrequency) {
        mContents.put("g.logUpFrq", logUploadFrequency);
    }

    @Override
    public long getDebugLevel()
    {
        return mContents.getLong("g.dbgLog");
    }

    @Override
    public void setDebugLevel(String levelName)
    {
        // Names map as in parseLogLevel, so an unrecognized name stores 7.
        long level = parseLogLevel(levelName);

        mContents.put("g.dbgLog", level);
    }

    @Override
    public long getFileLevel()
    {
        return mContents.getLong("g.fileLog");
    }

    @Override
    public void setFileLevel(String levelName)
    {
        long level = parseLogLevel(levelName);

        mContents.put("g.fileLog", level);
    }

    @Override
    public void addCustomSupportedServer(String url) {
        if (Helpers.isEmpty(url)) {
            return;
        }

        // Ends in a slash or a colon after this. For example, y.example becomes y.example/, while
        // a scheme like x: stays unchanged.
        if (!url.endsWith("/") && !url.endsWith(":")) {
            url += '/';
        }

        // A duplicate after normalization is ignored; only a real addition resets the
        // supported-server cache. These servers live in memory only and are never written to the
        // settings file.
        if (mCustomServers == null) {
            mCustomServers = new GVector<String>();
        } else {
            int size = mCustomServers.size();
            for (int i = 0; i < size; ++i) {
                if (Helpers.safeEquals(mCustomServers.elementAt(i), url)) {
                    return;
                }
            }
        }

        mCustomServers.addElement(url);
        mSupportedServersCache = null;
    }

    @Override
    public boolean isServerSupported(String url) {
        // With no URL, or before load has set the settings and base URL, every URL counts as
        // supported.
        if (Helpers.isEmpty(url) || mContents == null || mBaseUrl == null) {
            return true;
        }

        // Input is normalized the same way as cache entries: "x.example" becomes "x.example/",
        // while a scheme like "briroto:" is left as is.
        if (!url.endsWith("/") && !url.endsWith(":")) {
            url += '/';
        }

        GArray<String> supportedServers = getSupportedServersAndSchemes();
        int length = supportedServers.length();
        for (int i = 0; i < length; ++i) {
            String current = supportedServers.at(i);
            // Exact, case-sensitive match against the cached list built by
            // getSupportedServersAndSchemes.
            if (current.equals(url)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public GPrimitive getAccount(GContextHolder contextHolder, String ns, String serverName)
    {
        // Works without load(): it sets only the context holder, accounts key and accounts map,
        // then reuses the one-argument lookup. On a loaded instance these fields are overwritten,
        // so later account calls use the given namespace.
        mContextHolder = contextHolder;

        mAccountsKey = SettingsStore.buildPathName(ns, null, mAccountsFileName);

        GKeychain keychain = HalFactory.openKeychain(mContextHolder.getContext(), ns);
        String value = keychain.load(mAccountsKey, false);
        // A missing entry and JSON that does not parse both lead to null.
        if (Helpers.isEmpty(value))
        {
            return null;
        }

        mAccounts = JsonSerializer.toPrimitive(value);
        if (mAccounts == null)
        {
            return null;
        }

        return getAccount(serverName);
    }

    /**
     * Matching ignores case: info 1, dump 2, notice 3, warning 4, error 5, critical 6. For
     * example, Warning gives 4, while verbose or null gives 7.
     */
    private static long parseLogLevel(String levelName)
    {
        // Unknown or empty names map to the highest level
        long level = 7L;
        if (!Helpers.isEmpty(levelName)) {
            if (levelName.equalsIgnoreCase("info")) {
                level = 1L;
            }
            else if (levelName.equalsIgnoreCase("dump")) {
                level = 2L;
            } else if (levelName.equalsIgnoreCase("notice")) {
                level = 3L;
            } else if (levelName.equalsIgnoreCase("warning")) {
                level = 4L;
            } else if (levelName.equalsIgnoreCase("error")) {
                level = 5L;
            } else if (levelName.equalsIgnoreCase("critical")) {
                level = 6L;
            }
        }
        return level;
    }

    /**
     * Adds only missing keys, so stored values win. A stored directions provider with source 1 is
     * the one exception and is replaced by source 4.
     */
    private void applyDefaults()
    {
        if (mContents == null)
        {
            mContents = new Primitive(2);
        }

        if (!mContents.hasKey("g.cfgLabel"))
        {
            mContents.put("g.cfgLabel", "");
        }

        // These cached boolean fields mirror their keys, and the matching setters keep field and
        // map in step.
        mTicketSent = getOrPutBoolean("g.tkSt", true);
        mAccountsLinked = getOrPutBoolean("g.accLnkd", true);
        mCardCreated = getOrPutBoolean("g.crdCrtd", true);
        mCardPollingEnabled = getOrPutBoolean("g.crdPoll", false);
        mCardRefreshEnabled = getOrPutBoolean("g.crdRfr", false);
        mPoiCreated = getOrPutBoolean("g.poiCrtd", true);

        if (!mContents.hasKey(mLocationSharingKey))
        {
            mContents.put(mLocationSharingKey, true);
        }
        if (!mContents.hasKey(mSpeedSharingKey))
        {
            mContents.put(mSpeedSharingKey, true);
        }

        if (!mContents.hasKey("g.pGrAWa"))
        {
            mContents.put("g.pGrAWa", false);
        }

        if (!mContents.hasKey("g.tkTrmEn"))
        {
            mContents.put("g.tkTrmEn", true);
        }

        if (!mContents.hasKey("g.expOnAr"))
        {
            mContents.put("g.expOnAr", 1L);
        }

        if (!mContents.hasKey("g.delAfCom"))
        {
            mContents.put("g.delAfCom", 0L);
        }

        if (!mContents.hasKey("g.frcGlyProx"))
        {
            mContents.put("g.frcGlyProx", false);
        }

        if (!mContents.hasKey("g.debug"))
        {
            mContents.put("g.debug", false);
        }

        if (!mContents.hasKey("g.initProf"))
        {
            mContents.put("g.initProf", true);
        }

        if (!mContents.hasKey("g.frcRfr"))
        {
            mContents.put("g.frcRfr", false);
        }

        if (!mContents.hasKey("g.cards"))
        {
            mContents.put("g.cards", false);
        }

        if (!mContents.hasKey("g.pois"))
        {
            mContents.put("g.pois", false);
        }

        if (!mContents.hasKey("g.notifMsg"))
        {
            mContents.put("g.notifMsg", "");
        }

        if (!mContents.hasKey("g.locChatNotif"))
        {
            mContents.put("g.locChatNotif", false);
        }

        if (!mContents.hasKey("g.isEnterprise"))
        {
            mContents.put("g.isEnterprise", false);
        }

        if (!mContents.hasKey("g.dbgLog"))
        {
            mContents.put("g.dbgLog", 7L);
        }

        if (!mContents.hasKey("g.fileLog"))
        {
            mContents.put("g.fileLog", 7L);
        }

        if (!mContents.hasKey("g.logUrl"))
        {
            mContents.put("g.logUrl", StaticConfig.LOG_URL());
        }

        if (!mContents.hasKey("g.logUpFrq"))
        {
            mContents.put("g.logUpFrq", 0L);
        }

        if (!mContents.hasKey("g.diagDat"))
        {
            mContents.put("g.diagDat", true);
        }

        if (!mContents.hasKey("g.remoteLog"))
        {
            mContents.put("g.remoteLog", false);
        }

        if (!mContents.hasKey("g.getRt"))
        {
            mContents.put("g.getRt", 5000L);
        }

        if (!mContents.hasKey("g.mxTktLen"))
        {
            mContents.put("g.mxTktLen", 14400000L);
        }

        if (!mContents.hasKey("g.ptRtPrd"))
        {
            mContents.put("g.ptRtPrd", 120000L);
        }

        if (!mContents.hasKey("g.mxNmLen"))
        {
            mContents.put("g.mxNmLen", 64L);
        }

        if (!mContents.hasKey("g.ptRtPlgHg"))
        {
            mContents.put("g.ptRtPlgHg", true);
        }

        if (!mContents.hasKey("g.accPlgHg"))
        {
            mContents.put("g.accPlgHg", true);
        }

        if (!mContents.hasKey("g.ptRtStLw"))
        {
            mContents.put("g.ptRtStLw", false);
        }

        if (!mContents.hasKey("g.accStLw"))
        {
            mContents.put("g.accStLw", false);
        }

        if (!mContents.hasKey("g.invPolPsh"))
        {
            mContents.put("g.invPolPsh", true);
        }

        if (!mContents.hasKey("g.etaInterval"))
        {
            mContents.put("g.etaInterval", 60000L);
        }

        // A missing provider and a source-1 provider both end up as a fresh source-4 map, with any
        // data the old entry held dropped.
        if (!mContents.hasKey("g.dirProv"))
        {
            GPrimitive dirProv = new Primitive(2);
            dirProv.put("src", 4L);
            mContents.put("g.dirProv", dirProv);
        }
        else if (1L == mContents.get("g.dirProv").getLong("src"))
        {
            GPrimitive dirProv = new Primitive(2);
            dirProv.put("src", 4L);
            mContents.put("g.dirProv", dirProv);
        }

        if (!mContents.hasKey("g.plcProv"))
        {
            GPrimitive plcProv = new Primitive(2);
            plcProv.put("src", 0L);
            mContents.put("g.plcProv", plcProv);
        }

        if (!mContents.hasKey("g.advXoaPrf")) {
            // Created through CoreFactory with a different argument than the maps above, and
            // filled by put(preset) without a key.
            GPrimitive devXoaPrf = CoreFactory.createPrimitive(1);
            GPrimitive preset = CoreFactory.createPrimitive(2);
            preset.put("id", "platform_prox");
            preset.put("filter_radius", 1000.0);
            preset.put("arrival_radius", 60.0);

            devXoaPrf.put(preset);
            mContents.put("g.advXoaPrf", devXoaPrf);
        }

        // Null here means the keychain had no entry, the JSON did not parse, or the accounts were
        // never read.
        if (mAccounts == null)
        {
            mAccounts = new Primitive(2);
        }

        if (mTokens == null)
        {
            mTokens = new Primitive(2);
        }
    }

    /**
     * Returns the stored boolean when the key exists. Otherwise it writes the default into the map
     * and returns it, so the map and the caller's field agree.
     */
    private boolean getOrPutBoolean(String key, boolean defValue)
    {
        if (mContents.hasKey(key))
        {
            return mContents.getBool(key);
        }
        else
        {
            mContents.put(key, defValue);
        }

        return defValue;
    }

    private void loadDeviceData()
    {
        // When nothing was found under the hashed device key, the key built without the hash is
        // tried. Data found there is moved to mDeviceKey and deleted from that key.
        if (mDeviceData == null)
        {
            String fileName = SettingsStore.buildPathName(mNamespace, null/*appIdHash*/, mDeviceFileName);

            String value = mKeychain.load(fileName, true);
            if (Helpers.isEmpty(value))
            {
                mDeviceData = new Primitive(2);
            }
            else
            {
                mDeviceData = JsonSerializer.toPrimitive(value);
                mKeychain.remove(fileName, true);
                saveDeviceData();
            }
        }

        // A missing id gets a generated one, which is written to the keychain on the next
        // device-data save, such as the first-launch save in start().
        if (!mDeviceData.hasKey("id"))
        {
            mDeviceData.put("id", Platform.generateDeviceId());
        }

        // Ensures pushV2 exists, so the registration-token methods can read it without creating
        // it.
        if (!mDeviceData.hasKey("pushV2"))
        {
            GPrimitive pushMessageTokens = new Primitive(2);
            mDeviceData.put("pushV2", pushMessageTokens);
        }
    }

    public GPrimitive getStoredAccount(String baseUrl)
    {
        if (mAccounts == null) {
            return null;
        }

        return mAccounts.get(baseUrl);
    }

    private String currentAppVersionKey() {
        // The same filenameEncode step is used when storing ver and when comparing it, so the same
        // app version always yields an equal key.
        String appVersion = Platform.getAppVersion(mContextHolder.getContext());
        appVersion = Helpers.filenameEncode(appVersion);
        return appVersion;
    }

    private void storeAccount(String baseUrl, String apiKey, String username, String password)
    {
        // Replaces any earlier account for this base URL; the accounts map is written to the
        // keychain at once.
        GPrimitive account = new Primitive(2);
        account.put("key", apiKey);
        account.put("un", username);
        account.put("psw", password);

        mAccounts.put(baseUrl, account);
        saveAccounts();
    }

    private void saveAccounts()
    {
        mKeychain.save(mAccountsKey, JsonSerializer.toString(mAccounts), false);
    }

    private void saveDeviceData()
    {
        mKeychain.save(mDeviceKey, JsonSerializer.toString(mDeviceData), true);
    }

    private void saveContents()
    {
        mConfigFileStore.save(mContents);
    }

    private void saveTokens()
    {
        mKeychain.save(mTokensKey, JsonSerializer.toString(mTokens), true);
    }

    /**
     * Backs mContents on disk; opened in load and stopped in stop.
     */
    private SettingsStore mConfigFileStore = new SettingsStore();
    private GContextHolder mContextHolder;
    private String mNamespace;
    private String mBaseUrl;
    private String mApiKey;
    private String mAppIdHash;
    /**
     * Set in load from the settings file's absence; start() uses it to write the initial settings.
     */
    private boolean mFirstLaunch = false;
    private GBrirotoPrivate mBriroto;
    /**
     * Holds every g.* setting and is persisted through mConfigFileStore.
     */
    private GPrimitive mContents;
    private GKeychain mKeychain;
    private String mDeviceKey;
    private String mAccountsKey;
    private String mTokensKey;
    /**
     * Device id and push tokens, kept in the keychain under mDeviceKey.
     */
    private GPrimitive mDeviceData;
    private GPrimitive mAccounts;
    /**
     * Access tokens per base URL, each a record with token and valid fields.
     */
    private GPrimitive mTokens;
    /**
     * These starting values are replaced by applyDefaults during load.
     */
    private boolean mTicketSent = true;
    private boolean mAccountsLinked = true;
    private boolean mCardCreated = true;
    private boolean mCardPollingEnabled = false;
    private boolean mCardRefreshEnabled = false;
    private boolean mPoiCreated = false;
    private CommonSink mEventSink = new CommonSink(Helpers.staticString("Config"));
    /**
     * Built on demand by getSupportedServersAndSchemes; null means it must be rebuilt.
     */
    private GVector<String> mSupportedServersCache = null;
    private GVector<String> mCustomServers = null;

    private String mDeviceFileName = Helpers.staticString("briroto_device_v2");
    private String mAccountsFileName = Helpers.staticString("briroto_accounts_v2");
    private String mTokensFileName = Helpers.staticString("briroto_tokens_v2");
    /**
     * Kept in fields because several methods, including applyDefaults, use these keys.
     */
    private String mLocationSharingKey = Helpers.staticString("g.shareLoc");
    private String mSpeedSharingKey = Helpers.staticString("g.shareSp");
}
