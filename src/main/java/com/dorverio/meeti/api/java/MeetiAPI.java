package com.dorverio.meeti.api.java;

import a.MeetiBase;

import java.io.File;
import java.util.HashMap;

/**
 * Each call returns false if no request was sent and true once one is in flight. Results come only
 * through the MeetiCallback given to initial, matched by requestID.
 */
public final class MeetiAPI extends MeetiBase {
	/*
	 * Login method
	 */
	private boolean login(final int requestID, final String userName, final String pwd) {
		final HashMap postEntries = new HashMap();
		postEntries.put("passwd", pwd);
		postEntries.put("user", userName);
		return callAPI(requestID, "login.php", postEntries);
	}

	/*
	 * Check authorization to see if the API token is valid.
	 */
	public boolean authorizeCheck(final int requestID) {
		return callAPI(requestID, "authorize_check.php", new HashMap());
	}

	/*
	 * Get the current server time.
	 */
	public boolean getServertime(final int requestID) {
		return callAPI(requestID, "get_server_time.php", new HashMap());
	}

	/* Friend Management */

	/*
	 * Make two users become friends.
	 *
	 * @param fids
	 * (Friends' IDs) Each one of the array is a user ID.
	 */
	public boolean addFriends(final int requestID, final String... fids) {
		final HashMap postEntries = new HashMap();

		// Ids are joined with commas and the trailing comma is cut, so {"a","b"} becomes "a,b". A
		// null element becomes "null". An empty list sends nothing and returns false.
		if (fids != null && fids.length > 0) {
			final StringBuilder sb = new StringBuilder();

			for (final String fid : fids) {
				sb.append(fid).append(",");
			}

			postEntries.put("friends", sb.substring(0, sb.length() - 1));

			return callAPI(requestID, "add_friends.php", postEntries);
		} else {
			return false;
		}
	}

	/*
	 * Get a list of friend's ID.
	 *
	 * @param allWithProfile
	 * (Boolean) Determine if should return profile or not.
	 */
	public boolean getFriends(final int requestID, final boolean allWithProfile) {
		final HashMap postEntries = new HashMap();
		final String withProfile = allWithProfile ? "1" : "0";

		postEntries.put("withprofile", withProfile);

		return callAPI(requestID, "get_friends.php", postEntries);
	}

	/* Profile Management */

	/*
	 * Search for profiles with keywords.
	 *
	 * @param keywords
	 * (Array of strings) An array of strings to search for profiles.
	 */
	public boolean searchProfiles(final int requestID, final String[] keywords) {
		final HashMap postEntries = new HashMap();

		// Uses the same comma joining as addFriends. Shares get_profiles.php with getProfiles,
		// told apart by the keywords entry.
		if (keywords != null && keywords.length > 0) {
			final StringBuilder sb = new StringBuilder();

			for (final String keyword : keywords) {
				sb.append(keyword).append(",");
			}

			postEntries.put("keywords", sb.substring(0, sb.length() - 1));

			return callAPI(requestID, "get_profiles.php", postEntries);
		} else {
			return false;
		}
	}

	/*
	 * Get profiles with specified user's ID.
	 *
	 * @param uids
	 * (Array of strings) Each one of the array is a user ID.
	 */
	public boolean getProfiles(final int requestID, final String... uids) {
		final HashMap postEntries = new HashMap();

		if (uids != null && uids.length > 0) {
			final StringBuilder sb = new StringBuilder();

			for (final String uid : uids) {
				sb.append(uid).append(",");
			}

			// searchProfiles also uses get_profiles.php, with a keywords entry instead of users.
			postEntries.put("users", sb.substring(0, sb.length() - 1));

			return callAPI(requestID, "get_profiles.php", postEntries);
		} else {
			return false;
		}
	}

	/*
	 * Update the user's profile.
	 *
	 * @param profileContent
	 * (String) The content of the profile will be saved to the server.
	 */
	public boolean setProfile(final int requestID, final String profileContent) {
		final HashMap postEntries = new HashMap();

		postEntries.put("profile", profileContent);

		return callAPI(requestID, "set_profile.php", postEntries);
	}

	public boolean getSystemNotification(final int requestID) {
		return callAPI(requestID, "get_system_notification.php", new HashMap());
	}

	/* Group Management */

