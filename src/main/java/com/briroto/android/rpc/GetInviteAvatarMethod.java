/*
 * Carries one invite across the RPC link under "get_invite_avatar". call() writes the invite at
 * parameters index 0 into an "arguments" object with RpcTicketCodec.writeInviteDetailed. handle()
 * rebuilds a fresh invite from that object with parseInvite. It then raises event key 3, bits 16,
 * with the connection and invite packed together, so a listener knows which peer to reply to.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GInvitePrivate;

class GetInviteAvatarMethod implements GRpcMethod {
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GInvite invite = (GInvite)parameters.at(0);
        GPrimitive output = RpcMessages.createMessage(getName());
        GPrimitive argument = CoreFactory.createPrimitive(2);
        RpcTicketCodec.writeInviteDetailed(invite, argument, false);
        output.put(Helpers.staticString("arguments"), argument);
        gateway.sendData(connection, output);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> sharedArgs) {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(sharedArgs);
        GEventListener sink = RpcMessages.providerUnpackSink(sharedArgs);
        GPrimitive argument = message.get(Helpers.staticString("arguments"));
        // A message without "arguments" is dropped silently, and no error goes back to the peer.
        if (null == argument) {
            return;
        }

        // The invite is created with null name and id; its contents come from parseInvite on the
        // next line.
        GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
        RpcTicketCodec.parseInvite(invite, argument);
        GArray<Object> extensions = RpcMessages.packParameters(connection, invite);
        sink.eventsOccurred(briroto, 3, 16, extensions);
    }

    @Override
    public String getName() {
        return Helpers.staticString("get_invite_avatar");
    }
}
