/*
 * Sends a message to the pickup/append_message endpoint. The JSON body names the target either by
 * foreign id or by invite code, and always carries the message. When the foreign id is empty, the
 * invite code is used instead.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PickupMessageRequest extends ServerRequestTask {

    private String foreignId;
    private String inviteCode;
    private String message;

    public PickupMessageRequest(RequestListener listener, String inviteCode, String foreignId, String message) {
        this.listener = listener;
        this.inviteCode = inviteCode;
        this.foreignId = foreignId;
        this.message = message;
    }

    @Override
    public String post() {
        GPrimitive output = new Primitive(2);

        // Exactly one of the two identifier keys is written. An empty foreignId (by
        // Helpers.isEmpty) means request_invite_code is sent, even if inviteCode is itself empty.
        if (!Helpers.isEmpty(foreignId)) {
			output.put(Helpers.staticString("foreign_id"), foreignId);
		} else {
			output.put(Helpers.staticString("request_invite_code"), inviteCode);
		}

        // The message is added whatever identifier was chosen.
        output.put(Helpers.staticString("msg"), message);

        return JsonSerializer.toString(output);
    }

	@Override
	public int methodType() {
		return 2;
	}

	@Override
	public boolean url(StringBuilder output) {
		output.append("pickup/append_message");
		return false;
	}
}
