/*
 * Receives a reply to a ticket invite and passes it to a listener with the accepted field
 * normalized to a boolean. handle overrides the inherited one. It needs arguments with a code and
 * with either an action or an accepted key, then hands the arguments and the briroto object to the
 * provider-side sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/*package*/ class TicketInviteResponseMethod extends RequestInviteResponseMethod
{
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        GEventListener sink = RpcMessages.providerUnpackSink(parameters);

        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null == arguments) {
            return;
        }

        String code = arguments.getString(Helpers.staticString("code"));
        if (null == code) {
            return;
        }

        // Having neither key is reported as INVALID_ACTION, whereas a missing code or arguments
        // block is dropped silently.
        if (!arguments.hasKey(Helpers.staticString("action")) && !arguments.hasKey(Helpers.staticString("accepted"))) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_ACTION());
            GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, null);
            GProtocol protocol = connection.getProtocol();
            protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
            return;
        }

        boolean accepted = false;
        // action wins when both keys exist, and only the exact string accepted gives true. For
        // example, action declined with accepted true still yields false. The result overwrites
        // the accepted key in the arguments that the sink receives.
        String action = arguments.getString(Helpers.staticString("action"));
        if (null != action) {
            accepted = action.equals("accepted");
        } else {
            if (arguments.hasKey(Helpers.staticString("accepted"))) {
                accepted = arguments.getBool(Helpers.staticString("accepted"));
            }
        }
        arguments.put(Helpers.staticString("accepted"), accepted);

        sink.eventsOccurred(briroto, 3, 2, arguments);
    }

    @Override
    public String getName() { return Helpers.staticString("ticket_invite_response"); }
}
