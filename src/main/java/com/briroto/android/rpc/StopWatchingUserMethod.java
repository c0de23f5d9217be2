/*
 * Asks the other end to stop watching a user, named either by id or by invite code. call sends the
 * id from parameter slot 0 under arguments. handle first looks the user up by id in the user
 * manager's cache and, only when no id is given, by invite code, then calls stopWatching on the
 * user it finds. Each failed lookup is answered through the connection protocol's error response
 * method.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GUserManagerPrivate;

/*package*/ class StopWatchingUserMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        String id = (String)parameters.at(0);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("id"), id);
        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);
        GUserManagerPrivate users = (GUserManagerPrivate)briroto.getUserManager();

        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        // A missing arguments block is ignored, with no error response.
        if (null == arguments) {
            return;
        }

        GUser user = null;
        String id = arguments.getString(Helpers.staticString("id"));
        // An id takes priority: when one is present the code is never read. A failed id lookup
        // reports USER_ID_NOT_FOUND with the id instead of falling back to the code.
        if (null != id) {
            user = users.extractFromCache(id, false);
            if (null == user) {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.USER_ID_NOT_FOUND());
                GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, id);
                GProtocol protocol = connection.getProtocol();
                protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
                return;
            }

        } else {
            String code = arguments.getString(Helpers.staticString("code"));
            // When neither key is present the error is CODE_OR_ID_REQUIRED with no extra value. A
            // code that matches no user gives INVITE_CODE_NOT_FOUND carrying that code.
            if (null == code) {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
                GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, null);
                GProtocol protocol = connection.getProtocol();
                protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
                return;
            }
            user = users.findUserByInviteCode(code);
            if (null == user) {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
                GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, code);
                GProtocol protocol = connection.getProtocol();
                protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
                return;
            }
        }

        user.stopWatching();
    }

    @Override
    public String getName() { return Helpers.staticString("stop_watching_user"); }
}
