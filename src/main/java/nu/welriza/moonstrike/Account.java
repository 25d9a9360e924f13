package nu.welriza.moonstrike;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in user. The first of its keys is the one used; the user lists are those chosen in
 * the settings, and the blocking list holds the ids of users it blocks.
 */
public class Account {

	private long id;
	private String screenName;
	/**
	 * Order matters, because the first key is the one used, so addAccount renews a key in place.
	 */
	private List<AccountKey> keys = new ArrayList<AccountKey>();
	private List<AccountUserList> userLists = new ArrayList<AccountUserList>();
	/**
	 * No setter: load fills this list through the getter, and setBlocking keeps each id in it at
	 * most once.
	 */
	private List<Long> blockingUsers = new ArrayList<Long>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public List<AccountKey> getKeys() {
		return keys;
	}

	public void setKeys(List<AccountKey> keys) {
		this.keys = keys;
	}

	public List<AccountUserList> getUserLists() {
		return userLists;
	}

	public void setUserLists(List<AccountUserList> userLists) {
		this.userLists = userLists;
	}

	public List<Long> getBlockingUsers() {
		return blockingUsers;
	}
}
