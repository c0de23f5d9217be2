/*
 * Fills a linked account from JSON parser callbacks at one depth. startPair records the current
 * key, primitive copies the matching value into the account, and endObject at the target depth
 * pops this handler off the shared stack so the handler beneath resumes. Every callback returns
 * true, so parsing always continues.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

/* package */ class LinkedAccountHandler extends JsonHandlerBasic
{
    /* Private Fields */
    private String currentKey;
    private GJsonHandlerStack handlerStack;
    private int targetDepth;
    private GLinkedAccountPrivate linkedAccount;

    public LinkedAccountHandler(GJsonHandlerStack handlerStack, int depth, GLinkedAccountPrivate linkedAccount)
    {
        this.handlerStack = handlerStack;
        targetDepth = depth;
        this.linkedAccount = linkedAccount;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        // Values from nested objects at other depths are ignored, and currentKey relies on
        // startPair having run for this pair before its primitive arrives.
        if (targetDepth == depth && null != this.linkedAccount)
        {
            if (currentKey.equals("type"))
            {
                linkedAccount.setType(value.ownString(true));
            }
            else if (currentKey.equals("id"))
            {
                linkedAccount.setId(value.ownString(true));
            }
            else if (currentKey.equals("username"))
            {
                linkedAccount.setUserName(value.ownString(true));
            }
            else if (currentKey.equals("displayname"))
            {
                linkedAccount.setDisplayName(value.ownString(false));
            }
            else if (currentKey.equals("status"))
            {
                // Only "ok" (1) and "refresh_required" (2) change the status; any other string
                // leaves it as it was.
                String status = value.getString(true);
                if( status.equals("ok") )
                {
                    linkedAccount.setStatus(1);
                }
                else if( status.equals("refresh_required") )
                {
                    linkedAccount.setStatus(2);
                }
            }
            else if (currentKey.equals("auth_enabled"))
            {
                // True maps to 1 and false to 2, matching the status numbering above.
                boolean allowed = value.getBool();
                if( allowed )
                {
                    linkedAccount.setLogin(1);
                }
                else
                {
                    linkedAccount.setLogin(2);
                }
            }
        }

        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        // Going deeper
        return true;
    }

    @Override
    public boolean startPair(int depth, String key)
    {
        currentKey = key;
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // Inner objects closing at other depths leave this handler on the stack.
        if (targetDepth == depth)
        {
            this.handlerStack.popHandler();
        }

        return true;
    }
}
