package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackOffTest
{
    private static void assertAround(int interval, int delay)
    {
        // Jitter is +-50% of the interval
        assertTrue(delay + " for " + interval, delay >= interval / 2 && delay <= interval * 3 / 2 + 1);
    }

    @Test
    public void retriesOfAnHttpJobBackOffByHalfAgainUpToAMinute()
    {
        HttpJob job = new HttpJob();
        job._backOffPolicy.setInitialIntervalMillis(1000);
        int interval = 1000;
        for (int retry = 1; retry <= 14; ++retry)
        {
            assertAround(interval, job.getRetryInterval(retry));
            // Expected intervals: 1000, 1500, 2250, ..., 38436, 57654, then the 60000 cap from
            // retry 12 on.
            interval = (interval >= 40000) ? 60000 : (int)(interval * 1.5);
        }
        assertAround(60000, job.getRetryInterval(15));

        // Success resets; a 5xx answer jumps straight to the cap
        job.reset();
        assertAround(1000, job.getRetryInterval(1));
        job._responseCode = 503;
        assertAround(60000, job.getRetryInterval(2));
        // The connect timeout the policy gives the OS connection.
        assertEquals(28000, job._backOffPolicy.getOsConnectTimeout());
    }
}
