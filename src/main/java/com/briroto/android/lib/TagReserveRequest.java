/*
 * POSTs to tags/reserve/confirm with a JSON body holding name, store_type and subscription_id,
 * plus store_data when a group id is given, and reports the parsed reply to the optional listener.
 * Example with group "g1": {"name":…, "store_type":…, "subscription_id":…,
 * "store_data":{"subscription_group_id":"g1"}}.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class TagReserveRequest extends ServerRequestTask {

    public TagReserveRequest(RequestListener lsn,
            String name, String type, String subscriptionId, String subscriptionGroupId) {
        listener = lsn;

        mName = name;
        mStoreType = type;
        mSubscriptionId = subscriptionId;
        mSubscriptionGroupId = subscriptionGroupId;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean url(StringBuilder sb) {
        sb.append("tags/reserve/confirm");
        return false;
    }

    @Override
    public String post() {
        GPrimitive p = new Primitive(2);

        p.put(Helpers.staticString("name"), mName);
        p.put(Helpers.staticString("store_type"), mStoreType);
        p.put(Helpers.staticString("subscription_id"), mSubscriptionId);
        if (null != mSubscriptionGroupId) {
            GPrimitive st = new Primitive(2);
            st.put(Helpers.staticString("subscription_group_id"), mSubscriptionGroupId);
            p.put(Helpers.staticString("store_data"), st);
        }

        return JsonSerializer.toString(p);
    }

    @Override
    public boolean process() {
        // On "ok", the listener gets the response and meta primitives; otherwise it gets the error
        // text passed through safeStr, and the method returns false.
        if (parser.result.equals("ok")) {
            if (null != listener) {
                GPrimitive info = parser.getResponsePrimitive();
                GPrimitive meta = parser.getMetaPrimitive();
                listener.onSuccess(Helpers.wrapThis(this), info, meta);
            }
            return true;
        }

        if (null != listener) {
            GPrimitive meta = parser.getMetaPrimitive();
            listener.onError(Helpers.wrapThis(this), Helpers.safeStr(parser.error));
        }

        return false;
    }

    @Override
    public int getInitialRetryInterval() {
        // The first retry waits an interval of 8000.
        return 8 * 1000;
    }

    private String mName, mStoreType, mSubscriptionId, mSubscriptionGroupId;
}