	/*
	 * Get information of a list of groups.
	 *
	 * @param groups
	 * (Array of strings) Each one of the array is a group ID.
	 */
	public boolean getGroups(final int requestID, final String... groups) {
		final HashMap postEntries = new HashMap();

		// Unlike the other list methods, an empty or null list still sends the request, just
		// without a groups entry.
		if (groups != null && groups.length > 0) {
			final StringBuilder sb = new StringBuilder();

			for (final String group : groups) {
				sb.append(group).append(",");
			}

			postEntries.put("groups", sb.substring(0, sb.length() - 1));

			return callAPI(requestID, "get_groups.php", postEntries);
		} else {
			return callAPI(requestID, "get_groups.php", postEntries);
		}
	}

	/*
	 * Get information of all groups belong to the current user.
	 */
	public boolean getGroups(final int requestID) {
		// Relies on the empty-list case of the varargs overload sending the request.
		return getGroups(requestID, new String[] {});
	}

	/*
	 * Add a group.
	 *
	 * @param gid
	 * (Group's ID)
	 *
	 * @param data
	 * (String) The description of the group.
	 */
	public boolean setGroup(final int requestID, final String gid, final String data) {
		final HashMap postEntries = new HashMap();

		postEntries.put("groupid", gid);
		postEntries.put("groupdata", data);

		return callAPI(requestID, "set_group.php", postEntries);
	}

	/*
	 * Add new member to specified group.
	 *
	 * @param gid
	 * (Group's ID)
	 *
	 * @param uids
	 * (Array of string) Each one of the array is a user ID.
	 */
	public boolean addGroupMembers(final int requestID, final String gid, final String... uids) {
		final HashMap postEntries = new HashMap();

		postEntries.put("groupid", gid);

		// The groupid entry is set before this check, but an empty uids list still returns false
		// without sending.
		if (uids != null && uids.length > 0) {
			final StringBuilder sb = new StringBuilder();

			for (final String uid : uids) {
				sb.append(uid).append(",");
			}

			postEntries.put("users", sb.substring(0, sb.length() - 1));

			return callAPI(requestID, "add_group_members.php", postEntries);
		} else {
			return false;
		}
	}

	/*
	 * Set the specified admin(s) to specified group.
	 *
	 * @param gid
	 * (Group's ID)
	 *
	 * @param admins
	 * (Array of string) Each one of the array is a user ID in this group.
	 */
	public boolean setGroupAdmin(final int requestID, final String gid, final String... admins) {
		final HashMap postEntries = new HashMap();

		postEntries.put("groupid", gid);

		// Follows the same empty-list rule as addGroupMembers.
		if (admins != null && admins.length > 0) {
			final StringBuilder sb = new StringBuilder();

			for (final String admin : admins) {
				sb.append(admin).append(",");
			}

			postEntries.put("admins", sb.substring(0, sb.length() - 1));

			return callAPI(requestID, "set_group_admin.php", postEntries);
		} else {
			return false;
		}
	}

	/*
	 * Add system message or user's own message into the group.
	 *
	 * @param gid
	 * (Group's ID)
	 *
	 * @param message
	 * (String) Message sent to group
	 */
	public boolean setMessage(final int requestID, final String gid, final String message) {
		final HashMap postEntries = new HashMap();

		postEntries.put("sendgroup", gid);
		postEntries.put("message", message);

		return callAPI(requestID, "set_message.php", postEntries);
	}

	/*
	 * Get messages from the specified group.
	 *
	 * @param gid
	 * (Group's ID)
	 *
	 * @param createTime
	 * (String) Last received time, sent together with the group ID as
	 * "gid,createTime".
	 */
	public boolean getMessage(final int requestID, final String gid, final String createTime) {
		final HashMap postEntries = new HashMap();

		// A null gid or createTime throws NullPointerException here. With gid "g1" and time "0"
		// the value is "g1,0".
		postEntries.put("grouplastrecvtime", gid.concat(",").concat(createTime));

		return callAPI(requestID, "get_message.php", postEntries);
	}

	/*
	 * Get messages from specified groups.
	 *
	 * @param gid
	 * (Group's ID)
	 */
	public boolean getMessage(final int requestID, final String gid) {
		// Uses "0" as the last received time.
		return getMessage(requestID, gid, "0");
	}

	/*
	 * Join the user to an existing group.
	 *
	 * @param gid
	 * (Group's ID)
	 */
	public boolean setGroupJoin(final int requestID, final String gid) {
		final HashMap postEntries = new HashMap();

		postEntries.put("groupid", gid);

		return callAPI(requestID, "set_group_join.php", postEntries);
	}

	/*
	 * Remove the user from the group.
	 *
	 * @param gid
	 * (Group's ID)
	 */
	public boolean setGroupLeave(final int requestID, final String gid) {
		final HashMap postEntries = new HashMap();

		postEntries.put("groupid", gid);

		return callAPI(requestID, "set_group_leave.php", postEntries);
	}

