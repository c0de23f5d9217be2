package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.Helpers;

/**
 * Applies a nickname and avatar to the local user once history is synced, without overwriting
 * values the profile already has.
 */
class ProfileInitializer implements GEventListener
{
    public ProfileInitializer()
    {
    }

    public boolean initProfileWithoutDrawable(GBriroto briroto, String firstName, String avatarUrl)
    {
        return initProfile(briroto, firstName, avatarUrl, null);
    }

    public boolean initProfile(GBriroto briroto, String firstName, String avatarUrl, GDrawable avatarImage)
    {
        // Returns false and stores nothing if briroto is missing or not started.
        if (briroto == null || !briroto.isStarted())
        {
            return false;
        }

        nickname = firstName;
        this.avatarUrl = avatarUrl;
        avatarDrawable = avatarImage;

        // Apply now if history is synced, otherwise wait for the history event
        GHistoryManager historyManager = briroto.getHistoryManager();
        if (historyManager.isSynced())
        {
            applyProfile(briroto);
        }
        else {
            // Waits for the history-synced event, which applies the profile and then removes this
            // listener.
            briroto.addListener(Helpers.wrapThis(this));
        }
        return true;
    }

    public static boolean shouldInitProfile(GBriroto briroto)
    {
        GConfig config = briroto.getConfig();
        return config.getContents().getBool(Helpers.staticString("g.initProf"));
    }

    /**
     * Use this function to determine if the Briroto profile is missing initial, required data.
     *
     * @param briroto Briroto object
     * @return true if both the nickname and the avatar URL are missing.
     */
    public static boolean isProfileEmpty(GBriroto briroto)
    {
        final GUserManager userManager = briroto.getUserManager();
        final GUser self = userManager.getSelf();
        // Checks the avatar URL for null only, so an empty URL counts as present.
        return Helpers.isEmpty(self.getNickname()) && self.getAvatar().getUrl() == null;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int detailType, Object detailObject)
    {
        if (!briroto.isStarted())
        {
            return;
        }

        if (1 == eventType)
        {
            // Bit 0x20 of event type 1 marks history as ready.
            if ((detailType & 0x20) != 0)
            {
                // History is ready
                applyProfile(briroto);

                // No longer needed...
                briroto.removeListener(Helpers.wrapThis(this));
            }
        }
        else if (7 == eventType)
        {
            GImage image = (GImage)detailObject;
            int imageState = image.getState();
            switch (imageState)
            {
                // Any image state other than 1 or 2 stops listening. State 1 keeps waiting, and
                // state 2 applies the loaded drawable first.
                default:
                {
                    image.removeListener(Helpers.wrapThis(this));
                    break;
                }
                case 1:
                {
                    break;
                }
                case 2:
                {
                    setAvatarIfMissing(briroto, image.getDrawable());
                    image.removeListener(Helpers.wrapThis(this));
                    break;
                }
            }
        }
    }

    private void setAvatarIfMissing(GBriroto briroto, final GDrawable avatar)
    {
        GUserManager userManager = briroto.getUserManager();
        GUser self = userManager.getSelf();
        GImage selfAvatar = self.getAvatar();
        // Checked again at load time, because an avatar may have been set while the image was
        // loading.
        if (selfAvatar.getUrl() == null)
        {
            self.setAvatar(avatar);
        }
    }

    /**
    * Assign the Nickname and Avatar
    */
    private void applyProfile(GBriroto briroto)
    {
        GUserManager userManager = briroto.getUserManager();
        GUser self = userManager.getSelf();

        // A nickname already on the profile always wins over the supplied one.
        if (!Helpers.isEmpty(nickname) && Helpers.isEmpty(self.getNickname()))
        {
            self.setNickname(nickname);
        }

        GImage avatar = self.getAvatar();
        if (avatar.getUrl() == null)
        {
            // Assign local avatar drawable
            if (avatarDrawable != null)
            {
                self.setAvatar(avatarDrawable);
            }
            else if (!Helpers.isEmpty(avatarUrl))
            {
                // Check if we were passed a URL or a local file path
                if (avatarUrl.indexOf("http", 0) == 0)
                {
                    // Remote URL, create an image to start loading it
                    GImagePrivate image = (GImagePrivate) BrirotoFactory.createImage(null);
                    // The image is loaded through the partner image cache and reports back through
                    // eventsOccurred when its state changes.
                    image.setSupportedCache(0);
                    GBrirotoPartner partner = (GBrirotoPartner) briroto;
                    GImageCache imageCache = partner.getImageCache();
                    image.attachCache(imageCache);
                    image.setUrl(avatarUrl);
                    image.addListener(Helpers.wrapThis(this));
                    image.load();
                }
                else
                {
                    // Local file path, attempt to load it as a drawable
                    avatarDrawable = CoreFactory.createDrawable(avatarUrl, 0);
                    self.setAvatar(avatarDrawable);
                }
            }
        }
    }

// Public Data Members ---------------------------------------------------------------------------

    public String nickname;
    public String avatarUrl;
    public GDrawable avatarDrawable;
}
