/*
 * Sends the list of social account tokens. call turns the entries at args index 1 into objects
 * with "type", "signed_in" and an optional "account_name", and sends them as a list under "body".
 * handle passes that body unchanged to the consumer sink. writeSocialToken builds one such object
 * and appends it to the list.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class SocialTokensListMethod implements GRpcMethod {
    /**
     * The added flag is written as "signed_in". account_name is left out only when name is null,
     * so an empty name is still written.
     */
    public static void writeSocialToken(GPrimitive socialTokensList, String type, boolean added, String name) {
        GPrimitive socialToken = CoreFactory.createPrimitive(2);
        socialToken.put(Helpers.staticString("type"), type);
        socialToken.put(Helpers.staticString("signed_in"), added);
        if (name != null) {
            socialToken.put(Helpers.staticString("account_name"), name);
        }
        socialTokensList.put(socialToken);
    }

    // GRpcMethod interface.
    @Override
    public String getName() {
        return Helpers.staticString("social_tokens_list");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection clientConnection, GArray<Object> args) {
        GPrimitive message = RpcMessages.createMessage(this.getName());
        GPrimitive socialTokensList = CoreFactory.createPrimitive(1);
        // Each entry must hold three GPrimitives in order: the type string, the signed-in boolean
        // and the account name string. An empty array still sends a message, with an empty list as
        // its body.
        GArray<GVector<Object> > socialTokens = (GArray<GVector<Object> >)args.at(1);
        int numEntries = socialTokens.length();
        for (int i = 0; i < numEntries; ++i) {
            GVector<Object> entry = socialTokens.at(i);
            writeSocialToken(socialTokensList,
                             ((GPrimitive)entry.at(0)).getString(),
                             ((GPrimitive)entry.at(1)).getBool(),
                             ((GPrimitive)entry.at(2)).getString());
        }
        message.put(Helpers.staticString("body"), socialTokensList);
        gateway.sendData(clientConnection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection serverConnection, GPrimitive message, GArray<Object> args) {
        GEventListener consumerSink = RpcMessages.consumerUnpackSink(args);
        GPrimitive socialTokensList = message.get(Helpers.staticString("body"));
        // A message without a body raises no event.
        if (socialTokensList == null) {
            return;
        }
        consumerSink.eventsOccurred(null, 2, 16, socialTokensList);
    }
}
