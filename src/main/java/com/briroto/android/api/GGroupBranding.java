/*
 * Returned by GGroup.getBranding(), this is a read-only set of getters for a group's logo, avatar,
 * colors, header link, ads and defined routes, plus flags for whether the avatar and tag nickname
 * apply to members.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface GGroupBranding extends GCommon
{
    GArray<GDefinedRoute> getDefinedRoutes();

    GImage getLogo();
    String getHeaderHref();
    String getHeaderColor();
    String getPrimaryColor();
    String getSecondaryColor();
    String getTertiaryColor();

    GArray<GGroupAd> getAds();

    GImage getAvatar();
    boolean isAvatarAppliedToMembers();
    boolean shouldDisplayEntireRoute();

    String getTagNickname();
    boolean isNicknameAppliedToMembers();
}
