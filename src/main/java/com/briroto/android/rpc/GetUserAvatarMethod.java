/*
 * Requests a user's avatar. On the serving side, it resolves the user and replies asynchronously
 * once the avatar image has loaded. call sends the user id under "arguments"/"id". handle looks
 * the user up by id in the user manager cache or, when no id is given, by invite code; each failed
 * lookup sends its own error response and stops. Once a user is found, handle starts ImageLoader
 * on the user's avatar. AvatarLoadedListener then builds the actual reply through UserAvatarMethod
 * on the same gateway and connection, so the reply goes out only after imageLoaded is called.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

class GetUserAvatarMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        String id = (String)parameters.at(0);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("id"), id);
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
            // A message without arguments gets neither a reply nor an error.
            return;
        }
        String id = arguments.getString(Helpers.staticString("id"));

        GUser user;
        // The id takes precedence: when both id and code are present, the code is never read.
        if (id != null)
        {
            user = manager.extractFromCache(id, false);
            if (user == null)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.USER_ID_NOT_FOUND());
                // The id that was not found is echoed back as the third parameter of the error
                // response.
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, id));
                return;
            }
        }
        else
        {
            String code = arguments.getString(Helpers.staticString("code"));
            if (code == null)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
                // Neither key was present, so there is nothing to echo and the third parameter is
                // null.
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, null));
                return;
            }

            user = manager.findUserByInviteCode(code);
            if (user == null)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, code));
                return;
            }
        }

        GUser u = user;
        // handle returns right away; the reply is sent later from the listener's callback.
        ImageLoader.loadImage(u.getAvatar(), new AvatarLoadedListener(gateway, connection, briroto, u));
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_user_avatar");
    }

    /**
     * Keeps everything needed to answer the original request, because imageLoaded receives only
     * the image.
     */
    private static class AvatarLoadedListener implements ImageLoader.GLoadListener
    {
        public AvatarLoadedListener(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, GUser user)
        {
            _connection = connection;
            _gateway = gateway;
            _briroto = briroto;
            _user = user;
        }

        @Override
        public void imageLoaded(GImage image)
        {
            // The loaded image is not passed on; UserAvatarMethod receives only the Briroto
            // instance and the user.
            sendResponse();
        }

        private void sendResponse()
        {
            UserAvatarMethod method = new UserAvatarMethod();
            // Uses the gateway and connection of the original request, so the reply goes back to
            // the peer that asked.
            method.call(_gateway, _connection, RpcMessages.packParameters(_briroto, _user));
        }

        private GMessageGateway _gateway;
        private GConnection _connection;
        private GBrirotoPrivate _briroto;
        private GUser _user;
    }
}
