package com.briroto.android.logflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An app's Application that extends LogApplication, created as the app's would be: each
 * lifecycle call is logged on the 'flow' channel under the subclass's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LogApplicationTest.TracedApp.class)
public class LogApplicationTest
{
    /**
     * Has no body, so every expected line comes from LogApplication, logged under this subclass's
     * name.
     */
    public static class TracedApp extends LogApplication
    {
    }

    @Test
    public void creationCallsAreLoggedOnTheFlowChannel()
    {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("flow"))
        {
            lines.add(item.msg);
        }
        // attachBaseContext logs its argument as text, so the expected line is built from this
        // context's toString().
        String context = RuntimeEnvironment.getApplication().getBaseContext().toString();
        // The order is the lifecycle order, and the list must hold nothing else logged on the tag.
        assertEquals(Arrays.asList("TracedApp.<init>()", "TracedApp.attachBaseContext(" + context + ")",
            "TracedApp.onCreate()"), lines);
    }
}
