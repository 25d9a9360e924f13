package nu.welriza.moonstrike;

import android.app.Activity;

import twitter4j.Status;
import twitter4j.User;

/**
 * Base of the screens that show timelines. Command and Icon work through it: the status the last
 * command acted on, and a redraw of the lists after favorites or icons change.
 */
public abstract class TimelineActivity extends Activity {

	public abstract Status getLastStatus();

	public abstract void setLastStatus(Status status);

	/**
	 * Called on the UI thread.
	 */
	public abstract void updateTimeline();

	/**
	 * Stream events that only the main screen handles; UserStreamListenerImpl calls them off the
	 * UI thread.
	 */
	public void onUnblock(User source, User unblockedUser) {
	}

	/**
	 * Empty by default, so other screens ignore these events; an override runs off the UI thread
	 * and must post its view work.
	 */
	public void onUnfavorite(User source, User target, Status unfavoritedStatus) {
	}
}
