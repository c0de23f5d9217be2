package com.briroto.android.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GTimerViewTest
{
    /**
     * Milliseconds, the unit of getDuration and getExpireTime.
     */
    private static final int MINUTE = 60 * 1000;

    private GTimerView inflateTimer()
    {
        Context context = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(context).inflate(R.layout.briroto_time_picker_fragment, null);
        GTimerView timer = (GTimerView) root.findViewById(R.id.briroto_timer);
        assertNotNull(timer);
        // A fixed clock makes expire times exact: expire = 1,000,000 + duration, e.g. 1,000,000 +
        // 1,800,000 = 2,800,000 for 30 minutes.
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

        // Measure, layout and draw at 300×300 check only that an inflated timer draws without
        // throwing.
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
        // 300 minutes is clamped to 240, four hours.
        assertEquals(240 * MINUTE, timer.getDuration());

        // Modify mode takes an expire time; the duration is what remains after the fixed clock: 20
        // minutes.
        timer.setModifyMode(1000000L + 20 * MINUTE);
        assertEquals(1000000L + 20 * MINUTE, timer.getExpireTime());
        assertEquals(20 * MINUTE, timer.getDuration());
    }

    /** The picker's dial, shown in its dialog, turns to 30 minutes at the bottom and 60 at the left. */
    @Test
    public void pickerDialTurnsWhereItIsTouched()
    {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GTimePickerFragment picker = new GTimePickerFragment();
        picker.setDurationMode(10 * MINUTE);
        picker.show(activity.getSupportFragmentManager(), "picker");
        // Runs the pending fragment transaction, so the dialog and its views exist.
        shadowOf(Looper.getMainLooper()).idle();
        GTimerView timer = (GTimerView) picker.getDialog().findViewById(R.id.briroto_timer);

        // Angles run clockwise because y grows downward, so π/2 is the bottom of the dial and π
        // the left.
        touch(timer, Math.PI / 2);
        assertEquals(30 * MINUTE, picker.getDuration());
        touch(timer, Math.PI);
        assertEquals(60 * MINUTE, picker.getDuration());
    }

    /** A tap on the dial's track at the angle (clockwise from the right). */
    private static void touch(GTimerView timer, double angle)
    {
        // The tap lands at 0.4 of the shorter side from the center, e.g. 120 px on a 300 px view,
        // taken to lie on the track.
        float radius = 0.4f * Math.min(timer.getWidth(), timer.getHeight());
        float x = timer.getWidth() / 2f + radius * (float) Math.cos(angle);
        float y = timer.getHeight() / 2f + radius * (float) Math.sin(angle);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a tap.
        timer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        timer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the updates posted by the tap run before the duration is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
