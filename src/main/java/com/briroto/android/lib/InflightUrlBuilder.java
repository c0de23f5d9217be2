/*
 * Builds the inflight entry URL for app id 1 from the entry point, then flight parameters, the
 * partner token and the gogo value in that order. Every other app id gets null.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class InflightUrlBuilder
{
    public static String buildUrl(int appId, String gogo, GPrimitive flightInfo, String partner)
    {
        if (1 == appId)
        {
            // Records whether a query string has already begun, so each later parameter picks '?'
            // or '&' correctly.
            boolean hasCond = false;

            // Entry point, followed by optional flight info, partner token and gogo parameters.
            StringBuilder builder = new StringBuilder(256);
            builder.append(HandoffConstants.BRIROTO_INFLIGHT_ENTRY_POINT());

            // The flight parameters start with "/?", so anything appended after them uses '&'. The
            // airline parameter is added only when the airline code is non-empty.
            if (null != flightInfo)
            {
                builder.append("/?dest=");
                builder.append(flightInfo.getString(Helpers.staticString("destination_airport_code")));
                builder.append("&flight=");
                builder.append(flightInfo.getString(Helpers.staticString("airline_flight_no")));
                builder.append("&tail=");
                builder.append(flightInfo.getString(Helpers.staticString("tail_number")));

                String airlineCode = flightInfo.getString(Helpers.staticString("airline_code"));
                if (false == Helpers.isEmpty(airlineCode))
                {
                    builder.append("&airline=");
                    builder.append(airlineCode);
                }

                hasCond = true;
            }

            // With no flight info and a partner "ab", the result is the entry point followed by
            // "?token=ab"; with flight info it is "&token=ab".
            if (false == Helpers.isEmpty(partner))
            {
                if (hasCond)
                {
                    builder.append('&');
                }
                else
                {
                    builder.append('?');
                }
                hasCond= true;
                builder.append("token=");
                builder.append(Helpers.urlEncode(partner));
            }

            // The gogo value is URL-encoded and comes last.
            if (false == Helpers.isEmpty(gogo))
            {
                if (hasCond)
                {
                    builder.append('&');
                }
                else
                {
                    builder.append('?');
                }
                hasCond = true;
                builder.append("gogo=");
                builder.append(Helpers.urlEncode(gogo));
            }

            return builder.toString();
        }

        // unknown
        return null;
    }
}
