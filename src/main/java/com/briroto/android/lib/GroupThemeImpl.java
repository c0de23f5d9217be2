/*
 * Builds a group theme from a keyed primitive and writes the same keys back out in toPrimitive.
 * The theme holds colors, an avatar, a nickname tag, a header with a logo, and a list of ads. The
 * constructor reads each section and loads every avatar, logo and ad image through the image cache
 * taken from the owner object; the path setters build new images the same way. All ads live in one
 * vector that getAds hands out directly, and setAdHref and setAdPath rebuild the first ad instead
 * of editing it. Sections missing from the input leave their fields null, except that both
 * applyToMembers flags default to true.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GImage;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class GroupThemeImpl implements GGroupThemePrivate {
    /**
     * Reads name, palette, avatar, userName, header and adCarousel in that order, and skips any
     * absent section without error. Every image made here gets attachCache before load.
     */
    public GroupThemeImpl(GPrimitive groupTheme, GBrirotoPrivate briroto) {
        // Keep some references.
        mImageCache = briroto.getImageCachePrivate();
        // Created before any parsing, so the ad loop and the ad setters can append even when the
        // input has no adCarousel.
        mAds = new GVector<GGroupAd>();

        // Set properties from the primitive.
        mName = groupTheme.getString(Helpers.staticString("name"));

        GPrimitive palette = groupTheme.get(Helpers.staticString("palette"));
        if (null != palette) {
            mPrimaryColor = palette.getString(Helpers.staticString("primary"));
            mSecondaryColor = palette.getString(Helpers.staticString("secondary"));
            mTertiaryColor = palette.getString(Helpers.staticString("tertiary"));
        }

        GPrimitive avatar = groupTheme.get(Helpers.staticString("avatar"));
        // Defaults to true and changes only when the avatar section holds an applyToMembers key,
        // so an avatar section without that key keeps true.
        mAvatarAppliedToMembers = true;
        if (null != avatar) {
            // Without a default URL mAvatar stays null, and toPrimitive checks for that before it
            // writes the default key.
            String url = avatar.getString(Helpers.staticString("default"));
            if (null != url) {
                mAvatar = new ImageImpl(encodeUrlFileName(url), null);
                mAvatar.attachCache(mImageCache);
                mAvatar.load();
            }
            if (avatar.hasKey(Helpers.staticString("applyToMembers"))) {
                mAvatarAppliedToMembers = avatar.getBool(Helpers.staticString("applyToMembers"));
            }
        }

        GPrimitive userName = groupTheme.get(Helpers.staticString("userName"));
        // Same rule as the avatar flag: true unless userName carries its own applyToMembers value.
        mNicknameAppliedToMembers = true;
        if (null != userName) {
            mTagNickname = userName.getString(Helpers.staticString("default"));
            if (userName.hasKey(Helpers.staticString("applyToMembers"))) {
                mNicknameAppliedToMembers = userName.getBool(Helpers.staticString("applyToMembers"));
            }
        }

        GPrimitive header = groupTheme.get(Helpers.staticString("header"));
        if (null != header) {
            mHeaderHref = header.getString(Helpers.staticString("href"));
            mHeaderColor = header.getString(Helpers.staticString("background"));

            // The logo goes through the same encode, attach and load steps as the avatar; without
            // a logo key mLogo stays null.
            String logo = header.getString(Helpers.staticString("logo"));
            if (null != logo) {
                mLogo = new ImageImpl(encodeUrlFileName(logo), null);
                mLogo.attachCache(mImageCache);
                mLogo.load();
            }
        }

        GPrimitive adCarousel = groupTheme.get(Helpers.staticString("adCarousel"));
        if (null != adCarousel) {
            GPrimitive ads = adCarousel.get(Helpers.staticString("ads"));
            // A value under ads that is not an array is ignored, and the ad list stays empty.
            if (null != ads && ads.isArray()) {
                GArray<GPrimitive> dataAds = ads.getArray();
                int length = dataAds.length();
                for (int i = 0; i < length; ++i) {
                    // Load the ad data.
                    GPrimitive dataAd = dataAds.at(i);
                    String href = dataAd.getString(Helpers.staticString("href"));
                    String image = dataAd.getString(Helpers.staticString("image"));

                    // Load the ad image, if available.
                    ImageImpl adImage = null;
                    // An ad without an image is still added, with a null image, and toPrimitive
                    // then leaves out its image key.
                    if (null != image) {
                        adImage = new ImageImpl(encodeUrlFileName(image), null);
                        adImage.attachCache(mImageCache);
                        adImage.load();
                    }

                    // Create the ad.
                    GroupAdImpl groupAd = new GroupAdImpl(href, adImage);
                    mAds.addElement(groupAd);
                }
            }
        }
    }

    /**
     * Only the part after the last slash is changed; the prefix, slash included, is kept as it is.
     * For "img/a b.png" the slash is at 3, so startFileName is 4, the prefix is "img/", and "a
     * b.png" goes to urlEncode because decoding leaves it unchanged. A name that changes when
     * decoded is taken as already encoded and kept, so encoded input is not encoded twice. Null
     * input returns null.
     */
    private String encodeUrlFileName(String rawUrl) {
        if (null == rawUrl) {
            return null;
        }

        int startFileName = rawUrl.lastIndexOf('/') + 1;
        // lastIndexOf gives -1 when there is no slash, so startFileName is 0 and the URL comes
        // back unchanged.
        if (startFileName > 0) {
            // Encode the file-name part of the URL unless its already encoded.
            String preFileName = Helpers.substr(rawUrl, startFileName);
            String fileName = ((null != preFileName && Helpers.urlDecode(preFileName).equals(preFileName)) ? Helpers.urlEncode(preFileName) : preFileName);
            return Helpers.substrlen(rawUrl, 0, startFileName) + fileName;
        } else {
            // No encoding to do.
            return rawUrl;
        }
    }

    @Override
    public void setAdHref(String href) {
        // With no ads yet, a new ad with a null image is added. Otherwise the code rebuilds only
        // the ad at index 0: it keeps that ad's image, removes it and appends the rebuilt ad.
        if (0 == mAds.size()) {
            GroupAdImpl newAd = new GroupAdImpl(href, null);
            mAds.addElement(newAd);
        } else {
            GGroupAd oldAd = mAds.at(0);
            // The cast needs the old image to be a GImagePrivate or null; ads made in this class
            // hold ImageImpl images or null.
            GroupAdImpl newAd = new GroupAdImpl(href, (GImagePrivate)oldAd.getImage());
            mAds.removeElementAt(0);
            mAds.addElement(newAd);
        }
    }

    @Override
    public void setAdPath(String path) {
        // Unlike the constructor, the path is used as given, with no file-name encoding, and the
        // image is loaded before the ad list is touched.
        ImageImpl image = new ImageImpl(path, null);
        image.attachCache(mImageCache);
        image.load();

        if (0 == mAds.size()) {
            GroupAdImpl newAd = new GroupAdImpl(null, image);
            mAds.addElement(newAd);
        } else {
            GGroupAd oldAd = mAds.at(0);
            // Keeps the old ad's link and replaces only its image.
            GroupAdImpl newAd = new GroupAdImpl(oldAd.getLink(), image);
            mAds.removeElementAt(0);
            mAds.addElement(newAd);
        }
    }

    @Override
    public void setAvatarPath(String path) {
        // Replaces any earlier avatar; the path is not encoded.
        mAvatar = new ImageImpl(path, null);
        mAvatar.attachCache(mImageCache);
        mAvatar.load();
    }

    @Override
    public void setLogoPath(String path) {
        // Replaces any earlier logo, with the path used as given.
        mLogo = new ImageImpl(path, null);
        mLogo.attachCache(mImageCache);
        mLogo.load();
    }

    @Override
    public GPrimitive toPrimitive() {
        // Create the theme.
        GPrimitive theme = CoreFactory.createPrimitive(2);

        theme.put(Helpers.staticString("name"), mName);

        // Create the palette.
        GPrimitive palette = CoreFactory.createPrimitive(2);
        palette.put(Helpers.staticString("primary"), mPrimaryColor);
        palette.put(Helpers.staticString("secondary"), mSecondaryColor);
        palette.put(Helpers.staticString("tertiary"), mTertiaryColor);
        theme.put(Helpers.staticString("palette"), palette);

        // Create the avatar.
        GPrimitive avatar = CoreFactory.createPrimitive(2);
        if (null != mAvatar && null != mAvatar.getUrl()) {
            avatar.put(Helpers.staticString("default"), mAvatar.getUrl());
        }
        // applyToMembers is written even when there is no avatar image.
        avatar.put(Helpers.staticString("applyToMembers"), mAvatarAppliedToMembers);
        theme.put(Helpers.staticString("avatar"), avatar);

        // Create the user name.
        GPrimitive userName = CoreFactory.createPrimitive(2);
        userName.put(Helpers.staticString("default"), mTagNickname);
        userName.put(Helpers.staticString("applyToMembers"), mNicknameAppliedToMembers);
        theme.put(Helpers.staticString("userName"), userName);

        // Create the header.
        GPrimitive header = CoreFactory.createPrimitive(2);
        header.put(Helpers.staticString("background"), mHeaderColor);
        header.put(Helpers.staticString("href"), mHeaderHref);
        if (null != mLogo && null != mLogo.getUrl()) {
            header.put(Helpers.staticString("logo"), mLogo.getUrl());
        }
        theme.put(Helpers.staticString("header"), header);

        // Create the ad carousel.
        GPrimitive adCarousel = CoreFactory.createPrimitive(2);
        // ads gets a different type code from the other maps and is filled with keyless put calls,
        // one entry per ad, in list order.
        GPrimitive ads = CoreFactory.createPrimitive(1);

        // Save the ads.
        int adCount = mAds.size();
        for (int i = 0; i < adCount; ++i) {
            // Get the ad.
            GGroupAd ad = mAds.at(i);

            // Convert the ad to a primitive.
            GPrimitive adPrim = CoreFactory.createPrimitive(2);

            // A link that Helpers.isEmpty rejects is left out; any ad that has an image writes its
            // URL.
            if (!Helpers.isEmpty(ad.getLink())) {
                adPrim.put(Helpers.staticString("href"), ad.getLink());
            }

            if (null != ad.getImage()) {
                adPrim.put(Helpers.staticString("image"), ad.getImage().getUrl());
            }

            // Add the ad to the array.
            ads.put(adPrim);
        }
        adCarousel.put(Helpers.staticString("ads"), ads);
        theme.put(Helpers.staticString("adCarousel"), adCarousel);

        return theme;
    }

    @Override
    public GArray<GGroupAd> getAds() {
        // Returns the live vector, not a copy, so later setAdHref or setAdPath calls show through
        // it.
        return mAds;
    }

    @Override
    public GImage getAvatar() {
        return mAvatar;
    }

    @Override
    public String getHeaderColor() {
        return mHeaderColor;
    }

    @Override
    public String getHeaderHref() {
        return mHeaderHref;
    }

    @Override
    public GImage getLogo() {
        return mLogo;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getPrimaryColor() {
        return mPrimaryColor;
    }

    @Override
    public String getSecondaryColor() {
        return mSecondaryColor;
    }

    @Override
    public String getTagNickname() {
        return mTagNickname;
    }

    @Override
    public String getTertiaryColor() {
        return mTertiaryColor;
    }

    @Override
    public boolean isAvatarAppliedToMembers() {
        return mAvatarAppliedToMembers;
    }

    @Override
    public boolean isNicknameAppliedToMembers() {
        return mNicknameAppliedToMembers;
    }

    @Override
    public void setAvatarAppliedToMembers(boolean appliedToMembers) {
        mAvatarAppliedToMembers = appliedToMembers;
    }

    @Override
    public void setHeaderColor(String color) {
        mHeaderColor = color;
    }

    @Override
    public void setHeaderHref(String href) {
        mHeaderHref = href;
    }

    @Override
    public void setNicknameAppliedToMembers(boolean appliedToMembers) {
        mNicknameAppliedToMembers = appliedToMembers;
    }

    @Override
    public void setPrimaryColor(String color) {
        mPrimaryColor = color;
    }

    @Override
    public void setSecondaryColor(String color) {
        mSecondaryColor = color;
    }

    @Override
    public void setTagNickname(String tagNickname) {
        mTagNickname = tagNickname;
    }

    @Override
    public void setTertiaryColor(String color) {
        mTertiaryColor = color;
    }

    private String mName;

    // Colors.
    private String mPrimaryColor;
    private String mSecondaryColor;
    private String mTertiaryColor;

    // Avatar.
    private GImagePrivate mAvatar;
    private boolean mAvatarAppliedToMembers;

    // Tag nickname.
    private String mTagNickname;
    private boolean mNicknameAppliedToMembers;

    // Header.
    private String mHeaderHref;
    private String mHeaderColor;
    /**
     * Null when the header had no logo and setLogoPath was never called.
     */
    private GImagePrivate mLogo;

    // Ads.
    private GVector<GGroupAd> mAds;

    // Cache.
    private GImageCachePrivate mImageCache;
}
