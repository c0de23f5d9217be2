/*
 * Carries a cancel-pairing request that holds a single pairing code. call reads the code from
 * parameter slot 0 and sends it under "arguments"/"code". handle reads the code back. If the code
 * is absent or empty, it answers with an error response through the connection's protocol and does
 * not notify the listener. Otherwise it forwards the connection and the code to the provider sink
 * listener.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class CancelPairingMethod implements GRpcMethod
{
    @Override
    public void call( GMessageGateway gateway, GConnection connection, GArray<Object> parameters )
    {
        String theCode = (String)parameters.at( 0 );

        GPrimitive message = RpcMessages.createMessage( getName() );
        GPrimitive arguments = CoreFactory.createPrimitive( 2 );

        arguments.put( Helpers.staticString( "code" ), theCode );

        message.put( Helpers.staticString( "arguments" ), arguments );

        gateway.sendData( connection, message );
    }

    @Override
    public void handle( GMessageGateway gateway,
                        GConnection connection,
                        GPrimitive data,
                        GArray<Object> parameters )
    {
        // unpack
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto( parameters );
        GEventListener listener = RpcMessages.providerUnpackSink( parameters );

        // handle
        GPrimitive arguments = data.get( Helpers.staticString( "arguments" ) );
        // The null check on arguments sends a message with no "arguments" entry down the same
        // empty-code error path.
        String code = (arguments == null) ? null : arguments.getString( Helpers.staticString( "code" ) );
        if( Helpers.isEmpty( code ) )
        {
            GPrimitive error = CoreFactory.createPrimitive( RpcErrors.PAIRING_CODE_NOT_FOUND() );
            // The error goes out as its own RPC, named by ErrorResponseMethod, with this method's
            // name as the first parameter so the failed request can be identified; there is no
            // value to echo, so the third parameter is null.
            connection.getProtocol().call( gateway, connection, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters( getName(), error, null ) );
            return;
        }

        // The event payload is the connection followed by the code, the same shape
        // StartPairingMethod uses with a different event value.
        listener.eventsOccurred( briroto,
                                 3,
                                 16384,
                                 RpcMessages.packParameters( connection, code ) );
    }

    @Override
    public String getName()
    {
        return Helpers.staticString( "cancel_pairing" );
    }
}
