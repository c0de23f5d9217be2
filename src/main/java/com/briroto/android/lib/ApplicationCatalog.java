/*
 * Builds the list of application entries offered on the current OS. buildApplications reads the
 * platform's OS name and fills a new vector with entries whose subtype, name, icon, install fields
 * and launch fields all come from string literals. Any other OS name yields an empty vector. Each
 * icon is an image object attached to the image cache held by the GBrirotoPrivate passed in.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Platform;

class ApplicationCatalog implements GCommon {

    /**
     * Returns its argument unchanged, and every literal below passes through it, so a null
     * argument stays null.
     */
    public static String identity(String name) {
        return name;
    }

    /**
     * The icon image is built from the URL with a null second argument, then attached to the
     * shared image cache from the library object before it is returned.
     */
    public static GImage createIcon(GBrirotoPrivate briroto, String iconUrl) {
        GImagePrivate image = new ImageImpl(iconUrl, null);
        image.attachCache(briroto.getImageCache());
        return image;
    }

    /**
     * A fresh vector is built on every call. The comparison is exact and case-sensitive, so only
     * "ios" or "android" adds entries, and a null OS name would throw on equals.
     */
    public static GVector<GApplication> buildApplications(GBrirotoPrivate briroto) {
        GVector<GApplication> capabilities = new GVector<>();

        String OSName = Platform.getOsName();

        if (OSName.equals("ios")) {
            addMessagingApps(briroto, capabilities);
        }
        else if (OSName.equals("android")) {
            addMessageExtension(briroto, capabilities);
        }
        return capabilities;
    }

    /**
     * Adds one entry whose launch mode is "none" and whose install scheme, install URI and launch
     * URI are all null.
     */
    private static void addMessageExtension(GBrirotoPrivate briroto, GVector<GApplication> capabilities) {
        GApplicationPrivate app_ext = new ApplicationData();
        app_ext.setSubtype(identity("messagext"));
        app_ext.setName(identity("iMessage App Extension"));
        app_ext.setIcon(createIcon(briroto, identity("http://cdn.vendor.example/icons/imessage.png")));
        app_ext.setInstallScheme(null);
        app_ext.setInstallUri(null);
        app_ext.setLaunchMode(identity("none"));
        app_ext.setLaunchUri(null);
        capabilities.addElement(app_ext);
    }

    /**
     * Adds two entries in this order: the same no-launch extension entry that addMessageExtension
     * adds, then a messenger entry with an install scheme and URI launch mode.
     */
    private static void addMessagingApps(GBrirotoPrivate briroto, GVector<GApplication> capabilities) {
        GApplicationPrivate app_ext = new ApplicationData();
        app_ext.setSubtype(identity("messagext"));
        app_ext.setName(identity("iMessage App Extension"));
        app_ext.setIcon(createIcon(briroto, identity("http://cdn.vendor.example/icons/imessage.png")));
        app_ext.setInstallScheme(null);
        app_ext.setInstallUri(null);
        app_ext.setLaunchMode(identity("none"));
        app_ext.setLaunchUri(null);
        capabilities.addElement(app_ext);

        GApplicationPrivate app_whatsapp = new ApplicationData();
        app_whatsapp.setSubtype(identity("whatsapp"));
        app_whatsapp.setName(identity("WhatsApp Messenger"));
        app_whatsapp.setIcon(createIcon(briroto, identity("https://www.whatsappbrand.com/apple-icon-180x180.png")));
        app_whatsapp.setInstallScheme(identity("whatsapp:"));
        app_whatsapp.setInstallUri(null);
        app_whatsapp.setLaunchMode(identity("uri"));
        // The %TEXT% placeholder is stored as written; nothing in this class replaces it.
        app_whatsapp.setLaunchUri(identity("whatsapp://send?text=%TEXT%"));
        capabilities.addElement(app_whatsapp);
    }

    public static final int FLAG_MASK = 1 << 28;
}
