package nu.welriza.moonstrike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.User;

/**
 * The users of the following / follower tab. The ids come all at once from the API, and the users
 * are looked up in pages of at most 100 ids, the most users/lookup takes.
 */
public class FriendList {

	private static final int LOOKUP_LIMIT = 100;

	private final List<User> mUsers = new ArrayList<User>();
	private long[] mIds = new long[0];
	private int mNext = 0;
	/** Ids already handed out, so ids fetched again after the last page start with the new ones. */
	private final Set<Long> mRequested = new HashSet<Long>();

	public synchronized void setUserId(long[] ids) {
		List<Long> rest = new ArrayList<Long>();
		for (long id : ids) {
			// Ids already handed out are dropped, so after a refetch the first id handed out is a
			// new one.
			if (!mRequested.contains(id)) {
				rest.add(id);
			}
		}
		mIds = new long[rest.size()];
		for (int i = 0; i < mIds.length; i++) {
			mIds[i] = rest.get(i);
		}
		mNext = 0;
	}

	public synchronized boolean hasNextData() {
		return mNext < mIds.length;
	}

	public synchronized long[] getNextUsersId() {
		// At most LOOKUP_LIMIT per call: 250 ids give 100, 100 and 50. Once all are out, count is
		// 0 and an empty array is returned.
		int count = Math.min(LOOKUP_LIMIT, mIds.length - mNext);
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = mIds[mNext++];
			mRequested.add(ids[i]);
		}
		return ids;
	}

	public synchronized void add(int index, User user) {
		mUsers.add(index, user);
	}

	public synchronized User get(int index) {
		return mUsers.get(index);
	}

	public synchronized int size() {
		return mUsers.size();
	}

	/** Empties the users and the ids, so the next load fetches the ids again. */
	public synchronized void clear() {
		mUsers.clear();
		mIds = new long[0];
		mNext = 0;
		mRequested.clear();
	}
}
