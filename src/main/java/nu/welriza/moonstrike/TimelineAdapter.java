package nu.welriza.moonstrike;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import twitter4j.Status;

/**
 * Rows of a StatusList drawn by a StatusView (or a HistoryView). A row whose id is at or below
 * the last read id is drawn as old.
 */
public class TimelineAdapter extends BaseAdapter {

	protected StatusList mStatuses;
	protected StatusView mStatusView;
	/**
	 * A row whose id is at or below this is drawn as read.
	 */
	protected long mLastTweetId;

	public TimelineAdapter(StatusList statuses, StatusView statusView, long lastReadId) {
		mStatuses = statuses;
		mStatusView = statusView;
		mLastTweetId = lastReadId;
	}

	public void setLastTweetId(long id) {
		mLastTweetId = id;
	}

	/**
	 * Whether showing the last rows should load older tweets: the History page has no footer and
	 * no loader of older tweets, so it never pages.
	 */
	public boolean autopaging() {
		return !(mStatuses instanceof HistoryList);
	}

	@Override
	public int getCount() {
		return mStatuses.size();
	}

	@Override
	public Object getItem(int position) {
		return mStatuses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so the ids shift when tweets are added at the top.
		return position;
	}

	/**
	 * The row type alternates 0 and 1 counted from the end of the list, so a row keeps its colour
	 * when newer tweets are added at the top.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Status status = mStatuses.get(position);
		// With 5 rows the bottom row (position 4) gets (5-4)%2 = 1; after a new top row it is
		// position 5 of 6 and still gets 1.
		return mStatusView.get(convertView, status, (mStatuses.size() - position) % 2,
				status.getId() <= mLastTweetId);
	}
}
