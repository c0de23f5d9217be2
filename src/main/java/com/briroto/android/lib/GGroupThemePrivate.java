package com.briroto.android.lib;

import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Theme data for a group: images, colors, links, ads and nickname settings. Its setters mirror
 * those of GGroupBrandingPrivate, and it can be converted to a primitive map with toPrimitive().
 */
public interface GGroupThemePrivate extends GCommon
{
	/**
	 * Updates the avatar path.
	 * @param path The path for the image.
	 */
	void setAvatarPath(String path);

	/**
	 * Sets whether the avatar should be applied to vendor Glympses.
	 * @param apply Whether the avatar should be applied to vendor Glympses.
	 */
	void setAvatarAppliedToMembers(boolean apply);

	/**
	 * Updates the logo path.
	 * @param path The path for the image.
	 */
	void setLogoPath(String path);

	/**
	 * Updates the primary color.
	 * @param color The color to set.
	 */
	void setPrimaryColor(String color);

	/**
	 * Updates the tertiary color.
	 * @param color The color to set.
	 */
	void setTertiaryColor(String color);

	/**
	 * Updates the secondary color.
	 * @param color The color to set.
	 */
	void setSecondaryColor(String color);

	/**
	 * Updates the header link.
	 * @param link The link to set.
	 */
	void setHeaderHref(String link);

	/**
	 * Updates whether the nickname should be applied to vendor Glympses.
	 * @param apply Whether the nickname should be applied or not.
	 */
	void setNicknameAppliedToMembers(boolean apply);

	/**
	 * Updates the ad link.
	 * @param link The link to set.
	 */
	void setAdHref(String link);

	/**
	 * Sets the path for the ad.
	 * @param path The path for the ad.
	 */
	void setAdPath(String path);

	/**
	 * Converts to a primitive.
	 * @return The theme as a primitive map.
	 */
	GPrimitive toPrimitive();

	/**
	 * Updates the tag nickname.
	 * @param nickname The tag nickname.
	 */
	void setTagNickname(String nickname);

	/**
	 * Updates the background color.
	 * @param color The color to set.
	 */
	void setHeaderColor(String color);

	/**
	 * Gets the list of ads.
	 * @return The list of ads.
	 */
	GArray<GGroupAd> getAds();

	/**
	 * Gets the nickname.
	 * @return The group name, now known as the tag nickname.
	 */
	String getName();

	/**
	 * Gets the tag nickname.
	 * @return The nickname.
	 */
	String getTagNickname();

	/**
	 * Whether the avatar should be applied to vendor Briroto instances.
	 * @return Whether to apply the avatar to vendor Briroto instances.
	 */
	boolean isAvatarAppliedToMembers();

	/**
	 * Whether the nickname should be applied to vendor Briroto instances.
	 * @return Whether to apply the nickname to vendor Briroto instances.
	 */
	boolean isNicknameAppliedToMembers();

	/**
	 * Gets the background color.
	 * @return The color.
	 */
	String getHeaderColor();

	/**
	 * Gets the avatar image.
	 * @return The avatar.
	 */
	GImage getAvatar();

	/**
	 * Gets the primary color.
	 * @return The color.
	 */
	String getPrimaryColor();

	/**
	 * Gets the secondary color.
	 * @return The color.
	 */
	String getSecondaryColor();

	/**
	 * Gets the tertiary color.
	 * @return The color.
	 */
	String getTertiaryColor();

	/**
	 * Gets the logo image.
	 * @return The logo.
	 */
	GImage getLogo();

	/**
	 * Gets the link for the header.
	 * @return The link.
	 */
	String getHeaderHref();

}
