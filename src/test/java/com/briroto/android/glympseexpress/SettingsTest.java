package com.briroto.android.glympseexpress;

import static com.briroto.android.glympseexpress.TestApp.acceptConsent;
import static com.briroto.android.glympseexpress.TestApp.grantPermissions;
import static com.briroto.android.glympseexpress.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.lib.GAvatarUploader;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.HistoryFromServer;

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
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.onActivityResult(ActivityMain.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The picture is hashed on the SDK's worker threads; with no server the sign-in never
        // completes, so the upload waits for it with the uploader listening to the SDK.
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        GAvatarUploader uploader = ((GBrirotoPrivate) briroto).getAvatarUploader();
        for (int ii = 0; ii < 500 && !listens(briroto, uploader); ii++)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(listens(briroto, uploader));
        assertTrue(uploader.isUploadingAvatar());
    }

    @Test
    public void aboutHidesTheUserSinceLineWhileTheAccountDateIsUnknown()
    {
        Dialog about = openFromMenu(startSynced(), R.id.action_about, DialogAbout.class);
        assertEquals(View.GONE, about.findViewById(R.id.text_user_since).getVisibility());
    }

    private static ActivityMain startSynced()
    {
        grantPermissions();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        acceptConsent();
        // The server's (empty) history: the SDK lets the self user change only once synced.
        HistoryFromServer.empty(App.instance().getBrirotoManager().getBriroto());
        idle();
        return activity;
    }

    private static Dialog openFromMenu(ActivityMain activity, int item, Class<?> dialog)
    {
        shadowOf(activity).clickMenuItem(item);
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialog.toString())).getDialog();
    }

    private static boolean listens(GBriroto briroto, GEventListener listener)
    {
        for (GEventListener each : briroto.getListeners())
        {
            if (each == listener)
            {
                return true;
            }
        }
        return false;
    }
}
