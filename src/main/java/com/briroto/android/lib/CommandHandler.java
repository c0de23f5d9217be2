package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Told by a batch request whether it completed or failed, and of an access token that the server
 * refused.
 */
interface CommandHandler extends GCommon
{
    public void batchFailed(BatchRequest task);
    public void batchCompleted(BatchRequest task);
    public void accessTokenRefused(String accessToken);
}
