package com.briroto.android.lib;

/**
 * create and login return only a boolean, so the account id or session details come through
 * GAccountListener.
 */
public interface GAccountManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setAccountListener(GAccountListener listener);
    boolean create(String nickname);
    boolean login(String token, String publicKey, String privateKey);
    void cancel();
}
