/*
 * Confirms a pairing code with the server and reports the outcome to the pairing manager. The
 * constructor installs a PairingConfirmResponse as the JSON handler, and parsing the reply fills
 * its result, time, error and error_detail fields. process() then calls pairingSucceeded or
 * pairingFailed. cancel() swaps in a fresh handler, which discards anything parsed so far.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class ClaimCodeRequest extends BaseRequest {
	public ClaimCodeRequest(GPairingManagerPrivate pairingManager, String pairingCode) {
		// Intialize.
		manager = pairingManager;
		this.pairingCode = pairingCode;
		// Both the inherited response and the typed confirmResponse point at the same handler, so
		// fields parsed through response are read back in process().
		response = confirmResponse = new PairingConfirmResponse();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// GNetworkJob Interface Implementation
	// 
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override public int methodType() {
		return 2;
	}
	
	@Override public boolean url(StringBuilder url) {
		// Form the URL.
		url.append("account/pairing/");
		// The code is URL-encoded so it stays a single path segment between "pairing/" and
		// "/confirm".
		url.append(Helpers.urlEncode(pairingCode));
		url.append("/confirm");
		return false;
	}
	
	@Override public void cancel() {
		response = confirmResponse = new PairingConfirmResponse();
	}
	
	@Override public boolean process() {
		boolean result = false;
		// Only an exact "ok" counts as success. Any other value goes to the failure path with the
		// parsed error and error_detail.
		if (confirmResponse.result.equals("ok")) {
			manager.pairingSucceeded(pairingCode);
			result = true;
		} else {
        	// The failure result also carries the pairing code that was tried, so the manager can
        	// tell which attempt failed.
        	manager.pairingFailed(new ConfirmResult(1, confirmResponse.error, confirmResponse.errorDetail, pairingCode));
		}
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Member Variables
	// 
	//////////////////////////////////////////////////////////////////////////////////////////////
	private GPairingManagerPrivate manager;
	private PairingConfirmResponse confirmResponse;
	private String pairingCode;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Nested Private Classes
	// 
	//////////////////////////////////////////////////////////////////////////////////////////////
	private static class PairingConfirmResponse extends JsonHandler {
		/**
		 * Copies the top-level result, time, error and error_detail values into the inherited
		 * fields, ignores any other key, and always returns true.
		 */
		@Override public boolean primitive(int elementType, GJsonPrimitive primitive) {
			if (key.equals("result")) {
				result = primitive.ownString(true);
			}
			else if (key.equals("time")) {
				time = primitive.getLong();
			}
			else if (key.equals("error")) {
				error = primitive.ownString(true);
			}
			else if (key.equals("error_detail")) {
				errorDetail = primitive.ownString(true);
			}
	        return true;
	    }
		
		@Override public boolean endObject(int scope) {
			// If finish handling the top-level object,
			// pop the handler off the stack.
			if (1 == scope) {
				// Only closing the outermost object (scope 1) removes this handler from the stack.
				// Nested objects leave it in place.
				stack.popHandler();
			}
			
	    	return true;
	    }
		
		// Member Variables
	    public String status;
	    public String message;
	    public long sequence = 0;
	}
}
