package com.briroto.android.rpc;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GPhoneHistoryProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPartner;

class GetCallLogMethod
    implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Slot 0 may be null, in which case no arguments are sent and the receiving side uses its
        // own default lookback.
        GPrimitive lookback = (GPrimitive)(params.at(0));

        GPrimitive message = RpcMessages.createMessage(getName());
        if (lookback != null) {
            GPrimitive arguments = CoreFactory.createPrimitive(2);
            arguments.put(Helpers.staticString("lookback"), lookback.getLong());
            message.put(Helpers.staticString("arguments"), arguments);
        }

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
    {
        GBrirotoPartner briroto = RpcMessages.providerUnpackBriroto(params);
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));

        // Default lookback is 24 hours.
        long lookback = 86400000L;
        if (arguments != null) {
            GPrimitive value = arguments.get(Helpers.staticString("lookback"));
            if (value != null) {
                lookback = value.getLong();
            }
        }

        GPhoneHistoryProvider provider = HalFactory.createPhoneHistoryProvider(briroto.getContextHolder().getContext());
        provider.setLookback(lookback);
        GArray<GInvite> calls = provider.getCallLog();

        // The reply is sent as a separate call-log message on the same connection rather than as a
        // return value.
        GRpcMethod replyMethod = new CallLogMethod();
        GArray<Object> replyParams = RpcMessages.packParameters(briroto, calls);
        replyMethod.call(gateway, connection, replyParams);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_call_log");
    }
}
