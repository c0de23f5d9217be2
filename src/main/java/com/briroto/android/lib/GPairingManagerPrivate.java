package com.briroto.android.lib;

import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GServerError;

/**
 * Internal side of GPairingManager; getting a code and pairing each end in a succeeded or failed
 * callback.
 */
public interface GPairingManagerPrivate extends GPairingManager
{
    boolean claimPairingCode(String code);
    void stop();
    void start(GBrirotoPrivate briroto);
    void pairingFailed(GServerError error);
    void pairingSucceeded(String id);
    void getCodeFailed(GServerError error);
    void getCodeSucceeded(String code);
}