	/* Facebook Related Management */

	/*
	 * Set the user's Facebook Data and Facebook id (String).
	 *
	 * @param fbData
	 * (String) Facebook's profile data.
	 *
	 * @param fbid
	 * (String) Facebook id.
	 */
	public boolean setFBData(final int requestID, final String fbData, final String fbid) {
		final HashMap postEntries = new HashMap();

		postEntries.put("fbdata", fbData);
		postEntries.put("fbid", fbid);

		return callAPI(requestID, "set_fbdata.php", postEntries);
	}

	/* Misc Management */

	/*
	 * Sets or updates the user's device token.
	 *
	 * @param deviceToken
	 * (String) Device token.
	 *
	 * @param device
	 * (String) The kind of the user's device.
	 */
	public boolean setDeviceToken(final int requestID, final String deviceToken, final String device) {
		final HashMap postEntries = new HashMap();

		postEntries.put("devicetoken", deviceToken);
		postEntries.put("device", device);

		return callAPI(requestID, "set_devicetoken.php", postEntries);
	}

	/*
	 * The user choose to follow (isfollow=true) or not (isfollow=false).
	 *
	 * @param uids
	 * (String) The user(s) to follow.
	 *
	 * @param isfollow
	 * (String) Whether to follow or not.
	 */
	public boolean setFollow(final int requestID, final String uids, final String isfollow) {
		final HashMap postEntries = new HashMap();

		postEntries.put("follow", uids);
		postEntries.put("isfollow", isfollow);

		return callAPI(requestID, "set_follow.php", postEntries);
	}

	/*
	 * Get the list of the followed user(s).
	 *
	 * @param users
	 * (String) User ID.
	 */
	public boolean getFollows(final int requestID, final String users) {
		final HashMap postEntries = new HashMap();

		postEntries.put("uid", users);

		return callAPI(requestID, "get_follows.php", postEntries);
	}

	/*
	 * to do list feature for client to set up a time and comment
	 *
	 * @param listID Client list ID
	 *
	 * @param time the Item's Time
	 *
	 * @param data data from client
	 */
	public boolean setTodoList(final int requestID, final String listID, final String time, final String data) {
		final HashMap postEntries = new HashMap();

		postEntries.put("listid", listID);
		postEntries.put("time", time);
		postEntries.put("data", data);

		return callAPI(requestID, "set_todolist.php", postEntries);
	}

	/*
	 * Get to do list data by list_id
	 *
	 * @param listIDs (Array of strings) Each one of the array is a list ID.
	 */
	public boolean getTodoListByListID(final int requestID, final String... listIDs) {
		final HashMap postEntries = new HashMap();

		// Shares get_todolist.php with getTodoListByOwnerID, which sends users and time instead of
		// listids.
		if (listIDs != null && listIDs.length > 0) {
			final StringBuilder sb = new StringBuilder();

			for (final String lid : listIDs) {
				sb.append(lid).append(",");
			}

			postEntries.put("listids", sb.substring(0, sb.length() - 1));

			return callAPI(requestID, "get_todolist.php", postEntries);
		} else {
			return false;
		}
	}

	/*
	 * Get to do list data by owner_id
	 *
	 * @param ownerID
	 * (String) Owner's user ID.
	 *
	 * @param time timenow
	 */
	public boolean getTodoListByOwnerID(final int requestID, final String ownerID, final String time) {
		final HashMap postEntries = new HashMap();

		postEntries.put("time", time);
		postEntries.put("users", ownerID);

		return callAPI(requestID, "get_todolist.php", postEntries);
	}

	/*
	 * Set user avatar.
	 *
	 * @param pic
	 * (File) Picture to Upload
	 */
	public boolean setAvatar(final int requestID, final File pic) {
		final HashMap postEntries = new HashMap();

		// The File is posted as a file body and is not encrypted.
		postEntries.put("pic", pic);

		return callAPI(requestID, "set_pic.php", postEntries);
	}

	@Override
	public boolean initial(final int requestID, final String appName, final String apiKey, final String userName, final String tokenID, final MeetiCallback callback) {
		// userName is not checked and may be null.
		if (appName == null || apiKey == null || callback == null || tokenID == null) {
			return false;
		}

		// These must be set before login, because the request reads the app name, key and user
		// when it is built.
		super.setAppName(appName);
		super.setAPIKey(apiKey);
		super.setCallback(callback);
		super.setAPIUser(userName);
		return login(requestID, userName, tokenID);
	}

}
