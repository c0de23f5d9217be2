package com.briroto.android.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GTimerViewTest
{
    private static final int MINUTE = 60 * 1000;

    private GTimerView inflateTimer()
    {
        Context context = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(context).inflate(R.layout.briroto_time_picker_fragment, null);
        GTimerView timer = (GTimerView) root.findViewById(R.id.briroto_timer);
        assertNotNull(timer);
        timer.setTimeProvider(new GTimerView.TimeProvider()
        {
            public long getTime()
            {
                return 1000000L;
            }
        });
        return timer;
    }

    @Test
    public void inflatedTimerShowsTheDurationItWasSetTo()
    {
        GTimerView timer = inflateTimer();
        timer.setDurationMode(30 * MINUTE);

        assertEquals(30 * MINUTE, timer.getDuration());
        assertEquals(1000000L + 30 * MINUTE, timer.getExpireTime());

        timer.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        timer.layout(0, 0, 300, 300);
        timer.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void durationIsClampedToFourHoursAndModifyModeCountsDown()
    {
        GTimerView timer = inflateTimer();
        timer.setDurationMode(300 * MINUTE);
        assertEquals(240 * MINUTE, timer.getDuration());

        timer.setModifyMode(1000000L + 20 * MINUTE);
        assertEquals(1000000L + 20 * MINUTE, timer.getExpireTime());
        assertEquals(20 * MINUTE, timer.getDuration());
    }
}
