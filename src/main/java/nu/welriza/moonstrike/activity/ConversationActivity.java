/*
 * Shows a conversation thread that starts from the status passed in the launching intent's extras.
 * It puts that status in mStatusList, then fetches the status it replies to on a background task,
 * appends it, and repeats until a status has no reply id, so the list grows by one parent at a
 * time. A one-page ViewPager holds the ListView, whose adapter reads the same mStatusList, and
 * updateTimeline refreshes it while keeping the scroll offset. Taps and long taps run a command
 * chosen by the fifth of the screen width where the finger went down, which onTouch records before
 * the click callbacks fire. reset applies display density and theme colours on create, on
 * configuration change and on return from settings.
 */
package nu.welriza.moonstrike.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.viewpagerindicator.TitlePageIndicator;

import nu.welriza.moonstrike.Account;
import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.Command;
import nu.welriza.moonstrike.ConversationAdapter;
import nu.welriza.moonstrike.Icon;
import nu.welriza.moonstrike.Level;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.StatusList;
import nu.welriza.moonstrike.StatusView;
import nu.welriza.moonstrike.TimelineActivity;
import nu.welriza.moonstrike.TimelineAdapter;
import nu.welriza.moonstrike.TwitterNotification;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Twitter;

public class ConversationActivity extends TimelineActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnTouchListener {
	/**
	 * Shared with Command and the title indicator; the save menu item saves it and shows its
	 * experience.
	 */
	Level level;
	static final ThreadPolicy threadPolicy = new ThreadPolicy();
	private Command command;
	private StatusView statusView;

	private TimelineAdapter twitterAdapter;
	private ListView listView;
	private Icon icon = Icon.getInstance();
	twitter4j.Status lastStatus = null;
	private Handler mHandler = new Handler();
	private Button mMenuButton;
	private TwitterNotification twitterNotification;
	private AccountManager mAccountManager;
	private Account mAccount;
	private TitlePageIndicator mIndicator;
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	/**
	 * Backing list for the adapter: list row i is mStatusList.get(i), and each fetched parent is
	 * appended after its reply.
	 */
	private StatusList mStatusList = new StatusList();
	/**
	 * Replaced in onCreate by the default account's screen name, which is passed to statusView and
	 * used in a menu link.
	 */
	String myName = "null";
	/**
	 * Column 0 to 4 from the last ACTION_DOWN, read by both click handlers to pick left, centre or
	 * right commands.
	 */
	private int touchPosition;
	/**
	 * Width in pixels, refreshed in reset and used to turn a touch X into a column.
	 */
	private int deviceWidth;
	private Twitter twitter  = null;

