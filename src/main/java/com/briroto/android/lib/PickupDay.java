/*
 * Holds a pickup window as start and end time strings. They come either from a primitive's "start"
 * and "end" fields as given, or from text like "9am-5:30pm", whose two halves each go through
 * parseTime. If the text has fewer than two parts, or a half cannot be parsed, the matching field
 * stays null.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupDay;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class PickupDay implements GPickupDay
{
    public PickupDay(GPrimitive primitive)
    {
        this.start = primitive.getString(Helpers.staticString("start"));
        this.end = primitive.getString(Helpers.staticString("end"));
    }

    // Converts a 12-hour time such as "9:30pm" into "H:MM:00" 24-hour form, or null if it cannot be parsed.
    private String parseTime(String timeStr)
    {
        timeStr = timeStr.replace(" ", "");
        timeStr = timeStr.toLowerCase();

        int posAm = timeStr.indexOf('a');
        int posPm = timeStr.indexOf('p');
        if (posAm < 0 && posPm < 0)
        {
            return null;
        }

        // The text is cut just before the am/pm letter, so "9:30pm" becomes "9:30".
        int endPos = (posAm > 0) ? posAm : posPm;
        timeStr = Helpers.substrlen(timeStr, 0, endPos);

        long hour = 0;
        String min = Helpers.staticString("00");
        int pos;
        pos = timeStr.indexOf(':');
        if (pos > 0)
        {
            String hourStr = Helpers.substrlen(timeStr, 0, pos);
            min = Helpers.substr(timeStr, pos + 1);
            hour = Helpers.toLong(hourStr);
            timeStr = hourStr;
        }
        else
        {
            hour = Helpers.toLong(timeStr);
        }

        StringBuilder sb = CoreFactory.createStringBuilder(8);
        // 12am maps to hour 00, so "12:15am" gives "00:15:00".
        if (posAm > 0 && hour == 12)
        {
            sb.append("00:");
            sb.append(min);
            sb.append(":00");
        }
        else if ((posAm > 0 && hour >= 1) || (posPm > 0 && hour == 12))
        {
            // Morning hours from 1 up, and 12pm, keep the hour text as written. For example
            // "9:30am" gives "9:30:00" and "12pm" gives "12:00:00".
            sb.append(timeStr);
            sb.append(':');
            sb.append(min);
            sb.append(":00");
        }
        else if (posPm > 0 && hour >= 1)
        {
            // Other afternoon hours add 12, so "9:30pm" has hour 9 and gives "21:30:00".
            sb.append(Helpers.toString(hour + 12));
            sb.append(':');
            sb.append(min);
            sb.append(":00");
        }
        else
        {
            // Reached when the hour is below 1, as in "0am" or "0pm".
            return null;
        }
        return sb.toString();
    }

    public PickupDay(String input)
    {
        GVector<String> tokens = Helpers.split(input, "-");
        if (tokens != null && tokens.size() >= 2)
        {
            this.start = parseTime(tokens.at(0));
            this.end = parseTime(tokens.at(1));
        }
    }

    @Override
    public String getStart()
    {
        return this.start;
    }

    @Override
    public String getEnd()
    {
        return this.end;
    }

    private String start;
    private String end;
}
