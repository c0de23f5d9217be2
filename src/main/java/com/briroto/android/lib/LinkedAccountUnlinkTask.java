package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Sends a request to unlink a linked account and reports the result to the linked accounts manager
 * as a new LinkedAccount of the same type.
 */
class LinkedAccountUnlinkTask extends BaseRequest {
    public LinkedAccountUnlinkTask(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount) {
        // Keep a reference to briroto and linked account.
        mBriroto = briroto;
        mLinkedAccount = linkedAccount;

        // Store information about the linked account.
        mAccountType = linkedAccount.getType();

        // Set the initial response handler.
        request = new ServerResponseHandler();
        // request and response point to the same handler, so the parsed reply can be read through
        // request.
        this.response = request;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean url(StringBuilder builder) {
        builder.append("users/self/linked_accounts/");
        builder.append(Helpers.urlEncode(mAccountType));
        builder.append("/unlink");
        // The account type is URL-encoded because it becomes a path segment.
        return false;
    }

    /**
     * A fresh handler drops any partial result, so a later process call sees an empty result
     * rather than stale data.
     */
    @Override
    public void cancel() {
        request = new ServerResponseHandler();
        this.response = request;
    }

    @Override
    public boolean process() {
        // Get the controller.
        GLinkedAccountsManagerPrivate controller = (GLinkedAccountsManagerPrivate)mBriroto.getLinkedAccountsManager();

        // Prepare the new linked account state.
        GLinkedAccountPrivate newLinkedAccount = new LinkedAccount(mLinkedAccount.getType());

        // Any result other than "ok", even a missing one, is handled as a failure.
        if (request.result.equals("ok")) {
            // Set the state.
            newLinkedAccount.setState(5);

            // Complete the unlink.
            controller.unlinkComplete(mLinkedAccount, newLinkedAccount);
            return true;
        } else {
            // Set the state information.
            newLinkedAccount.setState(6);

            // Extract and store error information.
            ServerResponseHandler response = request;
            // "invalid_argument" is reported with code 2 and every other error with code 1.
            if (response.error.equals("invalid_argument")) {
                newLinkedAccount.setError(new ConfirmResult(2, response.error, response.errorDetail));
            } else {
                newLinkedAccount.setError(new ConfirmResult(1, response.error, response.errorDetail));
            }

            // Fail to finish the unlink.
            controller.unlinkFailed(mLinkedAccount, newLinkedAccount);
        }
        return false;
    }

    private GLinkedAccountPrivate mLinkedAccount;
    private String mAccountType;
    private GBrirotoPrivate mBriroto;
    protected ServerResponseHandler request;
}
