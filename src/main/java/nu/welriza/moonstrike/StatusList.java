package nu.welriza.moonstrike;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import twitter4j.Status;

/**
 * A list of statuses, newest first as the timelines keep it. The favorite marks, the selection of
 * select mode and getById are static, so they are shared by every list of the app.
 */
public class StatusList {

	/** Every list made so far; a list that is no longer used drops out with its last reference. */
	private static final List<WeakReference<StatusList>> sLists = new ArrayList<WeakReference<StatusList>>();
	/**
	 * Keyed by status id for all lists at once; an id never put reads as false. Entries are never
	 * removed here.
	 */
	private static final Map<Long, Boolean> sFavorites = new HashMap<Long, Boolean>();
	/** Selected status ids in the order they were picked, which is the order of the reply text. */
	private static final LinkedHashSet<Long> sSelected = new LinkedHashSet<Long>();

	private final List<Status> mStatuses = new ArrayList<Status>();

	public StatusList() {
		synchronized (sLists) {
			// Registered so getById can search this list; the weak reference lets the list be
			// collected once nothing else holds it.
			sLists.add(new WeakReference<StatusList>(this));
		}
	}

	public void add(Status status) {
		add(size(), status);
	}

	/**
	 * A status that comes already favorited is marked here; for a retweet the mark goes on both the
	 * retweet and its original, as Command.fave does.
	 */
	public void add(int index, Status status) {
		// Marks are only set to true here; an earlier mark stays until putFavorite(id, false).
		if (status.isFavorited() || (status.isRetweet() && status.getRetweetedStatus().isFavorited())) {
			putFavorite(status.getId(), true);
			if (status.isRetweet()) {
				putFavorite(status.getRetweetedStatus().getId(), true);
			}
		}
		// Only the list change is locked, so this list's lock and sFavorites are never held
		// together here.
		synchronized (this) {
			mStatuses.add(index, status);
		}
	}

	public synchronized Status get(int index) {
		return mStatuses.get(index);
	}

	public synchronized int size() {
		return mStatuses.size();
	}

	public synchronized void clear() {
		mStatuses.clear();
	}

	/** Removes the status with this id; true when one was held. */
	public synchronized boolean delete(long id) {
		boolean deleted = false;
		for (Iterator<Status> it = mStatuses.iterator(); it.hasNext();) {
			// Removes every entry with this id, not just the first one.
			if (it.next().getId() == id) {
				it.remove();
				deleted = true;
			}
		}
		return deleted;
	}

	/**
	 * getById calls this while holding sLists, so the lock order is sLists first, then the list.
	 */
	synchronized Status find(long id) {
		for (Status status : mStatuses) {
			if (status.getId() == id) {
				return status;
			}
		}
		return null;
	}

	/** The status with this id from any list held, or null. */
	public static Status getById(long id) {
		// Lists are searched in the order they were made; the first list holding the id wins.
		synchronized (sLists) {
			for (Iterator<WeakReference<StatusList>> it = sLists.iterator(); it.hasNext();) {
				StatusList list = it.next().get();
				if (list == null) {
					// A collected list leaves sLists only here.
					it.remove();
					continue;
				}
				Status status = list.find(id);
				if (status != null) {
					return status;
				}
			}
		}
		return null;
	}

	public static void putFavorite(long id, boolean favorited) {
		synchronized (sFavorites) {
			sFavorites.put(id, favorited);
		}
	}

	public static boolean isFavorited(long id) {
		synchronized (sFavorites) {
			Boolean favorited = sFavorites.get(id);
			return favorited != null && favorited;
		}
	}

	public static void putSelection(long id, boolean selected) {
		synchronized (sSelected) {
			if (selected) {
				sSelected.add(id);
			} else {
				sSelected.remove(id);
			}
		}
	}

	public static boolean isSelected(long id) {
		synchronized (sSelected) {
			return sSelected.contains(id);
		}
	}

	public static void clearSelected() {
		synchronized (sSelected) {
			sSelected.clear();
		}
	}

	public static boolean isSelectedEmpty() {
		synchronized (sSelected) {
			return sSelected.isEmpty();
		}
	}

	/** The selected statuses still held in some list, in the order they were selected. */
	public static List<Status> getSelectedStatuses() {
		List<Long> ids;
		synchronized (sSelected) {
			// Copied under the lock, so getById runs without holding sSelected.
			ids = new ArrayList<Long>(sSelected);
		}
		List<Status> selected = new ArrayList<Status>();
		for (long id : ids) {
			Status status = getById(id);
			// An id that no list holds any more is skipped but stays selected.
			if (status != null) {
				selected.add(status);
			}
		}
		return selected;
	}
}
