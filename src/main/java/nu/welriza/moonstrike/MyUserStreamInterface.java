package nu.welriza.moonstrike;

import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.User;

/**
 * Stream callbacks of a screen registered with UserStreamListenerImpl. They are called on the
 * stream's thread, so implementations post any view work to their own Handler.
 */
public interface MyUserStreamInterface {
	void onStatus(Status status);

	/**
	 * Carries the id of the deleted status and the id of its user.
	 */
	void onDeletionNotice(StatusDeletionNotice statusDeletionNotice);

	/**
	 * source favorited status, which belongs to target.
	 */
	void onFavorite(User source, User target, Status status);

	void onFollow(User source, User followedUser);

	void onBlock(User source, User blockedUser);

	/** A retweet; source retweeted a status of retweetedUser. */
	void onRetweet(User source, User retweetedUser, Status retweet);

	/** A status that mentions the user. */
	void onReply(User source, Status status);

	/** A status with the same text as the user's last one. */
	void onSteal(User source, Status status);
}
