/*
 * Sends an invite's avatar image over a connection and, on receipt, rebuilds the image, attaches
 * it to a new invite and caches it. call encodes the avatar drawable to a string with
 * DrawableCodec, packs it next to the invite fields written by RpcTicketCodec and sends it as
 * invite_avatar. handle parses the invite, decodes the image, sets its state to 2, stores it in
 * the connection's object cache under buildAvatarKey and raises an event for the invite. Sending
 * stops when there is no avatar or the encoding yields null. Receiving stops on a missing body, a
 * missing avatar holder or data that cannot be decoded.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GInvitePrivate;

/*package*/ class InviteAvatarMethod implements GRpcMethod
{
    public static String buildAvatarKey(GInvite invite)
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append("invite://");
        sb.append(BrirotoTools.inviteTypeEnumToString(invite.getType()));
        String address = invite.getAddress();
        if (!Helpers.isEmpty(address)) {
            sb.append('/');
            sb.append(address);
        }
        sb.append("/avatar");
        return sb.toString();
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GInvitePrivate invite = (GInvitePrivate)parameters.at(1);
        GImage image = invite.getAvatar();
        if (null == image) {
            return;
        }
        GDrawable db = image.getDrawable();
        String avatar = DrawableCodec.encodeDrawable(db);
        if (null == avatar) {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        RpcTicketCodec.writeInvite(invite, body);
        GPrimitive iconHolder = CoreFactory.createPrimitive(2);
        DrawableCodec.packImageData(avatar, iconHolder);
        body.put(Helpers.staticString("avatar"), iconHolder);
        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        // The consumer-side sink is cast to GRpcComponent because handle needs its per-connection
        // object cache as well as its event method.
        GRpcComponent consumer = (GRpcComponent)RpcMessages.consumerUnpackSink(parameters);

        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null == body) {
            return;
        }

        // The invite is created with type 6 and null values, then overwritten by parseInvite,
        // which runs before the avatar checks. A message with invite fields but no usable avatar
        // is therefore parsed and then dropped.
        GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
        RpcTicketCodec.parseInvite(invite, body);

        GPrimitive iconHolder = body.get(Helpers.staticString("avatar"));
        if (null == iconHolder) {
            return;
        }
        String drawableData = iconHolder.getString(Helpers.staticString("data"));
        GDrawable avatar = DrawableCodec.decodeDrawable(drawableData);
        if (null == avatar) {
            return;
        }

        GImagePrivate image = (GImagePrivate)BrirotoFactory.createImage(avatar);
        image.setState(2);
        invite.setAvatar(image);

        // Cache the image under its avatar key so it can be looked up per connection.
        GObjectCache cache = consumer.getObjectCache(connection);
        cache.cache(buildAvatarKey(invite), image);
        consumer.eventsOccurred(null, 2, 32, invite);
    }

    @Override
    public String getName() { return Helpers.staticString("invite_avatar"); }
}
