/*
 * Carries the result of a share-to-card request. call builds a "body" whose "result" is "success",
 * or "failed" plus a "reason" when args carry one. handle forwards that body unchanged to the
 * consumer sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ShareToCardResponseMethod implements GRpcMethod {
    public static String shareToCardName() {
        return Helpers.staticString("share_to_card_response");
    }

    @Override
    public String getName() {
        return ShareToCardResponseMethod.shareToCardName();
    }

    @Override
    public void call(GMessageGateway gateway, GConnection clientConnection, GArray<Object> args) {
        // Share to card failed, reason in args.
        String failedReason = args != null && args.length() > 0 ? ((GPrimitive)args.at(0)).getString() : null;

        GPrimitive message = RpcMessages.createMessage(this.getName());
        GPrimitive messageBody = CoreFactory.createPrimitive(2);
        if (failedReason != null) {
            messageBody.put(Helpers.staticString("result"), Helpers.staticString("failed"));
            messageBody.put(Helpers.staticString("reason"), failedReason);
        } else {
            messageBody.put(Helpers.staticString("result"), Helpers.staticString("success"));
        }
        message.put(Helpers.staticString("body"), messageBody);
        gateway.sendData(clientConnection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection serverConnection, GPrimitive message, GArray<Object> args) {
        GEventListener consumerSink = RpcMessages.consumerUnpackSink(args);
        GPrimitive share_to_card_response_body = message.get(Helpers.staticString("body"));
        // A message without a body raises no event at all.
        if (share_to_card_response_body == null) {
            return;
        }
        consumerSink.eventsOccurred(null, 2, 33554432, share_to_card_response_body);
    }
}
