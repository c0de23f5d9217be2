/*
 * Describes a request for the tags/self path, with the listener kept for the response.
 */
package com.briroto.android.lib;

class SelfTagsRequest extends ServerRequestTask {

    public SelfTagsRequest(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public int methodType() {
        return 1;
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("tags/self");
        return false;
    }
}
