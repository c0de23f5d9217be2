/*
 * Transfers the list of stored places from one end of a connection to the other. call takes the
 * places from the places manager reached through the provider-side parameters, writes each one
 * into a body array with writePlaces and sends it as destinations_list. handle rebuilds GPlace
 * objects from that array with fillPlaces and passes the vector to the consumer-side sink. The two
 * static helpers form the encoder and decoder pair, so a change to one needs the matching change
 * in the other.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GPlacePrivate;

/*package*/ class DestinationsListMethod implements GRpcMethod
{
    /**
     * Appends one parsed place for each element of source, in order. A null source leaves places
     * unchanged, so a message without a body gives an empty vector. Each place is created from
     * 0.0, 0.0 and null, then overwritten by parsePlace.
     */
    public static void fillPlaces(GVector<GPlace> places, GPrimitive source) {
        if (null == source) {
            return;
        }

        int length = source.size();
        for (int i=0; i<length; i++) {
            GPrimitive element = source.get(i);
            GPlacePrivate place = (GPlacePrivate)BrirotoFactory.createPlace(0.0, 0.0, null);
            RpcTicketCodec.parsePlace(place, element);
            places.addElement(place);
        }
    }

    /**
     * Each place becomes its own two-slot primitive, which is appended to target with the key-less
     * put. The list therefore keeps the order returned by the places manager.
     */
    public static void writePlaces(GBrirotoPrivate briroto, GPrimitive target) {
        GArray<GPlace> places = briroto.getPlacesManager().getPlaces();
        int length = places.length();
        for (int i=0; i<length; i++) {
            GPlace place = places.at(i);
            GPrimitive element = CoreFactory.createPrimitive(2);
            RpcTicketCodec.writePlace(place, element);
            target.put(element);
        }
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);
        writePlaces(briroto, body);
        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        GEventListener sink = RpcMessages.consumerUnpackSink(parameters);

        GVector<GPlace> places = new GVector<>();
        fillPlaces(places, message.get(Helpers.staticString("body")));

        // An empty vector is still delivered when the body is missing.
        sink.eventsOccurred(null, 2, 64, places);
    }

    @Override
    public String getName() { return Helpers.staticString("destinations_list"); }
}
