/*
 * Asks the server to expire one ticket at tickets/<id>/expire and applies the reply to the local
 * ticket. ExpireResponse acts as the response handler while the JSON is parsed and collects the
 * result, error and end time; process() then reads those fields. cancel() swaps in a fresh handler
 * so values from an abandoned reply cannot reach process().
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.lib.json.GJsonPrimitive;

class TicketExpireRequest extends BaseRequest
{
    private static class ExpireResponse extends JsonHandler
    {
        public ExpireResponse()
        {
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // Values are picked by their key name; unrecognised keys are ignored, and parsing goes
            // on because the method returns true in every case.
            if (key.equals("result"))
            {
                result = value.ownString(true);
            }
            else if (key.equals("end_time"))
            {
                endTime = value.getLong();
            }
            else if (key.equals("time"))
            {
                time = value.getLong();
            }
            else if (key.equals("error"))
            {
                error = value.ownString(true);
            }
            else if (key.equals("error_detail"))
            {
                errorDetail = value.ownString(true);
            }

            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Only the end of the top-level object, at depth 1, pops this handler off the parser
            // stack; closing a nested object leaves it in place.
            if (1 == depth)
            {
                stack.popHandler();
            }
            return true;
        }

        public long endTime = 0;
    }

    public TicketExpireRequest(GBrirotoPrivate briroto, GTicket ticket)
    {
        m_briroto = briroto;
        m_ticket = (GTicketPrivate)ticket;
        // response and m_response point to the same handler: the base class parses into response,
        // and m_response keeps the concrete type so that endTime can be read.
        response = m_response = new ExpireResponse();
    }

    @Override
    public void cancel()
    {
        response = m_response = new ExpireResponse();
    }


    @Override
    public boolean process()
    {
        if (m_response.result.equals("ok"))
        {
            long endTime = m_response.endTime;
            // An end time of 0, the field's default, means none was received, so the ticket keeps
            // its current expiry.
            if (0 != endTime)
            {
                m_ticket.setExpireTime(endTime, true);
            }

            return true;
        }
        else
        {
            // An incorrect_state error sets the expiry to one unit before the current time, so the
            // ticket is locally already expired; the request still reports failure by returning
            // false.
            if (m_response.error.equals("incorrect_state"))
            {
                long pastExpireTime = m_briroto.getTime() - 1;
                m_ticket.setExpireTime(pastExpireTime, true);
            }
        }

        return false;
    }

    @Override
    public boolean url(StringBuilder s)
    {
        s.append("tickets/");
        s.append(m_ticket.getId());
        s.append("/expire");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate     m_briroto;
    private GTicketPrivate      m_ticket;
    private ExpireResponse      m_response;
}
