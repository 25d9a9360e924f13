package nu.welriza.moonstrike;

import android.view.View;
import android.view.ViewGroup;

import twitter4j.Status;

/**
 * The reply chain of ConversationActivity and StatusActivity. The chain grows at its end, so the
 * row type alternates counted from the top, and a row keeps its colour as older replies come in.
 */
public class ConversationAdapter extends TimelineAdapter {

	public ConversationAdapter(StatusList statuses, StatusView statusView, long lastReadId) {
		super(statuses, statusView, lastReadId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Status status = mStatuses.get(position);
		// Counted from the top, unlike TimelineAdapter, so the first reply is always type 0 as the
		// chain grows below it.
		return mStatusView.get(convertView, status, position % 2, status.getId() <= mLastTweetId);
	}
}
