/*
 * Moves the local user's identity from provider to consumer. On the provider, call() takes the
 * self user from the Briroto in the packed parameters and sends its id and nickname as the body
 * fields "id" and "name". On the consumer, handle() rebuilds a user object flagged as self from
 * those fields. It passes that user to the consumer's listener as event key 2, bits 128.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class SelfUserMethod implements GRpcMethod {
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        // Called on the provider: parameters must hold the Briroto instance in the packed shared
        // layout.
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);
        GPrimitive output = RpcMessages.createMessage(getName());
        GUser user = briroto.getUserManager().getSelf();
        GPrimitive body = CoreFactory.createPrimitive(2);
        // Each value is wrapped in its own primitive before it is put into the body.
        GPrimitive id = CoreFactory.createPrimitive(user.getId());
        body.put(Helpers.staticString("id"), id);
        GPrimitive name = CoreFactory.createPrimitive(user.getNickname());
        body.put(Helpers.staticString("name"), name);
        output.put(Helpers.staticString("body"), body);
        gateway.sendData(connection, output);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> sharedArgs) {
        GEventListener listener = RpcMessages.consumerUnpackSink(sharedArgs);
        GUserPrivate user = LibFactory.createUser();
        GPrimitive body = message.get(Helpers.staticString("body"));
        // These keys must match the ones written by call(): "id" and "name".
        String userId = body.getString(Helpers.staticString("id"));
        String userName = body.getString(Helpers.staticString("name"));
        // The user is flagged as self because this method only ever carries the provider's self
        // user.
        user.setSelf(true);
        user.setId(userId);
        user.setNicknameCore(userName);
        listener.eventsOccurred(null, 2, 128, user);
    }

    @Override
    public String getName() {
        return Helpers.staticString("self_user");
    }
}
