package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Represents a Briroto group, which can be one of three types -- a premium group that must be password-
 * protected that the user has joined, a premium group that must be password-protected that the user
 * has not joined, or a public group.
 */
public interface GGroupPrivate extends GGroup, GPersistable
{
	/**
	 * Sets the instance of Briroto associated with this object.
	 * @param briroto The instance of Briroto.
     */
	void setBriroto(GBrirotoPrivate briroto);

	/**
	 * Updates the group ID.
	 * @param id The group ID.
	 */
	void setId(String id);

	/**
	 * Updates the group name.
	 * @param name The name.
	 */
	void setName(String name);

	/**
	 * Updates the timestamp for when group should be cleared of local members, if 0 should never expire.
	 * @param time The time at which to clear the group of local members.
	 */
	void setExpirationTime(long time);

	/**
	 * Sets the premium status for this group.
	 * @param premium Whether the group is premium or not.
	 */
	void setIsPremium(boolean premium);

	/**
	 * Update this object with the supplied data.
	 * @param data The data specifying how to update this object.
	 */
	void setStoreData(GPrimitive data);

	/**
	 * Gets the time in ms at which the events for this group were last updated.
	 * @return The time.
	 */
	long getEventsNext();

	/**
	 * Updates the time in ms at which the events for this group were last updated.
	 * @param eventsNext The time.
	 */
	void setEventsNext(long eventsNext);

	/**
	 * Gets the subscribers group ID.
	 * @return The subscriber group ID.
	 */
	String getSubscriptionGroupId();

	/**
	 * Updates whether this user is an owned tag.
	 * @param owned Whether this group belongs to the user or not.
	 */
	void setOwned(boolean owned);

	/**
	 * Updates the group code.
	 * @param code The code.
	 */
	void setCode(String code);

	/**
	 * Updates the state and dispatches any appropriate events.
	 * @param state The state to set.
	 */
	void setState(int state);

	/**
	 * Gets the code for the group.
	 * @return The code.
	 */
	String getCode();

	/**
	 * Updates whether the group requires a password.
	 * @param hasPassword Whether the group requires a password or not.
	 */
	void setHasPassword(boolean hasPassword);

	/**
	 * Sets the owner ID of a premium group.
	 * @param ownerId The owner ID. If the user owns this group, then this ID should match the user's ID.
	 */
	void setOwnerId(String ownerId);

	/**
	 * Gets the instance of Briroto associated with this group.
	 * @return The Briroto instance.
	 */
	GBrirotoPrivate getBriroto();

	/**
	 * Merges a group member into the group and broadcasts deltas.
	 * @param member The member to merge.
	 * @param existingMember The member already in the group.
	 */
	void mergeMember(GGroupMemberPrivate member, GGroupMemberPrivate existingMember);

	/**
	 * Merges a group member into the group and broadcasts deltas.
	 * @param member The member to merge.
	 * @param id The member ID.
	 */
	void mergeMember(GGroupMemberPrivate member, String id);

	/**
	 * Merges a vector of group members into the group and broadcasts deltas.
	 * @param members The members to merge.
	 */
	void mergeMembers(GVector<GGroupMemberPrivate> members);

	/**
	 * Removes a member from the group and broadcasts deltas.
	 * @param member The member to remove.
	 */
	void removeMember(GGroupMemberPrivate member);

	/**
	 * Adds a member to the group.
	 * @param member The member to be added.
     */
	void addMember(GGroupMemberPrivate member);

	/**
	 * Clears the members from this group.
     */
	void clearMembers();

	/**
	 * Starts tracking this group.
	 * @param mask Bitmask representing the method by which the group will be tracked.
     */
	void startTracking(int mask);

	/**
	 * Stops the specified kind of tracking on this group.
	 * @param mask Bitmask representing the method by which tracking will be stopped.
     */
	void stopTracking(int mask);

	/**
	 * Update the branding for this group.
	 * @param primitive Branding information coming from server.
	 */
	void updateBranding(GPrimitive primitive);

}
