package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GGroupBranding;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Contains the branding information for a group.
 */
public interface GGroupBrandingPrivate extends GGroupBranding
{
	/**
	 * Sets the avatar path.
	 * @param path The path for the image.
	 */
	void setAvatarPath(String path);

	/**
	 * Updates whether the avatar should be applied to vendor Glympses.
	 * @param apply Whether the avatar should be applied to vendor Glympses.
	 */
	void setAvatarAppliedToMembers(boolean apply);

	/**
	 * Sets the logo path.
	 * @param path The path for the image.
	 */
	void setLogoPath(String path);

	/**
	 * Sets the primary color.
	 * @param color The color to set.
	 */
	void setPrimaryColor(String color);

	/**
	 * Sets the secondary color.
	 * @param color The color to set.
	 */
	void setSecondaryColor(String color);

	/**
	 * Sets the tertiary color.
	 * @param color The color to set.
	 */
	void setTertiaryColor(String color);

	/**
	 * Sets the link for the header.
	 * @param link The link to set.
	 */
	void setHeaderHref(String link);

	/**
	 * Updates the map route display settings.
	 * @param display Whether to display an entire route.
	 */
	void setDisplayEntireRoute(boolean display);

	/**
	 * Sets whether the branded nickname should be applied to vendor Glympses.
	 * @param applied Whether the nickname should be applied to vendors Glympses or not.
	 */
	void setNicknameAppliedToMembers(boolean applied);

	/**
	 * Sets the specified link for the ad.
	 * @param link The link for the ad.
	 */
	void setAdHref(String link);

	/**
	 * Sets the path for the ad.
	 * @param path The path for the ad.
	 */
	void setAdPath(String path);

	/**
	 * Sets the vector of Defined Routes based on the provided array.
	 * @param definedRoutes Defined routes vector
	 */
	void setDefinedRoutes(GVector<GDefinedRoute> definedRoutes);

	/**
	 * Updates this object from the provided data.
	 * @param branding Group branding as a primitive map.
	 * @param briroto The instance of Briroto.
	 */
	void update(GPrimitive branding, GBrirotoPrivate briroto);

	/**
	 * Converts to a primitive map.
	 * @return The branding as a primitive map.
	 */
	GPrimitive toPrimitive();

	/**
	 * Sets the tag nickname.
	 * @param nickname The name to set.
	 */
	void setTagNickname(String nickname);

	/**
	 * Sets the header background color.
	 * @param color The color to set.
	 */
	void setHeaderColor(String color);
}
