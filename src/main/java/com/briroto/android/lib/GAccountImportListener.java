package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Three success forms, one for each kind of data an import can yield; failedToImport says whether
 * a retry makes sense.
 */
public interface GAccountImportListener
{
    void accountImported(GPrimitive json);
    void accountImported(String publicKey, String privateKey, String password);
    void accountImported(String accountId, String password);
    void failedToImport(boolean shouldRetry, int status);
}
