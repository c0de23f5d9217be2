package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.grantPermissions;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static com.briroto.android.glympseexpress.TestApp.startSynced;
import static com.briroto.android.glympseexpress.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.briroto.android.api.GUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SettingsTest
{
    @Test
    public void theNicknameTypedInSettingsBecomesTheSelfUsersName()
    {
        ActivityMain activity = startSynced();
        Dialog settings = openFromMenu(activity, R.id.action_settings, DialogSettings.class);
        ((EditText) settings.findViewById(R.id.text_name)).setText("  Ada  ");
        // Closed by cancel, not a button: the name must still be taken.
        settings.cancel();
        idle();

        assertEquals("Ada", App.instance().getBrirotoManager().getBriroto().getUserManager().getSelf().getNickname());
    }

    @Test
    public void aGalleryPictureIsUploadedAsTheSelfUsersAvatarOnceSignedIn() throws Exception
    {
        ActivityMain activity = startSynced();
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // An 8×8 PNG is enough to upload. PNG is lossless, so the quality value 100 is
            // ignored.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the gallery's answer directly, as if the picker had returned this file.
        activity.onActivityResult(ActivityMain.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The picture is hashed on the SDK's worker threads and uploaded: the stand-in server's
        // answer gives the self user its avatar's URL.
        GUser self = App.instance().getBrirotoManager().getBriroto().getUserManager().getSelf();
        // The URL stays null until the upload is answered, so the null check must come before
        // startsWith.
        waitFor(() -> (null != self.getAvatar().getUrl()) && self.getAvatar().getUrl().startsWith("https://127.0.0.1:8080/avatars/"));
    }

    @Test
    public void aboutShowsTheUserSinceLineOnceTheAccountIsCreated()
    {
        // No consent has been given yet, so there is no account and the user-since line must be
        // hidden.
        grantPermissions();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Dialog about = openFromMenu(activity, R.id.action_about, DialogAbout.class);
        assertEquals(View.GONE, about.findViewById(R.id.text_user_since).getVisibility());
        about.dismiss();
        idle();

        acceptConsent();
        // The line appears only once the account exists, so the wait for the sync comes before the
        // dialog is reopened.
        waitFor(() -> App.instance().getBrirotoManager().isSyncedWithServer());
        about = openFromMenu(activity, R.id.action_about, DialogAbout.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.text_user_since).getVisibility());
    }

    private static Dialog openFromMenu(ActivityMain activity, int item, Class<?> dialog)
    {
        shadowOf(activity).clickMenuItem(item);
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialog.toString())).getDialog();
    }
}
