/*
 * Reports the device's network and battery condition as short status words. call reads both
 * managers from the provider-side parameters and sends their status under system_health. handle
 * passes the arguments primitive unchanged to the consumer-side sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class SystemHealthMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);

        GNetworkManager networkManager = briroto.getNetworkManager();
        GBatteryManager batteryManager = briroto.getBatteryManager();

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        // The network value is failure when isNetworkError is true and ok otherwise.
        arguments.put(Helpers.staticString("network"), networkManager.isNetworkError() ? Helpers.staticString("failure") : Helpers.staticString("ok"));
        // The battery value is ok whenever the level is good. Only when it is not does
        // isBatteryForce choose between force and low, so a good level with force set still
        // reports ok.
        arguments.put(Helpers.staticString("battery"), batteryManager.isBatteryLevelGood() ? Helpers.staticString("ok") : Helpers.staticString(batteryManager.isBatteryForce() ? "force" : "low"));
        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        GEventListener sink = RpcMessages.consumerUnpackSink(parameters);

        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null == arguments) {
            return;
        }

        sink.eventsOccurred(null, 2, 512, arguments);
    }

    /**
     * Gives this method's wire name without needing an instance; getName returns the same string.
     */
    public static String getSystemHealthName() { return Helpers.staticString("system_health"); }
    @Override
    public String getName() { return getSystemHealthName(); }
}
