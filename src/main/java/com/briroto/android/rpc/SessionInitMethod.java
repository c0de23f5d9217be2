/*
 * Implements the session_init RPC, which passes a brand string between peers. The call method puts
 * the brand from index 0 of providerParams into an arguments map and sends it. On receipt, handle
 * stores the brand on the connection, where SendTicketMethod later reads it through getBrand() to
 * stamp invites.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class SessionInitMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, 
                     GArray<Object> providerParams)
    {
        // The caller must supply the brand as a String at index 0 of providerParams.
        String brand = (String)providerParams.at(0);
        GPrimitive message = RpcMessages.createMessage(getName());
        // Primitive type 2 is the key/value map type
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("brand"), brand);
        message.put(Helpers.staticString("arguments"), arguments);
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, 
        GPrimitive message, GArray<Object> providerParams)
    {
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null == arguments)
        {
            return;
        }
        String brand = arguments.getString(Helpers.staticString("brand"));
        // If arguments or brand is missing, the connection keeps whatever brand it already had.
        if (null == brand)
        {
            return;
        }
        connection.setBrand(brand);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("session_init");
    }

}
