/*
 * Implements get_recent_ticket in both directions. call sends a message whose arguments hold the
 * given string under "id" and the stats primitive. On the provider side, handle looks up the
 * ticket by id if one is present, and otherwise by invite code, in the history manager. A missing
 * key or a failed lookup is answered with an error_response that names this method, and handling
 * stops there. A found ticket is sent back through RecentTicketMethod together with the stats
 * flag.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Gets recent ticket information by ticket id or invite code.
 */
class GetRecentTicketMethod implements GRpcMethod
{
    public void call(
        GMessageGateway gateway,
        GConnection connection,
        GArray<Object> params)
    {
        // Parameter slot 0 must hold a String and slot 1 a GPrimitive; other types make these
        // casts throw ClassCastException.
        String codeOrId = (String)params.at(RpcMessages.CONSUMER_PARAM_0);
        GPrimitive updates = (GPrimitive)params.at(RpcMessages.CONSUMER_PARAM_1);
        GPrimitive obj = RpcMessages.createMessage(this.getName());

        GPrimitive argObj = CoreFactory.createPrimitive(2);
        argObj.put(Helpers.staticString("id"), codeOrId);
        argObj.put(Helpers.staticString("stats"), updates);
        obj.put(Helpers.staticString("arguments"), argObj);

        gateway.sendData(connection, obj);
    }

    public void handle(
        GMessageGateway gateway,
        GConnection connection,
        GPrimitive obj,
        GArray<Object> environment)
    {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(environment);
        GHistoryManager historyManager = briroto.getHistoryManager();

        GPrimitive arguments = obj.get(Helpers.staticString("arguments"));
        // A message without an arguments dictionary is dropped without any error reply.
        if (null == arguments)
        {
            return;
        }

        GTicket ticket = null;
        String ticketId = arguments.getString(Helpers.staticString("id"));
        // An id takes precedence: once it is present, the code key is never read, even if the id
        // lookup fails.
        if (null != ticketId)
        {
            ticket = historyManager.findTicketByTicketId(ticketId);
            if (null == ticket)
            {
                GPrimitive error = CoreFactory.createPrimitive(
                    RpcErrors.TICKET_ID_NOT_FOUND());
                // Error parameters are the method name, the error primitive and the value that was
                // not found, in that order.
                connection.getProtocol().call(gateway, connection,
                    ErrorResponseMethod.errorResponseName(),
                    RpcMessages.packParameters(this.getName(), error, ticketId));
                return;
            }
        }
        else
        {
            String inviteCode = arguments.getString(Helpers.staticString("code"));
            // Neither id nor code is present, so the error carries CODE_OR_ID_REQUIRED and a null
            // value.
            if (null == inviteCode)
            {
                GPrimitive error = CoreFactory.createPrimitive(
                    RpcErrors.CODE_OR_ID_REQUIRED());
                connection.getProtocol().call(gateway, connection,
                    ErrorResponseMethod.errorResponseName(),
                    RpcMessages.packParameters(this.getName(), error, null));
                return;
            }

            ticket = historyManager.findTicketByInviteCode(inviteCode);
            if (null == ticket)
            {
                GPrimitive error = CoreFactory.createPrimitive(
                    RpcErrors.INVITE_CODE_NOT_FOUND());
                connection.getProtocol().call(gateway, connection,
                    ErrorResponseMethod.errorResponseName(),
                    RpcMessages.packParameters(this.getName(), error, inviteCode));
                return;
            }
        }

        GPrimitive getUpdates = arguments.get(Helpers.staticString("stats"));
        // A missing stats entry defaults to a false primitive, so RecentTicketMethod always
        // receives a flag.
        if (getUpdates == null) {
            getUpdates = CoreFactory.createPrimitive(false);
        }

        // Everything is OK so far, so send response back.
        RecentTicketMethod sendMethod = new RecentTicketMethod();
        // The parameters are ordered Briroto instance, ticket, stats flag.
        sendMethod.call(gateway, connection, RpcMessages.packParameters(briroto, ticket, getUpdates));
    }

    public String getName()
    {
        return Helpers.staticString("get_recent_ticket");
    }
}
