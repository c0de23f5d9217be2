/*
 * Sends a duration update for one ticket and applies the server's reply. The constructor copies
 * the ticket id and raw duration, which url uses to build the path. TicketUpdateResponse collects
 * the result, times and error fields from the JSON. On ok, process copies any non-zero start and
 * end times onto the ticket and notifies the ticket and the service. On an incorrect_state error
 * it expires the ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class TicketUpdateJob
    extends BaseApiEndpoint

{
    public TicketUpdateJob(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        // Initialize
        _briroto = briroto;
        _ticket = ticket;
        // Id and duration are read once, so later changes to the ticket do not alter this request.
        _ticketId = ticket.getId();
        _duration = ticket.getDurationRaw();
        response = _response = new TicketUpdateResponse();
    }

    @Override
    public void cancel()
    {
        response = _response = new TicketUpdateResponse();
    }

    @Override
    public boolean process()
    {
        // Check for success response
        if (_response.result.equals("ok")) {
            long startTime = _response.startTime;
            // Zero means the reply gave no usable time, so the ticket keeps its current value.
            if (0L != startTime)
            {
                _ticket.setStartTime(startTime);
            }
            long endTime = _response.endTime;
            if (0L != endTime)
            {
                _ticket.setExpireTime(endTime, true);
            }
            // The ticket gets category 4 flag 16, and the service gets category 1 flag 131072
            // (0x20000).
            _ticket.eventsOccurred(_briroto, 4, 16, _ticket);
            _briroto.eventsOccurred(_briroto, 1, 131072, _ticket);
            return true;
        }

        // Move the expire time into the past
        if (_response.error.equals("incorrect_state")) {
            // Sets the expiry one unit before the service's current time, for example 5000 gives
            // 4999, so the ticket reads as already expired.
            _ticket.setExpireTime(_briroto.getTime() - 1, true);
        }

        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("tickets/");
        String ticketId = _ticketId;
        // A ticket without an id gives a path such as tickets/0/update?duration=3600.
        if (null == ticketId) {
            sb.append("0");
        } else {
            sb.append(_ticketId);
        }
        sb.append("/update?duration=");
        sb.append(_duration);
        return true;
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private String _ticketId;
    private long _duration;
    private TicketUpdateResponse _response;

    private static class TicketUpdateResponse extends JsonHandler
    {
        @Override
        public boolean primitive(int depth, GJsonPrimitive val)
        {
            // Each primitive is matched on the current key; keys not listed are ignored.
            if (key.equals("result"))
            {
                result = val.ownString(true);
            }
            else if (key.equals("start_time"))
            {
                startTime = val.getLong();
            }
            else if (key.equals("end_time"))
            {
                endTime = val.getLong();
            }
            else if (key.equals("time"))
            {
                time = val.getLong();
            }
            else if (key.equals("error"))
            {
                error = val.ownString(true);
            }
            else if (key.equals("error_detail"))
            {
                errorDetail = val.ownString(true);
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Check for final node
            if (1 == depth)
            {
                stack.popHandler();
            }
            return true;
        }

        /**
         * Zero defaults are what process tests to tell that a time was not supplied.
         */
        public long startTime = 0L;
        public long endTime = 0L;
    }
}
