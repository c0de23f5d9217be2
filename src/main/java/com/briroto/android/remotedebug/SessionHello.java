package com.briroto.android.remotedebug;

import android.content.Context;
import android.os.Build;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * The first console message of a session: which app, platform version and device is connected.
 */
class SessionHello
{
    public static GPrimitive create(GBrirotoPrivate briroto)
    {
        StringBuilder text = new StringBuilder(128);
        text.append("Connected: ");
        Context context = briroto.getContextHolder().getContext();
        if (null != context)
        {
            text.append(context.getPackageName());
            text.append(", ");
        }
        text.append("platform ");
        text.append(briroto.getApiVersionFull());
        text.append(", ");
        text.append(Build.MANUFACTURER);
        text.append(' ');
        text.append(Build.MODEL);
        text.append(", Android ");
        text.append(Build.VERSION.RELEASE);
        text.append("\nType help for the commands.");
        return CardSerializer.createMessage(CardSerializer.LEVEL_INFO, text.toString());
    }
}
