package com.briroto.android.lib;

/**
 * Deletes one trigger by id.
 */
class TriggerRequest extends ServerRequestTask
{
    private String triggerId;

    public TriggerRequest(RequestListener listener, String triggerId) {
        // Remember the listener.
        this.listener = listener;

        // Remember the trigger id.
        this.triggerId = triggerId;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("triggers/")
           .append(triggerId);

        // Returns false here, unlike the other requests, which return true after building their
        // URL.
        return false;
    }

    @Override
    public int methodType() {
        return 4;
    }
}
