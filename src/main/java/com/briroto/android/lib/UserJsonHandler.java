/*
 * Builds a UserImpl from one user object in a streamed JSON reply, plus a group id found one level
 * above it. It works while on the given handler stack: startPair remembers each key, primitive()
 * stores values according to scope, and endObject pops the handler when the object at its own
 * depth closes.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class UserJsonHandler extends JsonHandlerBasic {
	public UserJsonHandler(GJsonHandlerStack stack, int depth) {
		// Save parser data.
		this.stack = stack;
		this.depth = depth;
		
		// Initialize.
		this.user = new UserImpl();
	}
	
	@Override public boolean endObject(int scope) {
		// If we are finishing the object handled here...
		if (scope == depth) {
			// ...then dispose.
			stack.popHandler();
		}
		return true;
	}
	
    @Override public boolean startPair(int scope, String key) {
    	this.key = key;
        return true;
    }

	@Override public boolean endPair(int scope) {
        return true;
    }
	
	@Override public boolean primitive(int scope, GJsonPrimitive primitive) {
        switch (scope)
        {
            // Scope 3 holds the user's own fields. id sets the id, name goes through
            // setNicknameCore, avatar sets the URL on the existing avatar image object, and other
            // keys are ignored.
            case 3: {
                if (key.equals("id")) {
                	user.setId(primitive.ownString(true));
                } else if (key.equals("name")) {
                	user.setNicknameCore(primitive.ownString(false));
                } else if (key.equals("avatar")) {
                	GImagePrivate image = (GImagePrivate)user.getAvatar();
                	image.setUrl(primitive.ownString(false));
                }
                break;
            }
            case 2: {
                // At scope 2 only a "group" key is read, into groupId.
                if (key.equals("group")) {
    				groupId = primitive.ownString(true);
                }
                break;
            }
        }
        return true;
    }
	
    // member variables
	private GJsonHandlerStack stack;
	private String key;
	private int depth;
	public GUserPrivate user;
	public String groupId;
}
