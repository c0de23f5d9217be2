/*
 * Sends a list of users and rebuilds it on the receiving side. call picks either the standalone
 * users or all users according to the list type at args index 1, then writes them with the
 * minimized flag and the current time. handle parses the list and passes it to the consumer's
 * event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class UsersListMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("users_list");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(args);
        String listType = ((GPrimitive)args.at(1)).getString();
        boolean minimized = ((GPrimitive)args.at(2)).getBool();
        GArray<GUser> users;
        // Any list type other than the exact string standalone, for example all, selects the full
        // user list.
        if (listType.equals("standalone")) {
            users = briroto.getUserManager().getStandaloneUsers();
        } else {
            users = briroto.getUserManager().getUsers();
        }
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);
        RpcUserCodec.writeUserArray(users, body, minimized, briroto.getTime());
        message.put(Helpers.staticString("body"), body);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);
        GVector<GUser> users = new GVector<GUser>();
        GPrimitive body = message.get(Helpers.staticString("body"));
        // A message without a body fires no event.
        if (body == null) {
            return;
        }
        RpcUserCodec.parseUserList(users, body);
        sink.eventsOccurred(null, 2, 64 * 1024, users);
    }
}
