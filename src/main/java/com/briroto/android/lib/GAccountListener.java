package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;

/**
 * Callbacks for GAccountManager: creation and login each have a success call and a failure call.
 */
public interface GAccountListener
{
    void accountCreated(String accountId, String password);
    void failedToCreate(boolean shouldRetry, int httpStatus, GServerError error);
    void loggedIn(String accountId, long accountCreationTime);
    void failedToLogin(int httpStatus, GServerError serverError);
    void retryAccountCreate(GPrimitive profile);
}
