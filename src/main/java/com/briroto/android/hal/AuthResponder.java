package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the answer to an account sharing request (see AuthReceiver) back to the app that asked.
 */
class AuthResponder
{
    // Chosen value: the answer to "com.briroto.android.hal.auth.REQUEST".
    public static final String ACTION_RESPONSE = "com.briroto.android.hal.auth.RESPONSE";

    /**
     * The answer goes only to requesterPackage, in the "body" extra like the request's.
     */
    public static void respond(Context context, String requesterPackage, String body)
    {
        Intent intent = new Intent(ACTION_RESPONSE);
        // Restricted to the requester's package, so no other app receives the body.
        intent.setPackage(requesterPackage);
        intent.putExtra("body", body);
        context.sendBroadcast(intent);
    }
}
