/*
 * Requests a snapshot image of a user at a given size. On the serving side, it resolves the user,
 * builds the snapshot and replies once the image has loaded. call sends the id plus a "snapshot"
 * object holding width, height and follow under "arguments". handle finds the user by invite code
 * or, when no code is given, by cached id, taking the code from the user's active ticket. It then
 * checks the snapshot object, asks the instance to create an invite snapshot for that code at the
 * given width and height, and loads it through ImageLoader. SnapshotLoadedListener passes the
 * loaded image, the user and the instance to UserSnapshotMethod, which sends the reply.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

class GetUserSnapshotMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        String id = (String)parameters.at(0);
        // Width, height and follow are forwarded as ready-made primitives, with no checks on this
        // side.
        GPrimitive width = (GPrimitive)parameters.at(1);
        GPrimitive height = (GPrimitive)parameters.at(2);
        GPrimitive follow = (GPrimitive)parameters.at(3);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);

        arguments.put(Helpers.staticString("id"), id);
        GPrimitive snapshot = CoreFactory.createPrimitive(2);
        snapshot.put(Helpers.staticString("width"), width);
        snapshot.put(Helpers.staticString("height"), height);
        snapshot.put(Helpers.staticString("follow"), follow);
        arguments.put(Helpers.staticString("snapshot"), snapshot);

        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive data, GArray<Object> parameters)
    {
        // unpack
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        GUserManagerPrivate manager = (GUserManagerPrivate)briroto.getUserManager();

        // handle
        GPrimitive arguments = data.get(Helpers.staticString("arguments"));
        if (arguments == null) {
            return;
        }

        String code;
        GUser user;
        code = arguments.getString(Helpers.staticString("code"));
        // Here the code takes precedence over the id, the reverse of GetUserAvatarMethod.
        if (code != null)
        {
            user = manager.findUserByInviteCode(code);
            if (user == null)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, code));
                return;
            }
        }
        else
        {
            String id = arguments.getString(Helpers.staticString("id"));
            if (id == null)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
                // The id is null on this path, so the echoed value is null as well.
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, id));
                return;
            }

            user = manager.extractFromCache(id, false);
            if (user == null)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.USER_ID_NOT_FOUND());
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, id));
                return;
            }

            // The snapshot is built from an invite code, so a user found by id needs the code of
            // its active ticket; with no active ticket the code stays null.
            GTicket ticket = user.getActive();
            if (ticket != null) {
                code = ticket.getCode();
            }
        }

        // A null code reaches this point only on the id path, when the user has no active ticket;
        // the request then ends with no reply.
        if (user == null || code == null) {
            return;
        }

        GPrimitive iSnapshot = arguments.get(Helpers.staticString("snapshot"));
        if (iSnapshot == null) {
            // A missing snapshot object ends the request silently, while an incomplete one gets an
            // INVALID_SNAPSHOT error below.
            return;
        }
        GPrimitive iWidth = iSnapshot.get(Helpers.staticString("width"));
        GPrimitive iHeight = iSnapshot.get(Helpers.staticString("height"));
        GPrimitive iFollow = iSnapshot.get(Helpers.staticString("follow"));

        // All three fields must be present before an image is built.
        if (iWidth == null || iHeight == null || iFollow == null) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_SNAPSHOT());
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, null));
            return;
        }

        // Only width and height are copied into the arguments handed to createInviteSnapshot.
        GPrimitive args = CoreFactory.createPrimitive(2);
        args.put(Helpers.staticString("width"), iWidth);
        args.put(Helpers.staticString("height"), iHeight);

        GImage image = briroto.createInviteSnapshot(code, args, null);
        if (image == null) {
            // A null image ends the request with no reply.
            return;
        }
        ImageLoader.loadImage(image, new SnapshotLoadedListener(gateway, connection, briroto, user));
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_user_snapshot");
    }

    private static class SnapshotLoadedListener implements ImageLoader.GLoadListener
    {
        public SnapshotLoadedListener(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, GUser user)
        {
            _connection = connection;
            _gateway = gateway;
            _briroto = briroto;
            _user = user;
        }

        @Override
        public void imageLoaded(GImage image)
        {
            // Unlike the avatar listener, this one hands the loaded image on to the reply.
            sendResponse(image);
        }

        private void sendResponse(GImage image)
        {
            UserSnapshotMethod method = new UserSnapshotMethod();
            method.call(_gateway, _connection, RpcMessages.packParameters(_briroto, _user, image));
        }

        private GMessageGateway _gateway;
        private GConnection _connection;
        private GBrirotoPrivate _briroto;
        private GUser _user;
    }
}
