/*
 * Sends a user's avatar image and rebuilds it on the receiving side. call encodes the avatar
 * drawable of the user at args index 1 and sends it together with the user id. handle decodes it,
 * creates a new user that holds only that id and avatar, and passes the user to the consumer's
 * event sink.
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
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class UserAvatarMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("user_avatar");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        GUser user = (GUser)args.at(1);
        GImage avatar = user.getAvatar();

        String data = DrawableCodec.encodeDrawable(avatar.getDrawable());
        // If the avatar drawable can't be encoded, nothing is sent.
        if (data == null) {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        // The avatar data goes in a nested primitive packed by DrawableCodec, the same shape that
        // handle reads back through its data key.
        body.put(Helpers.staticString("id"), user.getId());
        GPrimitive avatarPrim = CoreFactory.createPrimitive(2);
        DrawableCodec.packImageData(data, avatarPrim);
        body.put(Helpers.staticString("avatar"), avatarPrim);
        message.put(Helpers.staticString("body"), body);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);
        GPrimitive body = message.get(Helpers.staticString("body"));
        // Each missing piece (body, id, avatar, or data that fails to decode) drops the message
        // with no event.
        if (body == null) {
            return;
        }
        String id = body.getString(Helpers.staticString("id"));
        if (id == null) {
            return;
        }
        GPrimitive avatarPrim = body.get(Helpers.staticString("avatar"));
        if (avatarPrim == null) {
            return;
        }
        GDrawable drawable = DrawableCodec.decodeDrawable(avatarPrim.getString(Helpers.staticString("data")));
        if (drawable == null) {
            return;
        }
        GUserPrivate user = LibFactory.createUser();
        user.setId(id);
        // The only thing we set on the user is the avatar
        GImagePrivate avatar = (GImagePrivate)user.getAvatar();
        avatar.setDrawable(drawable);
        avatar.setState(2);
        sink.eventsOccurred(null, 2, 256 * 1024, user);
    }
}
