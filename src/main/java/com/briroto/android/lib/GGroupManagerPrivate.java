package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;

/**
 * Group manager for loading, creating, tracking, and sending groups.
 */
public interface GGroupManagerPrivate extends GGroupManager
{
	/**
	 * Starts the group manager.
	 * @param briroto The instance of Briroto.
     */
	void start(GBrirotoPrivate briroto);

	/**
	 * Stops the group manager.
	 */
	void stop();

	/**
	 * Adds a group.
	 * @param group The group to add.
	 */
	void addGroup(GGroupPrivate group);

	/**
	 * Remove a group.
	 * @param group The group to remove.
	 */
	void removeGroup(GGroupPrivate group);

	/**
	 * Creates an invite on the server.
	 * @param group The group for which to create an invite.
	 * @param invite The invite to post to the server.
     */
	void createInvite(GGroupPrivate group, GInvitePrivate invite);

	/**
	 * Creates groups locally for any server groups that are newly available.
	 */
	void checkServerSyncComplete();

	/**
	 * Gets the paths to all the images in any branding on the account.
	 * @return The image paths.
     */
	GArray<String> getImagePaths();

	/**
	 * Gets all the groups owned by this user.
	 * @return The groups owned by the user.
     */
	GArray<GGroup> getOwnedTags();

	/**
	 * Creates premium group on the server.
	 * @param groupName Group name/ID of premium group.
	 * @param displayName Group name to display to users.
	 * @param password Password of premium group.
	 * @param disclaimer Disclaimer message to display when this premium group is selected.
	 */
	void createPremiumGroup(String groupName, String displayName, String password, String disclaimer);

	/**
	 * Updates password of premium group.
	 * @param group The group for which to update the password
	 * @param password Password string
	 */
	void updatePremiumGroupPassword(GGroupPrivate group, String password);

	/**
	 * Reserve group on the server.
	 * @param groupId Group ID
	 */
	void reservePremiumGroup(String groupId);

	/**
	 * Adds a group to the list of viewed groups on the server.
	 * @param group The group to add to the list of viewed groups.
	 */
	void viewGroup(GGroupPrivate group);

	/**
	 * Stores any group member events from the specified group that need to be stored.
	 * @param group The group from which to store necessary events.
	 */
	void groupEvents(GGroupPrivate group);

	/**
	 * Gets the instance of group data, returning null if none is active.
	 * @return The defined route storage, or null.
     */
	GDefinedRouteStorage getDefinedRouteStorage();

	/**
	 * Saves a custom route.
	 * @param locations Custom route locations.
	 * @param destinations Custom route destinations.
	 * @param name Route name.
     */
	void saveRoute(GArray<GLocation> locations, GArray<GPlace> destinations, String name);

	/**
	 * Saves a custom route by group.
	 * @param locations Custom route locations.
	 * @param destinations Custom route destinations.
	 * @param name Route name.
	 * @param group Group associated with this route.
     */
	void saveRoute(GGroupPrivate group, GArray<GLocation> locations, GArray<GPlace> destinations, String name);

	/**
	 * Saves a group tag branding image, updating the branding and storing it in the general brandings object.
	 * @param group The group for which to save the image.
	 * @param contentType The type of the image.
	 * @param heightWidth The height and width of the image.
	 * @param imageUri The URI for the image to save.
     */
	void saveTagImage(GGroupPrivate group, String contentType, String heightWidth, String imageUri);

	/**
	 * Returns an array with all the defined routes.
	 * @return all the defined routes.
     */
	GArray<GDefinedRoute> getAllDefinedRoutes();

	/**
	 * Deletes a custom route.
	 * @param route Route to delete.
     */
	void deleteRoute(GDefinedRoute route);

	/**
	 * Saves group branding.
	 * @param group The group for which to save the branding.
     */
	void saveBranding(GGroupPrivate group);
}
