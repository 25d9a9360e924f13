package nu.welriza.moonstrike;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Status;
import twitter4j.User;

/**
 * The History page's statuses plus, per status id, the users who favorited, retweeted or copied
 * ("stole") it. The events come from the stream thread while the rows are drawn on the UI thread.
 */
public class HistoryList extends StatusList {

	private final Map<Long, List<User>> mFavorites = new HashMap<Long, List<User>>();
	private final Map<Long, List<User>> mRetweets = new HashMap<Long, List<User>>();
	private final Map<Long, List<User>> mStolens = new HashMap<Long, List<User>>();

	/** The newest user comes first; a user already recorded for the status is not added again. */
	private synchronized void put(Map<Long, List<User>> map, long id, User user) {
		List<User> users = map.get(id);
		if (users == null) {
			users = new ArrayList<User>();
			map.put(id, users);
		}
		// Compared by user id, not by equals.
		for (User u : users) {
			if (u.getId() == user.getId()) {
				return;
			}
		}
		users.add(0, user);
	}

	private synchronized List<User> users(Map<Long, List<User>> map, long id) {
		List<User> users = map.get(id);
		// A copy, so the caller can iterate it while the stream thread adds users.
		return users == null ? new ArrayList<User>() : new ArrayList<User>(users);
	}

	private synchronized int count(Map<Long, List<User>> map, long id) {
		List<User> users = map.get(id);
		return users == null ? 0 : users.size();
	}

	public void addFavorite(long id, User user) {
		put(mFavorites, id, user);
	}

	public void addRetweet(long id, User user) {
		put(mRetweets, id, user);
	}

	public void addStolen(long id, User user) {
		put(mStolens, id, user);
	}

	public List<User> getFavorites(long id) {
		return users(mFavorites, id);
	}

	public List<User> getRetweets(long id) {
		return users(mRetweets, id);
	}

	public List<User> getStolens(long id) {
		return users(mStolens, id);
	}

	public int getNumberOfFavorites(long id) {
		return count(mFavorites, id);
	}

	public int getNumberOfRetweets(long id) {
		return count(mRetweets, id);
	}

	public int getNumberOfStolens(long id) {
		return count(mStolens, id);
	}

	/** Whether the page already shows this tweet; a retweet counts as its original. */
	public boolean exist(Status status) {
		if (status.isRetweet()) {
			// A retweet is looked up under its original's id.
			status = status.getRetweetedStatus();
		}
		return find(status.getId()) != null;
	}
}
