/*
 * Server request task that stores the given listener, reports method type 1 and appends the
 * users/self/consent path to the request URL, returning false.
 */
package com.briroto.android.lib;

class ConsentRequestJob extends ServerRequestTask
{
    public ConsentRequestJob(RequestListener listener)
    {
        this.listener = listener;
    }

    @Override public int methodType()
    {
        return 1;
    }

    @Override public boolean url(StringBuilder builder)
    {
        builder.append("users/self/consent");
        return false;
    }

}
