package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.handles;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest
{
    @Test
    public void sendReportSharesTheDeviceAppAndGalleryLines()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before start-up so that the report can name the gallery app. The expected
        // "Class:" value depends on handles() naming the activity "<package>.Activity".
        handles(Util.getGalleryIntent(), "com.example.photos", "Photos");
        ActivityMain activity = startInDebugMode();

        shadowOf(activity).clickMenuItem(R.id.action_send_report);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String report = share.getStringExtra(Intent.EXTRA_TEXT);
        // The labels are padded with spaces to a fixed column, and the leading "\n" ties each
        // field to the start of a line. Any change to the padding breaks these exact matches.
        assertTrue(report, report.contains("\nOS:                android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"));
        assertTrue(report, report.contains("\nApp Id:            " + app.getPackageName()));
        assertTrue(report, report.contains("\nApp Name:          " + app.getString(R.string.app_name)));
        // The trailing "\n" checks that the gallery line is complete and not followed by other
        // text on the same line.
        assertTrue(report, report.contains("Gallery App:Photos, Package:com.example.photos, Class:com.example.photos.Activity\n"));
    }

    @Test
    public void topAppsRanksShareAppsAndLaunchesOneWithTheCheckedFields()
    {
        // All share apps are registered before the activity starts, so the top-apps query can find
        // them.
        handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.dropbox.android", "Dropbox");
        handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "org.example.notes", "Notes");
        handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.whatsapp", "WhatsApp");
        // This app is registered only for a mailto SENDTO, not for SEND. Its launched intent must
        // keep that action and data.
        handles(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)), "com.google.android.gm", "Gmail");
        ActivityMain activity = startInDebugMode();

        // White-listed apps first in list order, unlisted ones next, grey-listed ones last.
        shadowOf(activity).clickMenuItem(R.id.action_top_apps);
        idle();
        ListView list = ((AlertDialog) dialog(activity, DialogTopApps.class)).getListView();
        List<String> names = new ArrayList<String>();
        for (int ii = 0; ii < list.getCount(); ii++)
        {
            names.add(((DialogTopApps.TopApp) list.getItemAtPosition(ii))._name);
        }
        // The order pins the ranking: the first two are white-listed, the third is unlisted and
        // the last is grey-listed.
        assertEquals(Arrays.asList("WhatsApp", "Gmail", "Notes", "Dropbox"), names);

        // Gmail's row opens DialogTestApp filled from its query; the user drops the class, adds a
        // message and a flag and launches.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Lets the click's fragment transaction commit before dialog() looks the dialog up.
        idle();
        AlertDialog test = (AlertDialog) dialog(activity, DialogTestApp.class);
        ((CheckBox) test.findViewById(R.id.check_class)).setChecked(false);
        ((CheckBox) test.findViewById(R.id.check_message)).setChecked(true);
        ((EditText) test.findViewById(R.id.edit_message)).setText("hello");
        ((CheckBox) test.findViewById(R.id.check_flag_activity_new_task)).setChecked(true);
        test.findViewById(R.id.button_launch).performClick();

        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, launched.getAction());
        assertEquals("mailto:", launched.getDataString());
        assertEquals("com.google.android.gm", launched.getPackage());
        // The class box is unchecked, so the intent names a package but no component.
        assertNull(launched.getComponent());
        assertEquals("hello", launched.getStringExtra(Intent.EXTRA_TEXT));
        // The whole flag word is compared, so no other flag box may be checked by default.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags());
    }

    @Test
    public void topContactsListsUsedPhonesThenEmailsThatLookLikeTheirKind()
    {
        // Binding Contacts to ContactsContract.AUTHORITY sends every contacts query the app makes
        // to the provider below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ActivityMain activity = startInDebugMode();

        shadowOf(activity).clickMenuItem(R.id.action_top_contacts);
        idle();
        ListView list = ((AlertDialog) dialog(activity, DialogTopContacts.class)).getListView();
        List<String> rows = new ArrayList<String>();
        for (int ii = 0; ii < list.getCount(); ii++)
        {
            ContactsHelper.TopContact contact = (ContactsHelper.TopContact) list.getItemAtPosition(ii);
            rows.add(contact._recipientContact.getName() + " " + contact._recipientContact.getType() + " " + contact._timesContacted);
        }
        // Each row is name, type and times_contacted. The phone row whose data1 is not a number is
        // dropped, and so is the email row whose data1 is not an address. The phone row comes
        // first.
        assertEquals(Arrays.asList("Ann 3 4", "Bob 2 1"), rows);
    }

    /** Favourite phone rows (one not a number) and email rows (one not an address). */
    public static class Contacts extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Projection, selection and sortOrder are ignored, so every row the test expects to be
            // dropped must be dropped by the app itself.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "contact_id", "data1", "data2", "display_name", "starred", "times_contacted" });
            // Any other URI gets an empty cursor.
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_URI.equals(uri))
            {
                cursor.addRow(new Object[] { 7, 3, "+1 555 0100", 2, "Ann", 1, 4 });
                cursor.addRow(new Object[] { 8, 4, "the front desk", 2, "Cat", 0, 2 });
            }
            else if (ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(uri))
            {
                cursor.addRow(new Object[] { 9, 5, "bob@example.com", 1, "Bob", 0, 1 });
                cursor.addRow(new Object[] { 10, 6, "+1 555 0199", 1, "Dan", 0, 1 });
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts ActivityMain with the DebugMode preference on and accepts the consent. */
    private static ActivityMain startInDebugMode()
    {
        // setup() has already built the options menu, so DebugMode, set after it, only shows once
        // the menu is invalidated.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        App.instance().getPrefsManager().put("DebugMode", true, true);
        acceptConsent();
        activity.invalidateOptionsMenu();
        idle();
        // Fails here if the debug menu stays hidden, instead of later with a confusing
        // clickMenuItem error.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_debug).isVisible());
        // Drop what start-up asked to start (Dexter's permission activity).
        while (shadowOf(activity).getNextStartedActivity() != null)
        {
        }
        // The started-activity queue is drained here, so the next intent a test reads is one its
        // own actions started.
        return activity;
    }

    private static android.app.Dialog dialog(ActivityMain activity, Class<?> type)
    {
        // Dialog fragments are found by the tag type.toString(), which is "class " followed by the
        // full class name. The app must add each dialog under that exact tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.toString())).getDialog();
    }

}
