/*
 * Sends and receives a list of call-log invites over the RPC gateway. On the sending side, call
 * takes the invite array from parameter slot 1. It encodes each invite into its own item through
 * writeInvites and RpcTicketCodec, then sends the items under "body" in a message named by
 * getName. On the receiving side, handle reads "body" back with readInvites, which builds one new
 * invite per item, and passes the resulting vector to the sink listener unpacked from the
 * parameters. Both helpers are public and static, so the same item layout is used in both
 * directions.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GInvitePrivate;

class CallLogMethod implements GRpcMethod
{
    @Override
    public void call( GMessageGateway gateway, GConnection connection, GArray<Object> parameters )
    {
        // Only index 1 is read; whatever sits at index 0 is not used here.
        GArray<GInvite> invites = (GArray<GInvite>)parameters.at( 1 );

        // pack
        GPrimitive message = RpcMessages.createMessage( getName() );
        GPrimitive body = CoreFactory.createPrimitive( 1 );

        // write invites
        writeInvites( invites, body );

        // send
        message.put( Helpers.staticString( "body" ), body );
        gateway.sendData( connection, message );
    }

    @Override
    public void handle( GMessageGateway gateway, GConnection connection, GPrimitive data, GArray<Object> parameters )
    {
        // unpack
        GEventListener listener = RpcMessages.consumerUnpackSink( parameters );

        // handle
        GVector<GInvite> invites = new GVector<GInvite>();
        GPrimitive body = data.get( Helpers.staticString( "body" ) );
        readInvites( invites, body );

        // notify
        listener.eventsOccurred( null, 2, 2, invites );
    }

    @Override
    public String getName()
    {
        return Helpers.staticString( "call_log" );
    }

    public static void readInvites( GVector<GInvite> invites, GPrimitive data )
    {
        // check if call log is available
        if( null == data )
            return;

        // read call log items
        final int count = data.size();
        for( int i = 0; i < count; ++i )
        {
            GPrimitive item = (GPrimitive)data.get( i );
            // Each item gets a new invite object that parseInvite fills in place; the cast relies
            // on createInvite returning the private implementation type.
            GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite( 6, null, null );
            RpcTicketCodec.parseInvite( invite, item );
            invites.addElement( invite );
        }
    }

    public static void writeInvites( GArray<GInvite> invites, GPrimitive data )
    {
        // write all invites
        final int count = invites.length();
        for( int i = 0; i < count; ++i )
        {
            GInvite invite = invites.at( i );
            GPrimitive item = CoreFactory.createPrimitive( 2 );
            RpcTicketCodec.writeInvite( invite, item );
            // Items are appended with put(item) in array order, so readInvites recovers them by
            // index in the same order.
            data.put( item );
        }
    }
}
