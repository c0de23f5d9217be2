/*
 * call sends a set_battery_force message with no arguments. On receipt, handle calls
 * setBatteryForce on the battery manager of the unpacked briroto instance and sends no reply.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class SetBatteryForceMethod implements GRpcMethod
{
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Nothing in the message is read; receiving it alone triggers the change.
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        briroto.getBatteryManager().setBatteryForce();
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GPrimitive message = RpcMessages.createMessage(getName());

        gateway.sendData(connection, message);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("set_battery_force");
    }
}
