package com.briroto.android.lib;

import static com.briroto.android.glympseexpress.TestApp.fromServer;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static com.briroto.android.glympseexpress.TestApp.startSynced;
import static com.briroto.android.glympseexpress.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.glympseexpress.App;
import com.briroto.android.glympseexpress.RecipientClipboard;
import com.briroto.android.glympseexpress.TestApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LocationSharingTest
{
    private GBrirotoPrivate briroto;
    private ShadowLocationManager platform;

    /**
     * The app starts, the user consents and shares with the clipboard: the SDK asks Android's
     * LocationManager (Play services are absent) for gps fixes.
     */
    private void startSharing()
    {
        startSynced();
        briroto = (GBrirotoPrivate) App.instance().getBrirotoManager().getBriroto();
        // A one-hour ticket to the clipboard recipient, created without going through the UI.
        App.instance().getBrirotoManager().createTicket(60 * 60 * 1000, new RecipientClipboard());
        waitFor(() -> !App.instance().getBrirotoManager().isCreatingTicket());
        platform = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Without a gps listener, simulateLocation reaches nothing and every later assertion
        // fails.
        assertFalse(platform.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private GLocation deliver(double lat, double lng, float accuracy, long time)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        // The fix reaches registered listeners, and idle() runs the handling they posted.
        platform.simulateLocation(fix);
        idle();
        // The SDK's current location, or null while no fix has been accepted.
        return briroto.getLocationManager().getLocation();
    }

    @Test
    public void fixesOfAnActiveShareReachTheSelfTrackAndThePost()
    {
        startSharing();
        GTrack self = briroto.getUserManagerPrivate().getSelfTrack();
        // Baselines are taken here because start-up may already have added entries.
        int tracked = self.length();
        int pending = briroto.getServerPost().getPendingLocationsCount();

        GLocation location = deliver(47.6, -122.3, 10, System.currentTimeMillis());
        assertEquals(47.6, location.getLatitude(), 1e-9);
        assertEquals(-122.3, location.getLongitude(), 1e-9);
        assertEquals(tracked + 1, self.length());
        assertEquals(pending + 1, briroto.getServerPost().getPendingLocationsCount());
        // Exactly one, since the ticket is new.
        assertEquals(1, briroto.getHistoryManager().getTickets().at(0).getTrack().length());

        // The next post uploads it: the stand-in server hands it to the invite's viewers.
        String code = briroto.getHistoryManager().getTickets().at(0).getInvites().at(0).getCode();
        // The upload rides a later post, so this waits through looper turns, asking the server
        // each time.
        waitFor(() -> 0 < fromServer("invites/" + code + "/properties").optJSONArray("location").length());
        JSONArray point = fromServer("invites/" + code + "/properties").optJSONArray("location").optJSONArray(0);
        // The server holds coordinates as integers in millionths of a degree: 47.6 becomes
        // 47600000.
        assertEquals(47600000, point.optLong(1));
        assertEquals(-122300000, point.optLong(2));
    }

    /**
     * Fixes minutes apart pass the provider's own choice of the better fix; the SDK then drops one
     * whose accuracy is past its 200 m threshold while it lies within reach of the last one.
     */
    @Test
    public void aFixLessAccurateThanTheThresholdNearTheLastOneIsDropped()
    {
        startSharing();
        long time = System.currentTimeMillis();
        deliver(47.6, -122.3, 10, time);
        int pending = briroto.getServerPost().getPendingLocationsCount();

        // Three minutes later, at the same spot: accuracy 300 m is past the 200 m threshold, so
        // the 10 m fix stays current.
        GLocation location = deliver(47.6, -122.3, 300, time + 3 * 60 * 1000);
        assertEquals(10, location.getHAccuracy(), 0);
        assertEquals(pending, briroto.getServerPost().getPendingLocationsCount());

        // Accuracy 150 m is inside the threshold, so this fix is kept and queued.
        location = deliver(47.6, -122.3, 150, time + 6 * 60 * 1000);
        assertEquals(150, location.getHAccuracy(), 0);
        assertEquals(pending + 1, briroto.getServerPost().getPendingLocationsCount());
    }

    /** A first fix an hour old is dropped; a fresh one after it is kept. */
    @Test
    public void anOldFirstFixIsDroppedAndAFreshOneKept()
    {
        startSharing();
        long time = System.currentTimeMillis();
        int pending = briroto.getServerPost().getPendingLocationsCount();

        // With no earlier fix, the hour-old one leaves the location null.
        assertNull(deliver(47.6, -122.3, 10, time - 60 * 60 * 1000));
        assertEquals(pending, briroto.getServerPost().getPendingLocationsCount());

        // A different latitude shows that this fix, not an earlier one, was kept.
        assertEquals(47.7, deliver(47.7, -122.3, 10, time).getLatitude(), 1e-9);
        assertEquals(pending + 1, briroto.getServerPost().getPendingLocationsCount());
    }
}
