package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.handles;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.karumi.dexter.DexterActivity;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest
{
    @Test
    public void addsReordersRemovesAndPersistsRecipients()
    {
        Application app = RuntimeEnvironment.getApplication();
        // WhatsApp is white-listed (a default), Dropbox grey-listed (only in the add dialog).
        handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.whatsapp", "WhatsApp");
        // A grey-listed app is offered only in DialogAdd, so it is absent from the first grid.
        handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.dropbox.android", "Dropbox");
        handles(Util.getPhonePickerIntent(), "com.android.contacts", "Contacts");

        ActivityMain activity = start();
        DynamicGridView grid = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        String plus = app.getString(R.string.add), clipboard = app.getString(R.string.copy_to_clipboard);
        // The plus cell is always at position 0, ahead of the recipients.
        assertEquals(Arrays.asList(plus, clipboard, "WhatsApp"), names(grid));

        // Picking Dropbox in DialogAdd adds its cell at the end.
        pick(activity, "Dropbox");
        assertEquals(Arrays.asList(plus, clipboard, "WhatsApp", "Dropbox"), names(grid));

        // Long press on Dropbox and drag it onto the clipboard cell: the order is saved on the drop.
        drag(grid, 3, center(grid.getChildAt(1)));
        assertEquals(Arrays.asList(plus, "Dropbox", clipboard, "WhatsApp"), names(grid));
        // saved() has no plus cell: it is never stored.
        assertEquals(Arrays.asList("Dropbox", clipboard, "WhatsApp"), saved());

        // Dropping WhatsApp on "remove" removes it.
        View remove = activity.findViewById(R.id.text_remove);
        // Position 3 now holds the white-listed app. Only y is shifted into grid coordinates,
        // which holds while the remove view and the grid share a parent and the grid's left edge
        // is 0.
        drag(grid, 3, new float[] { remove.getLeft() + remove.getWidth() / 2f, remove.getTop() + remove.getHeight() / 2f - grid.getTop() });
        assertEquals(Arrays.asList(plus, "Dropbox", clipboard), names(grid));
        assertEquals(Arrays.asList("Dropbox", clipboard), saved());
    }

    @Test
    public void keepsOnePickedContactAndReadsItBack()
    {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        handles(Util.getPhonePickerIntent(), "com.android.contacts", "Contacts");
        ActivityMain activity = start();

        // The same contact picked twice through DialogAdd's phone picker is kept once, at the end.
        for (int ii = 0; ii < 2; ii++)
        {
            // Picking the phone contact cell opens the picker, which Robolectric records instead
            // of running.
            pick(activity, activity.getString(R.string.phone_contact));
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Answers the picker with ROW, the only URI the provider below has data for.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Contacts.ROW));
            idle();
        }
        List<Recipient> saved = new RecipientsManager().getAddedList();
        // Two entries: the clipboard default plus the contact, added once although it was picked
        // twice.
        assertEquals(2, saved.size());
        assertEquals("Ann", saved.get(1).getName());
        assertEquals(3, saved.get(1).getType());
    }

    @Test
    public void asksAgainForPermissionsDeniedOnAnEarlierStart()
    {
        Application app = RuntimeEnvironment.getApplication();
        // With the rationale flagged, Dexter takes its rationale path. The test checks that the
        // request still goes on.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        acceptConsent();
        // Robolectric records startActivity but does not launch the activity, so Dexter's activity
        // is built from the recorded intent.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, dexterIntent()).setup().get();
        idle();

        // The request goes on past the rationale; once answered, the recipient cells come in.
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // is answered as granted.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        DynamicGridView grid = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        // No share app is registered, so the clipboard cell is the only recipient.
        assertEquals(Arrays.asList(app.getString(R.string.copy_to_clipboard)), names(grid));
    }

    /** Starts ActivityMain under App: accepts the consent and lets Dexter's activity answer. */
    private static ActivityMain start()
    {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        acceptConsent();
        // Granted before Dexter's activity is built, so its check already finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // Building Dexter's activity is what lets it answer ActivityMain's permission request.
        Robolectric.buildActivity(DexterActivity.class, dexterIntent()).setup();
        idle();
        return activity;
    }

    /** The intent by which ActivityMain started Dexter's activity to ask for its permissions. */
    private static Intent dexterIntent()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent dexter;
        do
        {
            // If Dexter's activity was never started, the queue runs out, getNextStartedActivity()
            // returns null and getComponent() throws.
            dexter = shadowOf(app).getNextStartedActivity();
        }
        while (!new ComponentName(app, DexterActivity.class).equals(dexter.getComponent()));
        return dexter;
    }

    /**
     * Opens DialogAdd the way the plus cell does (the grid swallows clicks while the busy dialog is
     * up: no server, no history sync) and clicks the cell with this name.
     */
    private static void pick(ActivityMain activity, String name)
    {
        DynamicGridView grid = (DynamicGridView) activity.findViewById(R.id.dynamicGridRecipients);
        ((Cell) grid.getItemAtPosition(0)).onClick(activity);
        idle();
        DialogFragment dialogAdd = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogAdd.class.toString());
        GridView available = (GridView) dialogAdd.getDialog().findViewById(R.id.grid_available);
        // The name must be offered in DialogAdd; otherwise indexOf gives -1.
        int position = names(available).indexOf(name);
        available.performItemClick(null, position, available.getItemIdAtPosition(position));
        idle();
    }

    /** One phone number row (data/7) in the contacts provider; every other query finds nothing. */
    public static class Contacts extends ContentProvider
    {
        /**
         * The picker's result points at this URI. Only a query for exactly this URI returns a row.
         */
        static final Uri ROW = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // The projection is ignored; the row always has these three columns.
            MatrixCursor cursor = new MatrixCursor(new String[] { "contact_id", "data1", "display_name" });
            if (ROW.equals(uri))
            {
                cursor.addRow(new Object[] { 3, "+1 555 0100", "Ann" });
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The names a new RecipientsManager reads back from settings.json. */
    private static List<String> saved()
    {
        List<String> names = new ArrayList<String>();
        // A new RecipientsManager reads from settings.json, so this checks what was stored, not an
        // in-memory list.
        for (Recipient recipient : new RecipientsManager().getAddedList())
        {
            names.add(recipient.getName());
        }
        return names;
    }

    /** Finger down on the cell at position, long press, move to "to" (grid coordinates), lift. */
    private static void drag(DynamicGridView grid, int position, float[] to)
    {
        // getChildAt takes an index among the visible children, not an adapter position.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        float[] from = center(cell);
        touch(grid, MotionEvent.ACTION_DOWN, from);
        // The long-click listener is called directly between DOWN and MOVE, at the point where a
        // held finger would fire it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, grid.getItemIdAtPosition(position));
        touch(grid, MotionEvent.ACTION_MOVE, to);
        // Lets work posted during the move run before the drop.
        idle();
        touch(grid, MotionEvent.ACTION_UP, to);
        idle();
    }

    private static float[] center(View view)
    {
        return new float[] { view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f };
    }

    private static void touch(View view, int action, float[] at)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        view.dispatchTouchEvent(event);
        // The event is only needed for this one dispatch, so it is returned to the pool right
        // away.
        event.recycle();
    }

    private static List<String> names(GridView grid)
    {
        List<String> names = new ArrayList<String>();
        for (int ii = 0; ii < grid.getCount(); ii++)
        {
            names.add(((Cell) grid.getItemAtPosition(ii)).getText());
        }
        return names;
    }
}