	/**
	 * Posts the notification through mHandler because this is also called from doInBackground on a
	 * worker thread; the log call runs on the caller's thread.
	 */
	private void error(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				twitterNotification.show(getText(R.string.error));
			}
		});
		Log.d("error", message);
	}

	// Loads the icon and follows the reply chain one status at a time
	private void getInReplyTo(twitter4j.Status status) {
		String imageUri;
		// For a retweet the original author's icon is loaded instead of the retweeter's.
		if (status.isRetweet()) {
			imageUri = status.getRetweetedStatus().getUser()
					.getProfileImageURL();
		} else {
			imageUri = status.getUser().getProfileImageURL();
		}

		icon.load(imageUri, this);
		// An id of 0 or less ends the chain; otherwise the task's onPostExecute calls back into
		// this method, so each chain has one fetch in flight at a time.
		if (status.getInReplyToStatusId() > 0) {
			try {
				new DownloadTweetTask().execute(status);
			} catch (Exception e) {
				error(e.getMessage());
			}
		}
	}

	/**
	 * Dip.set must run before the Dip.getInt and Dip.getFloat calls below, since those sizes are
	 * scaled by the density it stores.
	 */
	private void reset() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		deviceWidth = metrics.widthPixels;
		Dip.set(metrics.scaledDensity);

		command.setStreaming(true);
		int theme = Setting.getTheme();
		statusView.initializeSetting();
		listView.setFastScrollEnabled(Setting.fastScroll());

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LLayout);
		mIndicator.setFooterLineHeight(Dip.getInt(1));
		mIndicator.setFooterIndicatorHeight(Dip.getInt(2));
		mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		mIndicator.setTitlePadding(Dip.getInt(30));
		mIndicator.setTextSize(Dip.getFloat(12));
		mIndicator.setSelectedBold(true);

		// Any theme other than WHITE or BLACK leaves backgrounds, indicator colours, divider and
		// menu icon as they were.
		if (theme == Setting.WHITE) {
			linearLayout.setBackgroundColor(Color.WHITE);
			mIndicator.setTextColor(Color.rgb(0x80, 0x80, 0x80));
			mIndicator.setFooterColor(Color.rgb(0x00, 0x99, 0xcc));
			mIndicator.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
			mIndicator.setSelectedColor(Color.WHITE);
			listView.setDivider(getResources().getDrawable(R.drawable.listview_white_divider));
			mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
		} else if (theme == Setting.BLACK) {
			linearLayout.setBackgroundColor(Color.BLACK);
			mIndicator.setBackgroundColor(Color.rgb(0x00, 0x23, 0x37));
			mIndicator.setFooterColor(Color.rgb(0x00, 0x99, 0xcc));
			mIndicator.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			mIndicator.setSelectedColor(Color.WHITE);
			listView.setDivider(getResources().getDrawable(R.drawable.listview_black_divider));
			mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		}
	}
	
	public twitter4j.Status getLastStatus() {
		return lastStatus;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from settings reapplies theme and display values whatever the result code; a
		// REQUEST_TEXT result changes nothing here.
		if (resultCode == RESULT_OK && requestCode == Setting.REQUEST_TEXT) {

		} else if (requestCode == Setting.REQUEST_PREF) {
			reset();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		reset();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, and reset has to come after
		// mIndicator, listView, statusView, command and mMenuButton exist, because it dereferences
		// each of them.
		super.onCreate(savedInstanceState);
		Util.setGPU(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		twitterNotification = TwitterNotification.getInstance(this);
		this.mAccountManager = new AccountManager(this);
		this.mAccount = this.mAccountManager.getDefaultAccount();
		this.twitter= Util.createAccountTwitter(this.mAccount);
		setContentView(R.layout.conversation);

		statusView = new StatusView(this, icon);
		statusView.setShowDay(true);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(1);

		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setCurrentItem(1);
		
		level = new Level(getApplicationContext(), mIndicator , twitterNotification);
	
		// Built in code rather than from the layout; MyPagerAdapter adds this same view as its
		// only page.
		listView = new ListView(this);
		// Registering the touch listener lets ACTION_DOWN set touchPosition before the list
		// reports the click.
		listView.setOnTouchListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		listView.setDividerHeight(0);

		twitterAdapter = new ConversationAdapter(mStatusList, statusView, -1);
		listView.setAdapter(twitterAdapter);

		command = new Command(this, level, statusView, twitterNotification, this,
				mAccountManager);
		command.setTwitter(twitter);

		mMenuButton = (Button) findViewById(R.id.MenuButton);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPopupMenu(v);
			}
		});

		reset();

		myName = mAccount.getScreenName();
		statusView.setMyName(myName);

		// Without extras the list stays empty and no reply chain is fetched.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			twitter4j.Status status = (twitter4j.Status) bundle.get("status");
			mStatusList.clear();
			mStatusList.add(status);
			updateTimeline();
			getInReplyTo(status);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void openPopupMenu(View anchor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PopupMenu popup = new PopupMenu(this, anchor);
			onCreateMenu(popup.getMenuInflater(), popup.getMenu());
			onPrepareOptionsMenu(popup.getMenu());
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
		} else {
			openOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateMenu(getMenuInflater(), menu);
	}

	/**
	 * Shared by onCreateOptionsMenu and openPopupMenu so both menus show the same items.
	 */
	public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.shootingstar_menu, menu);
		return true;
	}

	/**
	 * The position indexes mStatusList directly. Example: a tap at x=150 on a 720-pixel screen
	 * gives column 1, so the centre command runs.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final twitter4j.Status status = mStatusList.get(position);
		switch(touchPosition) {
		case 0:
			command.execute(Setting.getLeftCommand(), status);
			break;
		case 4:
			command.execute(Setting.getRightCommand(), status);
			break;
		default:
			command.execute(Setting.getCenterCommand(), status);
		}

	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also run for it.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		final twitter4j.Status status = mStatusList.get(position);
		switch(touchPosition) {
		case 0:
			command.execute(Setting.getLeftLongCommand(), status);
			break;
		case 4:
			command.execute(Setting.getRightLongCommand(), status);
			break;
		default:
			command.execute(Setting.getCenterLongCommand(), status);
		}	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not listed below do nothing, and the method returns true in every case.
		int id = item.getItemId();

		if (id == R.id.menu_write) {
			command.tweet("", TweetActivity.FIRST);
		} else if (id == R.id.menu_setting) {
			startActivityForResult(new Intent(this, SettingActivity.class), Setting.REQUEST_PREF);
		} else if (id == R.id.menu_favstar) {
			try {
				command.openURL("http://favstar.fm/users/" + myName + "/recent");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.menu_connect) {
			twitterNotification.show(getString(R.string.cannot));
		} else if (id == R.id.menu_hoge) {
			command.bals();
			twitterNotification.show(getText(R.string.epsilon_man));
		} else if (id == R.id.menu_save) {
			level.save();
			level.showExp();
		}
		return true;
	}

	/**
	 * Runs the network request off the UI thread; on failure it reports the error and returns
	 * null, and onPostExecute then stops the chain.
	 */
	public class DownloadTweetTask extends
			AsyncTask<twitter4j.Status, Void, twitter4j.Status> {

		@Override
		protected twitter4j.Status doInBackground(twitter4j.Status... params) {
			twitter4j.Status result = null;
			try {
				// params[0] is the reply, and its in-reply-to id names the parent to fetch.
				result = twitter.showStatus(params[0].getInReplyToStatusId());
			} catch (Exception e) {
				error(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(twitter4j.Status status) {
			// Appends the parent, refreshes the list, then recurses to fetch the next parent up.
			if (status != null) {
				mStatusList.add(status);
				updateTimeline();
				getInReplyTo(status);
			}
		}
	}

	public void setLastStatus(twitter4j.Status status) {
		lastStatus = status;
	}

	/**
	 * Keeps the viewport steady while rows are appended. Example: if row 3 is first visible with
	 * its top at -40, setSelectionFromTop(3, -40) restores it after the refresh; a top of 0 needs
	 * no restore.
	 */
	public void updateTimeline() {
		try {
			if (listView.getChildCount() != 0) {
				int top = listView.getChildAt(0).getTop();
				int firstVisiblePosition = listView.getFirstVisiblePosition();
				twitterAdapter.notifyDataSetChanged();
				if (top != 0) {
					listView.setSelectionFromTop(firstVisiblePosition, top);
				}
			} else {
				twitterAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			this.error(e.getMessage());
		}
	}

	/**
	 * One page whose view is the shared listView, titled with the conversation string.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(R.string.show_conversation);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(listView, 0);
			return listView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so identity comparison is enough.
			return view == object;
		}
	}

	/**
	 * Returns false so the ListView still handles scrolling and clicks. Example: x=600 on a
	 * 720-pixel screen gives 600/720*100/20 = 4.17, truncated to 4, the right column.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Screen width split into five columns: 0 is left, 4 is right
			touchPosition = (int) (event.getX() / deviceWidth * 100.0F / 20.0F);
			break;
		default:
		}
		return false;
	}

}
