/*
 * Queues text and image notifications and shows them one at a time on the Handler's thread, using
 * a single-thread scheduled executor that speeds up as the backlog grows. Each show overload adds
 * an item and starts the repeating task if none is running. The task removes one item per tick
 * and, from how many remain, reschedules itself every 100, 300 or 1000 ms; it cancels itself when
 * the queue is empty. The Toast and its views are built once in the constructor and kept in static
 * fields, and addRecent counts repeated ids, which showing reports on.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nu.welriza.moonstrike.sub.R;

public class TwitterNotification {
	private static Context context = MoonStrikeApplication.getInstance();
	private static Handler mHandler = new Handler();
	private static Queue<NotifiableItem> mQueue = new LinkedList<NotifiableItem>();
	
	/**
	 * Period in milliseconds of the current schedule; the task compares against it so it only
	 * reschedules when the rate band changes.
	 */
	private int mPeriod = NORMAL;
	private ScheduledExecutorService mService = new ScheduledThreadPoolExecutor(1);
	private ScheduledFuture<?> mFuture;
	private Runnable mTask;
	public static final int FASTEST = 100;
	public static final int FAST = 300;
	public static final int NORMAL = 1000;

	public static View sLayout;
	public static View sTextLayout;
	public static TextView sMessageView;
	public static TextView sTweet;
	public static TextView sTextmessage;
	public static ImageView sImageView;
	public static Toast sToast;
	
	/**
	 * Number of consecutive addRecent calls that repeated mCountingId; reset to 0 on any new id.
	 */
	private int mSameCount;
	private long mCountingId;

	private static TwitterNotification instance;

	/**
	 * Lazily creates the single instance; the context argument is used only on the first call and
	 * ignored afterwards.
	 */
	public static synchronized TwitterNotification getInstance (Context context) {
		if (instance == null) {
			instance = new TwitterNotification(context);
		}

		return instance;
	}

	private TwitterNotification (Context context) {
		this.context = context;
		this.mPeriod = NORMAL;
		LayoutInflater inflater = LayoutInflater.from(context);
		sLayout = inflater.inflate(R.layout.toast_fav_layout, null);
		sTextLayout = inflater.inflate(R.layout.toast_text_layout, null);
		sMessageView = (TextView)sLayout.findViewById(R.id.main_message);
		sTweet = (TextView)sLayout.findViewById(R.id.tweet);
		sImageView = (ImageView)sLayout.findViewById(R.id.icon);
		sTextmessage = (TextView)sTextLayout.findViewById(R.id.message);
		sToast = new Toast(context);
		sToast.setDuration(Toast.LENGTH_SHORT);
		
		// Runs on the single executor thread; each run shows at most one queued item, then picks
		// the next period from how many items remain. It holds this object's lock, as show does,
		// so the queue and the schedule are never changed by both at once.
		mTask = new Runnable() {
			public void run() {
				synchronized (TwitterNotification.this) {
					if ( mQueue.isEmpty() ) {
						// Cancelling leaves mFuture done, so the next show call starts a fresh
						// schedule at NORMAL.
						mFuture.cancel(true);
					}
					else {
						// Peeks without removing; the item is captured final so the posted
						// Runnable can show it.
						final NotifiableItem item = mQueue.element();
						// Runs item.show on the Handler's thread rather than on the executor
						// thread.
						mHandler.post(new Runnable() {
							public void run() {
								item.show();
							}
						});
						mQueue.remove();
						// Adjust the display rate to the number of queued items
						if ( mQueue.size() >= 20 && mPeriod != FASTEST ) {
							mFuture.cancel(true);
							mFuture = mService.scheduleAtFixedRate(mTask, 
									mPeriod, FASTEST, TimeUnit.MILLISECONDS);
							mPeriod = FASTEST;
						}
						else if ( mQueue.size() < 20 && mQueue.size() >= 5 && mPeriod != FAST ) {
							mFuture.cancel(true);
							mFuture = mService.scheduleAtFixedRate(mTask, 
									mPeriod, FAST, TimeUnit.MILLISECONDS);
							mPeriod = FAST;
						}
						else if ( mQueue.size() < 5 && mPeriod != NORMAL ) {
							mFuture.cancel(true);
							mFuture = mService.scheduleAtFixedRate(mTask, 
									mPeriod, NORMAL, TimeUnit.MILLISECONDS);
							mPeriod = NORMAL;
						}
					}
				}
			}
		};
	}
	
	/**
	 * Shows the message once, on the sixth consecutive call with the same id: the first call
	 * stores the id, and the next five raise mSameCount to 5. Further repeats don't show it again
	 * because the test is ==.
	 */
	public void addRecent ( long id ) {
		if ( id == mCountingId ) {
			mSameCount++;
			if ( mSameCount == 5 ) {
				show( context.getText(R.string.start_invisible) );
			}
		}
		else {
			mSameCount = 0;
		}
		mCountingId = id;
	}
	
	/**
	 * The user sees only the generic error text; the message itself goes to the debug log under
	 * the tag "error".
	 */
	public void error ( String message ) {
		show( context.getText(R.string.error) );
		Log.d("error", message);
	}
	
	/**
	 * Holds the same lock as the task; with no live schedule it starts one at NORMAL with zero
	 * delay, so the first item shows at once.
	 */
	public synchronized void show ( CharSequence text ) {
		mQueue.add( new NotifiableText(text) );
		if ( mFuture == null || mFuture.isDone() ) {
        	mPeriod = NORMAL;
			mFuture = mService.scheduleAtFixedRate(mTask, 
	        		0, mPeriod, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Same scheduling as the text overload; the four arguments go unchanged into a
	 * NotifiableImage.
	 */
	public synchronized void show ( String url, CharSequence main_message, CharSequence message, int num ) {
		mQueue.add( new NotifiableImage(url, main_message, message, num) );
		if ( mFuture == null || mFuture.isDone() ) {
			mPeriod = NORMAL;
			mFuture = mService.scheduleAtFixedRate(mTask, 
        		0, mPeriod, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * True until five repeats of one id have been counted; stays false until addRecent sees a
	 * different id.
	 */
	public boolean showing () {
		if ( mSameCount < 5 ) {
			return true;
		}
		return false;
	}
}
