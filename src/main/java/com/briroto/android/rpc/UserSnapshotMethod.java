/*
 * Sends a snapshot image of a user and rebuilds it on the receiving side. call encodes the image
 * at args index 2 and sends it with the id of the user at index 1 and, if set, that user's
 * nickname. handle decodes the image onto a new user under context key 983041 and passes the user
 * to the consumer's event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class UserSnapshotMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("user_snapshot");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        GUser user = (GUser)args.at(1);
        GImage snapshot = (GImage)args.at(2);
        String userName = user.getNickname();
        String data = DrawableCodec.encodeDrawable(snapshot.getDrawable());
        // An image that fails to encode sends nothing.
        if (data == null) {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        body.put(Helpers.staticString("id"), user.getId());
        if (userName != null) {
            body.put(Helpers.staticString("name"), userName);
        }

        GPrimitive snapshotPrim = CoreFactory.createPrimitive(2);
        DrawableCodec.packImageData(data, snapshotPrim);
        body.put(Helpers.staticString("snapshot"), snapshotPrim);
        message.put(Helpers.staticString("body"), body);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);

        GPrimitive body = message.get(Helpers.staticString("body"));
        if (body == null) {
            return;
        }
        String id = body.getString(Helpers.staticString("id"));
        if (id == null) {
            return;
        }
        // The name is optional and a missing one leaves the nickname null, while a missing id or
        // snapshot, or data that fails to decode, drops the message with no event.
        String userName = body.getString(Helpers.staticString("name"));
        GPrimitive snapshotPrim = body.get(Helpers.staticString("snapshot"));
        if (snapshotPrim == null) {
            return;
        }
        GDrawable drawable = DrawableCodec.decodeDrawable(snapshotPrim.getString(Helpers.staticString("data")));
        if (drawable == null) {
            return;
        }
        GUserPrivate user = LibFactory.createUser();
        user.setId(id);
        user.setNicknameCore(userName);
        // The snapshot goes into the user's context rather than its avatar, under the same key the
        // favorites code uses for ticket previews.
        user.associateContext(983041L, drawable);
        sink.eventsOccurred(null, 2, 128 * 1024, user);
    }
}
