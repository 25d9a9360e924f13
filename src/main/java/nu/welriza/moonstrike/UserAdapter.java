package nu.welriza.moonstrike;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import twitter4j.User;

/**
 * Rows of a FriendList drawn by a UserView. A user whose latest tweet is at or below the last
 * read id is drawn as old. The list grows at its end, so the row type alternates from the top.
 */
public class UserAdapter extends BaseAdapter {

	/**
	 * The list is read on every call, so the adapter shows it as it stands when the list view
	 * asks.
	 */
	private FriendList mUsers;
	private UserView mUserView;
	private long mLastTweetId;

	public UserAdapter(FriendList users, UserView userView, long lastReadId) {
		mUsers = users;
		mUserView = userView;
		mLastTweetId = lastReadId;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids are not stable when the list grows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = mUsers.get(position);
		// A user with no latest status is never drawn as old.
		boolean old = user.getStatus() != null && user.getStatus().getId() <= mLastTweetId;
		// position % 2 is 0 or 1, so rows alternate between two looks counted from the top.
		return mUserView.get(convertView, user, position % 2, old);
	}
}
