/*
 * Holds a predefined message's id, creation time and text. decode reads them from a GPrimitive
 * under the keys _id, created_time and message, and encode writes the same three keys, so decoding
 * the output of encode restores the same values.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PredefinedMessageImpl implements GPredefinedMessage
{
    //-----------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------

    public PredefinedMessageImpl()
    {
    }


    //-------------------------------------------------------------------
    // GPredefinedMessage Methods
    //------------------------------------------------------------------- 

    public void decode(GPrimitive pmsg)
    {
        // Before decode runs, the id and time are 0 and the message is null.
        _msgId = pmsg.getLong(Helpers.staticString("_id"));
        _msgCreatedTime = pmsg.getLong(Helpers.staticString("created_time"));
        _msg = pmsg.getString(Helpers.staticString("message"));
    }

    /**
     * The detail argument is not consulted. All three fields are written every time.
     */
    public void encode(GPrimitive pmsg, int detail)
    {
        pmsg.put(Helpers.staticString("_id"), _msgId);
        pmsg.put(Helpers.staticString("created_time"), _msgCreatedTime);
        pmsg.put(Helpers.staticString("message"), _msg);
    }

    public long getId()
    {
        return _msgId;
    }

    public String getMessage()
    {
        return _msg;
    }

    public long getCreatedTime()
    {
        return _msgCreatedTime;
    }


    //-----------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------

    private long _msgId;
    private long _msgCreatedTime;
    private String _msg;
}
