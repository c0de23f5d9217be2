/*
 * Carries the answer to a pairing request. call turns the user's action, given either as a number
 * or as a string, into an action string sent next to the pairing code. handle maps the action
 * string back to a number and delivers the code and that number to the consumer's event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PairingResponseMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("pairing_response");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        // Index 0 of args is not read here; the code is at index 1 and the action primitive at
        // index 2.
        String code = (String)args.at(1);
        GPrimitive userActionPrim = (GPrimitive)args.at(2);
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("code"), code);
        int type = userActionPrim.type();
        // 8: numeric action code, 32: action given as string
        if (8 == type) {
            int userAction = (int)userActionPrim.getLong();
            // Numbers map 1 to accepted, 2 to declined and 3 to denied; any other number, such as
            // 0 or 7, is sent as unknown.
            switch (userAction) {
                case 1:
                    arguments.put(Helpers.staticString("action"), Helpers.staticString("accepted"));
                    break;
                case 2:
                    arguments.put(Helpers.staticString("action"), Helpers.staticString("declined"));
                    break;
                case 3:
                    arguments.put(Helpers.staticString("action"), Helpers.staticString("denied"));
                    break;
                default:
                    arguments.put(Helpers.staticString("action"), Helpers.staticString("unknown"));
                    break;
            }
        } else if (32 == type) {
            // A string action is put as the primitive itself, so any string value reaches the
            // peer; a primitive of any type other than 8 or 32 sends no action key at all.
            arguments.put(Helpers.staticString("action"), userActionPrim);
        }

        message.put(Helpers.staticString("arguments"), arguments);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (arguments == null) {
            return;
        }
        String code = arguments.getString(Helpers.staticString("code"));
        String userAction = arguments.getString(Helpers.staticString("action"));

        // Anything else, including unknown, a missing action or an unrecognized string, leaves the
        // code at 0, so 0 means no known action.
        int actionCode = 0;
        if (Helpers.safeEquals(Helpers.staticString("accepted"), userAction)) {
            actionCode = 1;
        } else if (Helpers.safeEquals(Helpers.staticString("declined"), userAction)) {
            actionCode = 2;
        } else if (Helpers.safeEquals(Helpers.staticString("denied"), userAction)) {
            actionCode = 3;
        }
        GArray<Object> params = RpcMessages.packParameters(code, CoreFactory.createPrimitive((long)actionCode));
        sink.eventsOccurred(null, 2, 4 * 1024 * 1024, params);
    }
}
