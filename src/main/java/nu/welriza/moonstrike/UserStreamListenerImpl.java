/*
 * Fans twitter4j user-stream events out to up to two receivers kept in volatile fields: the main
 * screen, and a second screen that receives only statuses, status deletion notices, favorites,
 * follows and blocks. sub() treats the second screen as absent when it is the same object as the
 * main one, so a screen registered both ways sees each event once. Those five methods read both
 * receivers into locals before checking them, so a setActivity or finishActivity call on another
 * thread cannot clear one between its null check and its call. Stall warnings are dropped without
 * any handling.
 */
package nu.welriza.moonstrike;

import nu.welriza.moonstrike.activity.MoonStrikeActivity;

import twitter4j.DirectMessage;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamListener;

/**
 * The one listener on the user stream. Every event goes to the main screen; statuses and the
 * other MyUserStreamInterface events also go to the screen set with setActivity when that is
 * another one (the compose screen's preview). Calls are made on the stream's thread: the
 * receivers post their view work to their own Handler.
 */
public class UserStreamListenerImpl implements UserStreamListener {
	private static UserStreamListenerImpl instance;

	/**
	 * Volatile so that a screen set on the UI thread is seen by the stream thread without any
	 * locking.
	 */
	private volatile MoonStrikeActivity mMainActivity;
	/**
	 * Compared by reference with mMainActivity in sub(); null while no second screen is attached.
	 */
	private volatile MyUserStreamInterface mActivity;

	/**
	 * Private, so getInstance is the only way to obtain a listener and every screen registers on
	 * the same object.
	 */
	private UserStreamListenerImpl() {
	}

	/**
	 * Synchronized on the class so two stream threads asking at once still share the single lazily
	 * built listener.
	 */
	public static synchronized UserStreamListenerImpl getInstance() {
		if (instance == null) {
			instance = new UserStreamListenerImpl();
		}
		return instance;
	}

	/**
	 * The main screen receives every forwarded event, including the many events that only it
	 * handles.
	 */
	public void setMainActivity(MoonStrikeActivity activity) {
		mMainActivity = activity;
	}

	/**
	 * Passing the main screen here as well causes no double delivery, because sub() then returns
	 * null.
	 */
	public void setActivity(MyUserStreamInterface activity) {
		mActivity = activity;
	}

	/**
	 * Detaches the current screen; only the main screen gets events until setActivity is called
	 * again.
	 */
	public void finishActivity() {
		mActivity = null;
	}

	/**
	 * The current screen when it is not the main one, else null, so that nothing is handed on
	 * twice.
	 */
	private MyUserStreamInterface sub() {
		// The volatile field is read once, so the comparison and the returned value refer to the
		// same object.
		MyUserStreamInterface activity = mActivity;
		// Example: with main M and activity M this gives null; with main M and activity T it gives
		// T; with no main screen set and activity T it also gives T, since T is not null.
		return activity == mMainActivity ? null : activity;
	}

	public void onStatus(Status status) {
		MoonStrikeActivity main = mMainActivity;
		MyUserStreamInterface sub = sub();
		// The main screen is always notified before the second screen.
		if (main != null) main.onStatus(status);
		if (sub != null) sub.onStatus(status);
	}

	public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
		MoonStrikeActivity main = mMainActivity;
		MyUserStreamInterface sub = sub();
		if (main != null) main.onDeletionNotice(statusDeletionNotice);
		if (sub != null) sub.onDeletionNotice(statusDeletionNotice);
	}

	public void onFavorite(User source, User target, Status favoritedStatus) {
		MoonStrikeActivity main = mMainActivity;
		MyUserStreamInterface sub = sub();
		if (main != null) main.onFavorite(source, target, favoritedStatus);
		if (sub != null) sub.onFavorite(source, target, favoritedStatus);
	}

	public void onFollow(User source, User followedUser) {
		MoonStrikeActivity main = mMainActivity;
		MyUserStreamInterface sub = sub();
		if (main != null) main.onFollow(source, followedUser);
		if (sub != null) sub.onFollow(source, followedUser);
	}

	public void onBlock(User source, User blockedUser) {
		MoonStrikeActivity main = mMainActivity;
		MyUserStreamInterface sub = sub();
		if (main != null) main.onBlock(source, blockedUser);
		if (sub != null) sub.onBlock(source, blockedUser);
	}

	/**
	 * From here on, events reach the main screen only; the second screen's interface receives none
	 * of them.
	 */
	public void onUnblock(User source, User unblockedUser) {
		if (mMainActivity != null) mMainActivity.onUnblock(source, unblockedUser);
	}

	public void onUnfavorite(User source, User target, Status unfavoritedStatus) {
		if (mMainActivity != null) mMainActivity.onUnfavorite(source, target, unfavoritedStatus);
	}

	/**
	 * Direct-message deletion, unlike the status deletion notice above, reaches the main screen
	 * only.
	 */
	public void onDeletionNotice(long directMessageId, long userId) {
		if (mMainActivity != null) mMainActivity.onDeletionNotice(directMessageId, userId);
	}

	public void onFriendList(long[] friendIds) {
		if (mMainActivity != null) mMainActivity.onFriendList(friendIds);
	}

	public void onDirectMessage(DirectMessage directMessage) {
		if (mMainActivity != null) mMainActivity.onDirectMessage(directMessage);
	}

	public void onUserListMemberAddition(User addedMember, User listOwner, UserList list) {
		if (mMainActivity != null) mMainActivity.onUserListMemberAddition(addedMember, listOwner, list);
	}

	public void onUserListMemberDeletion(User deletedMember, User listOwner, UserList list) {
		if (mMainActivity != null) mMainActivity.onUserListMemberDeletion(deletedMember, listOwner, list);
	}

	public void onUserListSubscription(User subscriber, User listOwner, UserList list) {
		if (mMainActivity != null) mMainActivity.onUserListSubscription(subscriber, listOwner, list);
	}

	public void onUserListUnsubscription(User subscriber, User listOwner, UserList list) {
		if (mMainActivity != null) mMainActivity.onUserListUnsubscription(subscriber, listOwner, list);
	}

	public void onUserListCreation(User listOwner, UserList list) {
		if (mMainActivity != null) mMainActivity.onUserListCreation(listOwner, list);
	}

	public void onUserListUpdate(User listOwner, UserList list) {
		if (mMainActivity != null) mMainActivity.onUserListUpdate(listOwner, list);
	}

	public void onUserListDeletion(User listOwner, UserList list) {
		if (mMainActivity != null) mMainActivity.onUserListDeletion(listOwner, list);
	}

	public void onUserProfileUpdate(User updatedUser) {
		if (mMainActivity != null) mMainActivity.onUserProfileUpdate(updatedUser);
	}

	public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
		if (mMainActivity != null) mMainActivity.onTrackLimitationNotice(numberOfLimitedStatuses);
	}

	public void onScrubGeo(long userId, long upToStatusId) {
		if (mMainActivity != null) mMainActivity.onScrubGeo(userId, upToStatusId);
	}

	/**
	 * Stall warnings are neither forwarded nor logged.
	 */
	public void onStallWarning(StallWarning warning) {
		// not need
	}

	/**
	 * Stream errors go to the main screen; when no main screen is set they are dropped.
	 */
	public void onException(Exception ex) {
		if (mMainActivity != null) mMainActivity.onException(ex);
	}
}
