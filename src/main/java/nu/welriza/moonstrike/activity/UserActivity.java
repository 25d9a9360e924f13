/*
 * Shows one account's profile as a header of counts, name, location, link, bio and relationship,
 * above a list that pages through that account's tweets, favorites, followings or followers.
 * Network calls run on plain threads and post their results through mHandler to the main thread,
 * where the lists, adapters and header views are changed. A tab tap sets mSelectedTab, clears the
 * matching list, swaps the list adapter and calls loadSelectedData, which hands off to one of four
 * loaders that share the footer's LOADING state as a busy flag. Row taps and long presses run
 * configurable commands picked by the touch zone that onTouch records. The follow button, menu and
 * dialogs change the relationship and mirror each result in the header labels.
 */
package nu.welriza.moonstrike.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import nu.welriza.moonstrike.Account;
import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.Command;
import nu.welriza.moonstrike.FriendList;
import nu.welriza.moonstrike.Icon;
import nu.welriza.moonstrike.Level;
import nu.welriza.moonstrike.RefreshFooterView;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.StatusList;
import nu.welriza.moonstrike.StatusView;
import nu.welriza.moonstrike.TimelineActivity;
import nu.welriza.moonstrike.TimelineAdapter;
import nu.welriza.moonstrike.TwitterNotification;
import nu.welriza.moonstrike.UserAdapter;
import nu.welriza.moonstrike.UserView;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * Serves as its own listener for list rows, list touches, header clicks and long clicks, so each
 * handler tells its sources apart by comparing the view or adapter against the stored fields.
 */
public class UserActivity extends TimelineActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {

	static final ThreadPolicy threadPolicy = new ThreadPolicy();
	/**
	 * Horizontal zone of the last ACTION_DOWN on the list, from 0 at the left edge to 4 at the
	 * right (5 only at the exact right edge); onItemClick and onItemLongClick read it to pick the
	 * left, center or right command.
	 */
	private int mTouchPosition;

	/**
	 * Tab identifiers held in mSelectedTab: FAVORITE and TWEET show statuses through
	 * mTwitterAdapter, while FOLLOWING and FOLLOWER show users through mUserAdapter.
	 */
	private static final int FAVORITE = 0;
	private static final int FOLLOWING = 1;
	private static final int FOLLOWER = 2;
	private static final int TWEET = 3;
	private int mSelectedTab;
	/**
	 * Counts tab switches. A page that was still loading when the tab changed belongs to the old
	 * tab, so its result is dropped and the new tab's load is not held back by it.
	 */
	private int mTabSwitches;
	private Command mCommand;
	private Twitter mTwitter;

	private AccountManager mAccountManager;
	private Account mAccount;

	private TextView mNumberOfTweetView;
	private TextView mNumberOfFollowView;
	private TextView mNumberOfFollowerView;
	private TextView mNumberOfFavoriteView;
	private TextView mUserNameView;
	private TextView mScreenNameView;
	private TextView mLocationView;
	private TextView mUrlView;
	private TextView mDescriptionView;
	private TextView mRelationView;
	private Button mFollowButton;

	private TextView mTitleUrlView;
	private TextView mTitleLocationView;
	private TextView mTitleDescriptionView;
	private TextView mTitleFavoriteView;
	private TextView mTitleFollowerView;
	private TextView mTitleFollowView;
	private TextView mTitleTweetView;

	/**
	 * Created on the main thread with the activity, so posted runnables run on the UI thread;
	 * every worker thread here hands its view changes to it.
	 */
	private Handler mHandler = new Handler();
	private Icon mIcon = Icon.getInstance();
	private ListView mListView;
	private ImageView mIconButton;

	private LinearLayout mLayoutTweet;
	private LinearLayout mLayoutFollow;
	private LinearLayout mLayoutFollower;
	private LinearLayout mLayoutFavorite;
	private LinearLayout mLayout;
	private Button mMenuButton;

	private StatusView mStatusView;
	private UserView mUserView;
	private TwitterNotification mTwitterNotification;
	private RefreshFooterView mFooterView;
	private User mUser;
	private String mUserScreenName;
	Level mLevel;
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	private TitlePageIndicator mIndicator;
	/**
	 * Only written by setLastStatus and read by getLastStatus within this class.
	 */
	Status mLastStatus = null;
	/**
	 * Backs both the tweet and the favorite tab; each switch to either tab clears it, so the two
	 * never share rows.
	 */
	private StatusList mStatusList = new StatusList();
	/**
	 * Backs both the following and the follower tab, holding the fetched ID list and the users
	 * looked up so far; each switch to either tab clears it.
	 */
	private FriendList mUserList = new FriendList();
	private TimelineAdapter mTwitterAdapter;
	private UserAdapter mUserAdapter;
	/**
	 * Screen width in pixels, refreshed by reset, used as the divisor when onTouch maps a touch to
	 * a zone.
	 */
	private int mDeviceWidth;
	/**
	 * Overwritten with the signed-in account's screen name in onCreate and handed to mStatusView.
	 */
	String mMyName = "null";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setGPU(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user);

		// The account and its client are built first, because Command below is given the same
		// client through setTwitter and every loader uses mTwitter.
		mAccountManager = new AccountManager(this);
		mAccount = mAccountManager.getDefaultAccount();
		mTwitter = Util.createAccountTwitter(mAccount);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(1);

		mIndicator = ((TitlePageIndicator) findViewById(R.id.indicator));
		mIndicator.setViewPager(mViewPager);
		mIndicator.setCurrentItem(1);

		mTwitterNotification = TwitterNotification.getInstance(this);
		mFooterView = new RefreshFooterView(this);
		mLevel = new Level(this, mIndicator, mTwitterNotification);

		// The header is inflated without a parent and later added as the first list row, so it
		// scrolls with the entries instead of staying fixed.
		LinearLayout userHeader = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.user_header, null);
		mNumberOfTweetView = ((TextView) userHeader
				.findViewById(R.id.number_of_tweet));
		mNumberOfFollowView = ((TextView) userHeader
				.findViewById(R.id.number_of_follow));
		mNumberOfFollowerView = ((TextView) userHeader
				.findViewById(R.id.number_of_follower));
		mNumberOfFavoriteView = ((TextView) userHeader
				.findViewById(R.id.number_of_favorite));
		mUserNameView = ((TextView) userHeader.findViewById(R.id.user_name));
		mScreenNameView = ((TextView) userHeader
				.findViewById(R.id.screen_name));
		mLocationView = ((TextView) userHeader.findViewById(R.id.location));
		mUrlView = ((TextView) userHeader.findViewById(R.id.url));
		mDescriptionView = ((TextView) userHeader
				.findViewById(R.id.description));

		mRelationView = ((TextView) userHeader.findViewById(R.id.relation));
		mTitleUrlView = ((TextView) userHeader.findViewById(R.id.title_url));
		mTitleLocationView = ((TextView) userHeader
				.findViewById(R.id.title_location));
		mTitleDescriptionView = ((TextView) userHeader
				.findViewById(R.id.title_description));
		mTitleFavoriteView = ((TextView) userHeader
				.findViewById(R.id.title_favorite));
		mTitleFollowerView = ((TextView) userHeader
				.findViewById(R.id.title_follower));
		mTitleFollowView = ((TextView) userHeader
				.findViewById(R.id.title_follow));
		mTitleTweetView = ((TextView) userHeader.findViewById(R.id.title_tweet));

		mFollowButton = ((Button) userHeader.findViewById(R.id.follow_button));
		mLayoutTweet = ((LinearLayout) userHeader
				.findViewById(R.id.layout_tweet));
		mLayoutFollow = ((LinearLayout) userHeader
				.findViewById(R.id.layout_follow));
		mLayoutFollower = ((LinearLayout) userHeader
				.findViewById(R.id.layout_follower));
		mLayoutFavorite = ((LinearLayout) userHeader
				.findViewById(R.id.layout_favorite));
		mLayout = ((LinearLayout) userHeader.findViewById(R.id.LLayout));
		mIconButton = ((ImageView) userHeader.findViewById(R.id.icon_button));
		mMenuButton = (Button) findViewById(R.id.MenuButton);

		// Every header control sends both clicks and long clicks here; onLongClick forwards to
		// onClick, so a long press on a tab or button acts like a tap.
		mFollowButton.setOnClickListener(this);
		mLayoutTweet.setOnClickListener(this);
		mLayoutFollow.setOnClickListener(this);
		mLayoutFollower.setOnClickListener(this);
		mLayoutFavorite.setOnClickListener(this);
		mIconButton.setOnClickListener(this);
		mFollowButton.setOnLongClickListener(this);
		mLayoutTweet.setOnLongClickListener(this);
		mLayoutFollow.setOnLongClickListener(this);
		mLayoutFollower.setOnLongClickListener(this);
		mLayoutFavorite.setOnLongClickListener(this);
		mIconButton.setOnLongClickListener(this);
		mDescriptionView.setOnLongClickListener(this);
		mMenuButton.setOnClickListener(this);
		mUrlView.setOnLongClickListener(this);
		// The list is built in code and placed into the pager by MyPagerAdapter.instantiateItem
		// instead of coming from the layout.
		mListView = new ListView(this);
		mListView.addHeaderView(userHeader);
		mListView.setOnTouchListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setHeaderDividersEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		mListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		mListView.setDividerHeight(0);
		mStatusView = new StatusView(this, mIcon);
		mStatusView.setShowDay(true);
		mUserView = new UserView(this, mIcon);
		// Both adapters exist from the start but only one is attached at a time; the tab handlers
		// swap them with setAdapter.
		mTwitterAdapter = new TimelineAdapter(mStatusList, mStatusView, -1);
		mUserAdapter = new UserAdapter(mUserList, mUserView, -1);
		mListView.setAdapter(mTwitterAdapter);
		mListView.addFooterView(mFooterView.getInstance());
		mCommand = new Command(this, mLevel, mStatusView, mTwitterNotification,
				this, mAccountManager);
		mCommand.setTwitter(mTwitter);

		// reset has to run after mCommand and every header view are assigned, because it calls
		// mCommand.setStreaming and colors those views.
		reset();
		mMyName = mAccount.getScreenName();
		mStatusView.setMyName(mMyName);

		Bundle extras = getIntent().getExtras();

		// When the caller passed a full User the header fills at once; otherwise only the screen
		// name is known, showUser runs on a worker thread and setContent is posted back. The
		// screen name is set synchronously in both branches, so the tab load and relation lookup
		// below start without waiting for the profile.
		if (extras != null) {
			if (extras.getBoolean("hasUserData", false)) {
				mUser = (User) extras.get("user");
				mUserScreenName = mUser.getScreenName();
				setContent(mUser);
			} else {
				mUserScreenName = extras.getString("screenName");
				new Thread(new Runnable() {
					public void run() {
						try {
							mUser = mTwitter.showUser(mUserScreenName);
							mHandler.post(new Runnable() {
								public void run() {
									setContent(mUser);
								}
							});
						} catch (Exception e) {
							error(e.getMessage());
						}

					}
				}).start();
			}
		}

		// The screen opens on the tweet tab, matching mTwitterAdapter being the adapter attached
		// above.
		mSelectedTab = TWEET;
		loadSelectedData(mUserScreenName);
		setRelation(mUserScreenName);
	}

	/**
	 * Safe to call from worker threads because the toast is posted to the main thread; the user
	 * only sees a generic error text, while the exception message goes to the debug log.
	 */
	private void error(String message) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(),
						getText(R.string.error), Toast.LENGTH_SHORT).show();
			}
		});
		Log.d("error", message);
	}

	/**
	 * Maps the selected tab to the adapter it shows; the row click handlers and updateTimeline use
	 * this to decide which list a position refers to.
	 */
	private BaseAdapter getAdapter() {
		return (mSelectedTab == FAVORITE || mSelectedTab == TWEET) ? mTwitterAdapter
				: mUserAdapter;
	}

	private void loadOldFavorite(String screenName) {
		// The footer's LOADING state acts as the only guard against overlapping fetches. A second
		// call while a load is in flight does nothing. Every path out of the worker thread posts a
		// reset back to NORMAL, including the exception path, so the next page can still be
		// requested after a failure. A tab switch resets it at once, and the posts of a load from
		// before the switch then do nothing.
		if (mFooterView.getState() != RefreshFooterView.LOADING) {
			mFooterView.setState(RefreshFooterView.LOADING);
			final int tabSwitches = mTabSwitches;

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						// Always asks for page 1 but caps it with maxId one below the oldest
						// status already shown, so each request continues where the list ends.
						// Example: last listed id 5000 gives maxId 4999, and the status 5000 is
						// not fetched twice. An empty list sends no maxId and gets the newest
						// page.
						Paging paging = new Paging(1);
						if (mStatusList.size() != 0) {
							paging.setMaxId(mStatusList.get(
									mStatusList.size() - 1).getId() - 1);
						}
						final ResponseList<Status> statuses = mTwitter
								.getFavorites(screenName, paging);
						// Icons for each author, and for the original author of a retweet, are
						// requested on the worker thread before the page is posted, so the rows
						// can find them when drawn.
						for (int i = 0; i < statuses.size(); i++) {
							if (statuses.get(i).isRetweet()) {
								String iconURLRT = statuses.get(i)
										.getRetweetedStatus().getUser()
										.getProfileImageURL();
								mIcon.load(iconURLRT, UserActivity.this);
							}
							String iconURL = statuses.get(i).getUser()
									.getProfileImageURL();
							mIcon.load(iconURL, UserActivity.this);
						}
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								// Statuses are appended at the end in the order received, so each
								// older page follows the one before it.
								for (int i = 0; i < statuses.size(); i++) {
									mStatusList.add(mStatusList.size(),
											statuses.get(i));
								}
								mFooterView.setState(RefreshFooterView.NORMAL);
								mTwitterAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						// On failure the footer is still returned to NORMAL on the main thread, so
						// the footer row can be tapped again to retry.
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								mFooterView
										.setState(RefreshFooterView.NORMAL);
								mTwitterAdapter.notifyDataSetChanged();
							}
						});
						error(e.getMessage());
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Pages in two steps: when mUserList has no further IDs, the whole follower ID list is fetched
	 * from the first cursor (-1) and stored; each call then looks up the next batch of those IDs
	 * as full users. Once the stored IDs run out, the next call fetches the ID list again from the
	 * start.
	 */
	private void loadOldFollower(String screenName) {
		if (mFooterView.getState() != RefreshFooterView.LOADING) {
			mFooterView.setState(RefreshFooterView.LOADING);
			final int tabSwitches = mTabSwitches;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						if (!mUserList.hasNextData()) {
							mUserList.setUserId(mTwitter.getFollowersIDs(
									screenName, -1).getIDs());
						}
						final ResponseList<User> list = mTwitter
								.lookupUsers(mUserList.getNextUsersId());
						for (int i = 0; i < list.size(); i++) {
							String iconURL = list.get(i)
									.getProfileImageURL();
							mIcon.load(iconURL, UserActivity.this);
						}
						// Same guard as the other loaders: the result is dropped if the tab
						// changed since the load began, and the footer is only reset for a current
						// load.
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								for (int i = 0; i < list.size(); i++) {
									// Users whose current status is null are not added. Example: a
									// looked-up batch of 100 users with 3 lacking a status adds 97
									// rows.
									if (list.get(i).getStatus() != null) {
										mUserList.add(mUserList.size(),
												list.get(i));
									}
								}
								mFooterView.setState(RefreshFooterView.NORMAL);
								mUserAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								mFooterView
										.setState(RefreshFooterView.NORMAL);
								mUserAdapter.notifyDataSetChanged();
							}
						});
						error(e.getMessage());
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Same two-step paging as loadOldFollower, but over the accounts this user follows, fetched
	 * with getFriendsIDs.
	 */
	private void loadOldFollowing(String screenName) {
		if (mFooterView.getState() != RefreshFooterView.LOADING) {
			mFooterView.setState(RefreshFooterView.LOADING);
			final int tabSwitches = mTabSwitches;
			Thread thread = new Thread(new Runnable() {
				public void run() {

					try {
						if (!mUserList.hasNextData()) {
							mUserList.setUserId(mTwitter.getFriendsIDs(
									screenName, -1).getIDs());
						}
						final ResponseList<User> list = mTwitter
								.lookupUsers(mUserList.getNextUsersId());
						for (int i = 0; i < list.size(); i++) {
							String iconURL = list.get(i)
									.getProfileImageURL();
							mIcon.load(iconURL, UserActivity.this);
						}
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								// As for followers, looked-up users without a current status are
								// left out of the list.
								for (int i = 0; i < list.size(); i++) {
									if (list.get(i).getStatus() != null) {
										mUserList.add(mUserList.size(),
												list.get(i));
									}
								}
								mFooterView.setState(RefreshFooterView.NORMAL);
								mUserAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								mFooterView
										.setState(RefreshFooterView.NORMAL);
								mUserAdapter.notifyDataSetChanged();
							}
						});
						error(e.getMessage());
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Same single-flight guard and maxId paging as loadOldFavorite, reading the user's own
	 * timeline instead of their favorites.
	 */
	private void loadOldTweet(final String screenName) {
		if (mFooterView.getState() != RefreshFooterView.LOADING) {
			mFooterView.setState(RefreshFooterView.LOADING);
			final int tabSwitches = mTabSwitches;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Paging paging = new Paging(1);
						if (mStatusList.size() != 0) {
							paging.setMaxId(mStatusList.get(
									mStatusList.size() - 1).getId() - 1);
						}
						final ResponseList<Status> statuses = mTwitter
								.getUserTimeline(screenName, paging);
						for (int i = 0; i < statuses.size(); i++) {
							if (statuses.get(i).isRetweet()) {
								String iconURLRT = statuses.get(i)
										.getRetweetedStatus().getUser()
										.getProfileImageURL();
								mIcon.load(iconURLRT, UserActivity.this);
							}
							String iconURL = statuses.get(i).getUser()
									.getProfileImageURL();
							mIcon.load(iconURL, UserActivity.this);
						}
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								for (int i = 0; i < statuses.size(); i++) {
									mStatusList.add(mStatusList.size(),
											statuses.get(i));
								}
								mFooterView.setState(RefreshFooterView.NORMAL);
								mTwitterAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						mHandler.post(new Runnable() {
							public void run() {
								if (tabSwitches != mTabSwitches) {
									return;
								}
								mFooterView
										.setState(RefreshFooterView.NORMAL);
								mTwitterAdapter.notifyDataSetChanged();
							}
						});
						error(e.getMessage());
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Any tab value other than the four constants loads nothing.
	 */
	private void loadSelectedData(String screenName) {
		switch (mSelectedTab) {
		case FAVORITE:
			loadOldFavorite(screenName);
			break;
		case FOLLOWING:
			loadOldFollowing(screenName);
			break;
		case FOLLOWER:
			loadOldFollower(screenName);
			break;
		case TWEET:
			loadOldTweet(screenName);
			break;
		}
	}

	/**
	 * Runs from onCreate and on every configuration change, since rotation changes the width used
	 * for touch zones and the density used for Dip sizes. Example: a width that goes from 720 to
	 * 1280 pixels moves the right zone's start from 576 to 1024.
	 */
	private void reset() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDeviceWidth = dm.widthPixels;

		Dip.set(dm.scaledDensity);
		mCommand.setStreaming(true);

		int theme = Setting.getTheme();

		mStatusView.initializeSetting();
		mUserView.initializeSetting();
		mListView.setFastScrollEnabled(Setting.fastScroll());
		mIndicator.setFooterLineHeight(Dip.getInt(1.0F));
		mIndicator.setFooterIndicatorHeight(Dip.getInt(2.0F));
		mIndicator
				.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		mIndicator.setTitlePadding(Dip.getInt(30.0F));
		mIndicator.setTextSize(Dip.getFloat(12.0F));
		mIndicator.setSelectedBold(true);

		// -1 equals 0xFFFFFFFF, opaque white, which stays in effect if the theme matches neither
		// branch below.
		int defaultTextColor = -1;
		int textColor = -1;
		int linkColor = -1;

		// Both themes use the same text and link colors; they differ in the indicator colors, list
		// divider and menu icon.
		if (theme == Setting.WHITE) {
			mLayout.setBackgroundResource(R.drawable.bg_repeat);
			defaultTextColor = getResources().getColor(R.color.black_old);
			textColor = getResources().getColor(R.color.black_new);
			linkColor = getResources().getColor(R.color.black_name_retweet);
			mIndicator.setTextColor(Color.rgb(128, 128, 128));
			mIndicator.setFooterColor(Color.rgb(0, 153, 204));
			mIndicator.setBackgroundColor(Color.rgb(51, 51, 51));
			mIndicator.setSelectedColor(Color.WHITE);
			mListView.setDivider(getResources().getDrawable(
					R.drawable.listview_white_divider));
			mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);

		} else if (theme == Setting.BLACK) {
			mLayout.setBackgroundResource(R.drawable.bg_repeat);
			defaultTextColor = getResources().getColor(R.color.black_old);
			textColor = getResources().getColor(R.color.black_new);
			linkColor = getResources().getColor(R.color.black_name_retweet);
			mIndicator.setBackgroundColor(Color.rgb(0, 35, 55));
			mIndicator.setFooterColor(Color.rgb(0, 153, 204));
			mIndicator.setTextColor(Color.rgb(96, 96, 96));
			mIndicator.setSelectedColor(Color.WHITE);
			mListView.setDivider(getResources().getDrawable(
					R.drawable.listview_black_divider));
			mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		}

		// Counts, name, bio, location, URL and relation use textColor, while the screen name and
		// every title label use defaultTextColor.
		mNumberOfTweetView.setTextColor(textColor);
		mNumberOfFollowView.setTextColor(textColor);
		mNumberOfFollowerView.setTextColor(textColor);
		mNumberOfFavoriteView.setTextColor(textColor);
		mUserNameView.setTextColor(textColor);
		mDescriptionView.setTextColor(textColor);
		mDescriptionView.setLinkTextColor(linkColor);
		mScreenNameView.setTextColor(defaultTextColor);
		mLocationView.setTextColor(textColor);
		mUrlView.setTextColor(textColor);
		mUrlView.setLinkTextColor(linkColor);
		mRelationView.setTextColor(textColor);
		mTitleUrlView.setTextColor(defaultTextColor);
		mTitleLocationView.setTextColor(defaultTextColor);
		mTitleDescriptionView.setTextColor(defaultTextColor);
		mTitleFavoriteView.setTextColor(defaultTextColor);
		mTitleFollowerView.setTextColor(defaultTextColor);
		mTitleFollowView.setTextColor(defaultTextColor);
		mTitleTweetView.setTextColor(defaultTextColor);
		mFooterView.setTheme(theme);

	}

	/**
	 * Must run on the main thread; it is called either directly or through a posted runnable. The
	 * indicator is refreshed first so MyPagerAdapter.getPageTitle rebuilds the title from the now
	 * known mUser.
	 */
	private void setContent(User user) {
		mIndicator.notifyDataSetChanged();
		mUserNameView.setText(user.getName());
		mScreenNameView.setText("@" + user.getScreenName());
		mNumberOfTweetView.setText(Integer.toString(user.getStatusesCount()));
		mNumberOfFollowView.setText(Integer.toString(user.getFriendsCount()));
		mNumberOfFollowerView
				.setText(Integer.toString(user.getFollowersCount()));
		mNumberOfFavoriteView.setText(Integer
				.toString(user.getFavouritesCount()));
		// A location made only of spaces counts as empty. Example: "   " becomes "" after removing
		// spaces, so the value and its title are hidden.
		if (user.getLocation() == null
				|| user.getLocation().replace(" ", "").equals("")) {
			mLocationView.setVisibility(View.GONE);
			mTitleLocationView.setVisibility(View.GONE);
		} else {
			mLocationView.setText(user.getLocation());
		}
		if (user.getURL() == null) {
			mUrlView.setVisibility(View.GONE);
			mTitleUrlView.setVisibility(View.GONE);
		} else {
			// The URL is escaped with encodeTag before link markup is added, so Html.fromHtml
			// renders only the added link; the entity variant is used when the API supplied one.
			URLEntity userUrlEntity = user.getURLEntity();
			String url = user.getURL();
			url = Util.encodeTag(url);
			if (userUrlEntity == null) {
				url = Util.addLinkTag(url);
			} else {
				url = Util.addLinkTag(url, userUrlEntity);
			}
			mUrlView.setText(Html.fromHtml(url));
			mUrlView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// The description goes through the same escape and link steps, using the description's URL
		// entities when present.
		URLEntity[] descUrlEntities = user.getDescriptionURLEntities();
		String desc = user.getDescription();
		desc = Util.encodeTag(desc);
		if (descUrlEntities == null) {
			desc = Util.addLinkTag(desc);
		} else {
			desc = Util.addLinkTag(desc, descUrlEntities);
		}
		mDescriptionView.setText(Html.fromHtml(desc));
		// LinkMovementMethod makes the links in the rendered HTML respond to taps.
		mDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		// Shows whatever mIcon.get returns for the profile image URL.
		mIconButton.setImageDrawable(mIcon.get(user.getProfileImageURL()));
	}

	/**
	 * Asks the API for the relationship from the signed-in account to screenName and sets the
	 * relation label, button label and button background to match. Blocking is checked first, so
	 * it wins over any follow flags; then mutual follow is friend, only we follow is follow, only
	 * they follow is fan, and neither is no relation.
	 */
	private void setRelation(String screenName) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					final Relationship relation = mTwitter.showFriendship(
							mAccount.getScreenName(), screenName);
					CharSequence tmpRelationText;
					CharSequence tmpBtnText;
					int tmpBgResId;

					if (relation.isSourceBlockingTarget()) {
						tmpRelationText = getText(R.string.relation_blocking);
						tmpBtnText = getText(R.string.unblock);
						tmpBgResId = R.xml.follow_button_state;
					} else if (relation.isSourceFollowedByTarget()
							&& relation.isSourceFollowingTarget()) {
						tmpRelationText = getText(R.string.relation_friend);
						tmpBtnText = getText(R.string.unfollow_button);
						tmpBgResId = R.xml.unfollow_button_state;
					} else if (!relation.isSourceFollowedByTarget()
							&& relation.isSourceFollowingTarget()) {
						tmpRelationText = getText(R.string.relation_follow);
						tmpBtnText = getText(R.string.unfollow_button);
						tmpBgResId = R.xml.unfollow_button_state;
					} else if (relation.isSourceFollowedByTarget()
							&& !relation.isSourceFollowingTarget()) {
						tmpRelationText = getText(R.string.relation_fan);
						tmpBtnText = getText(R.string.follow_button);
						tmpBgResId = R.xml.follow_button_state;
					} else {
						tmpRelationText = getText(R.string.relation_norelation);
						tmpBtnText = getText(R.string.follow_button);
						tmpBgResId = R.xml.follow_button_state;
					}

					// Copied into finals so the posted runnable can capture them.
					final CharSequence relationText = tmpRelationText;
					final CharSequence btnText = tmpBtnText;
					final int bgResId = tmpBgResId;

					mHandler.post(new Runnable() {
						public void run() {
							mRelationView.setText(relationText);
							mFollowButton.setText(btnText);
							mFollowButton.setBackgroundResource(bgResId);
						}
					});

				} catch (Exception e) {
					error(e.getMessage());
				}

			}

		});
		thread.start();
	}

	public Status getLastStatus() {
		return mLastStatus;
	}

	public void onClick(View v) {
		if (v == mFollowButton) {
			final ProgressDialog progDialog = ProgressDialog.show(this, "",
					"Please wait...", true);
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						CharSequence tmpRelationText = null;
						CharSequence tmpBtnText;
						CharSequence tmpMessage;
						int tmpBgResId;

						// The action is chosen from the button's current label, which setRelation
						// and earlier clicks keep in step with the relationship. Example: label
						// follow and relation fan means following them now makes the pair friends;
						// otherwise the relation becomes follow.
						if (mFollowButton.getText() == getText(R.string.follow_button)) {
							mTwitter.createFriendship(mUserScreenName);
							tmpBgResId = R.xml.unfollow_button_state;
							tmpBtnText = getText(R.string.unfollow_button);
							tmpMessage = getText(R.string.followed);
							if (mRelationView.getText() == getText(R.string.relation_fan)) {
								tmpRelationText = getText(R.string.relation_friend);
							} else {
								tmpRelationText = getText(R.string.relation_follow);
							}

						} else if (mFollowButton.getText() == getText(R.string.unfollow_button)) {
							mTwitter.destroyFriendship(mUserScreenName);
							tmpBgResId = R.xml.follow_button_state;
							tmpBtnText = getText(R.string.follow_button);
							tmpMessage = getText(R.string.unfollowed);

							// Unfollowing a friend leaves them following us, which is the fan
							// state; any other relation becomes no relation.
							if (mRelationView.getText() == getText(R.string.relation_friend)) {
								tmpRelationText = getText(R.string.relation_fan);
							} else {
								tmpRelationText = getText(R.string.relation_norelation);
							}

						} else if (mFollowButton.getText() == getText(R.string.unblock)) {
							mTwitter.destroyBlock(mUserScreenName);
							tmpBgResId = R.xml.follow_button_state;
							tmpBtnText = getText(R.string.follow_button);
							tmpMessage = getText(R.string.unblocked);
							tmpRelationText = getText(R.string.relation_norelation);
						} else {
							tmpBtnText = null;
							tmpMessage = getText(R.string.cannot);
							tmpBgResId = -1;
						}

						final CharSequence relationText = tmpRelationText;
						final CharSequence btnText = tmpBtnText;
						final CharSequence message = tmpMessage;
						final int bgResId = tmpBgResId;

						mHandler.post(new Runnable() {
							public void run() {
								mTwitterNotification.show(message);

								// The views change only when an action actually ran; the cannot
								// case leaves them untouched.
								if (message != getText(R.string.cannot)) {
									mRelationView.setText(relationText);
									mFollowButton.setText(btnText);
									mFollowButton.setBackgroundResource(bgResId);
								}
							}
						});
					} catch (Exception e) {
						mHandler.post(new Runnable() {
							public void run() {
								mTwitterNotification
										.show(getText(R.string.cannot));
							}
						});
					} finally {
						// Runs on success and failure alike, so the progress dialog never stays
						// open after the request ends.
						progDialog.dismiss();
					}
				}
			});
			thread.start();
		} else if (v == mLayoutFavorite) {
			mSelectedTab = FAVORITE;
			// Bumping the counter makes results from loads started for the previous tab drop
			// themselves when they arrive.
			mTabSwitches++;
			// The footer is set back to NORMAL at once, so a load still running for the old tab
			// does not block this tab's first load.
			mFooterView.setState(RefreshFooterView.NORMAL);
			mStatusList.clear();
			mListView.setAdapter(mTwitterAdapter);
			mTwitterAdapter.notifyDataSetChanged();
			loadSelectedData(mUserScreenName);
			// Only the chosen tab gets the pressed background. A new background can replace a
			// view's padding with the drawable's own, so the 10dp padding is set again on every
			// tab afterwards.
			mLayoutTweet
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFollow
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFollower
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFavorite
					.setBackgroundResource(R.drawable.background_tab_press);
			mLayoutTweet.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollow.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollower.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFavorite.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
		} else if (v == mLayoutFollow) {
			// Same steps as the favorite tab, but clearing the user list and attaching
			// mUserAdapter before loading followings.
			mSelectedTab = FOLLOWING;
			mTabSwitches++;
			mFooterView.setState(RefreshFooterView.NORMAL);
			mUserList.clear();
			mListView.setAdapter(mUserAdapter);
			mUserAdapter.notifyDataSetChanged();
			loadSelectedData(mUserScreenName);
			mLayoutTweet
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFollow
					.setBackgroundResource(R.drawable.background_tab_press);
			mLayoutFollower
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFavorite
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutTweet.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollow.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollower.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFavorite.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
		} else if (v == mLayoutFollower) {
			// Same steps as the following tab, loading followers into the cleared user list.
			mSelectedTab = FOLLOWER;
			mTabSwitches++;
			mFooterView.setState(RefreshFooterView.NORMAL);
			mUserList.clear();
			mListView.setAdapter(mUserAdapter);
			mUserAdapter.notifyDataSetChanged();
			loadSelectedData(mUserScreenName);
			mLayoutTweet
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFollow
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFollower
					.setBackgroundResource(R.drawable.background_tab_press);
			mLayoutFavorite
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutTweet.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollow.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollower.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFavorite.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
		} else if (v == mLayoutTweet) {
			// Same steps as the favorite tab, reloading the user's own tweets into the cleared
			// status list.
			mSelectedTab = TWEET;
			mTabSwitches++;
			mFooterView.setState(RefreshFooterView.NORMAL);
			mStatusList.clear();
			mListView.setAdapter(mTwitterAdapter);
			mTwitterAdapter.notifyDataSetChanged();
			loadSelectedData(mUserScreenName);
			mLayoutTweet
					.setBackgroundResource(R.drawable.background_tab_press);
			mLayoutFollow
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFollower
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutFavorite
					.setBackgroundResource(R.drawable.background_tab_normal);
			mLayoutTweet.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollow.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFollower.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
			mLayoutFavorite.setPadding(Dip.getInt(10.0F), Dip.getInt(10.0F),
					Dip.getInt(10.0F), Dip.getInt(10.0F));
		} else if ((v == mIconButton) && mUser != null) {
			mCommand.openURL(mUser.getProfileImageURL().replace("_normal", ""));
		} else if (v == mMenuButton) {
			openPopupMenu(v);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// reset re-reads the screen width and density and reapplies the theme after the change.
		super.onConfigurationChanged(newConfig);
		reset();
	}

	/**
	 * On API 11 and later the overflow button shows a PopupMenu filled by the same onCreateMenu
	 * and onPrepareOptionsMenu as the options menu, with item clicks sent to
	 * onOptionsItemSelected, so both menus behave alike. Older versions open the options menu
	 * instead.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void openPopupMenu(View button) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PopupMenu popup = new PopupMenu(this, button);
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

	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateMenu(getMenuInflater(), menu);
	}

	/**
	 * Shared by the options menu and the popup menu, which pass in their own inflater and menu.
	 */
	public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.user_profile_menu, menu);
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (getAdapter() == mUserAdapter) {
			// List positions are shifted by one because the user header is added as the first row.
			// Position size + 1 is therefore the footer row, and tapping it loads the next page
			// for the current tab. Position 0, the header, runs nothing; any other row maps to list
			// index position - 1.
			if (mUserList.size() + 1 == position) {
				loadSelectedData(mUserScreenName);
			} else if (position != 0) {
				mCommand.showUser(mUserList.get(position - 1));
			}
		} else if (getAdapter() == mTwitterAdapter) {
			if (mStatusList.size() + 1 == position) {
				loadSelectedData(mUserScreenName);
			} else if (position != 0) {
				Status status = mStatusList.get(position - 1);
				// Picks the command by zone: 0 runs the left command, 4 the right command, and 1
				// to 3 (or 5 at the exact right edge) the center command.
				switch (mTouchPosition) {
				case 0:
					mCommand.execute(Setting.getLeftCommand(), status);
					break;
				case 4:
					mCommand.execute(Setting.getRightCommand(), status);
					break;
				default:
					mCommand.execute(Setting.getCenterCommand(), status);
				}
			}

		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses on user rows and on the header do nothing. For the status tabs, the footer
		// row long press loads the next page of the selected tab, as a tap does.
		if (getAdapter() == mUserAdapter) {
		} else if (getAdapter() == mTwitterAdapter) {
			if (mStatusList.size() + 1 == position) {
				loadSelectedData(mUserScreenName);
			} else if (position != 0) {
				Status status = mStatusList.get(position - 1);
				// Same zone mapping as onItemClick, but with the long-press commands.
				switch (mTouchPosition) {
				case 0:
					mCommand.execute(Setting.getLeftLongCommand(), status);
					break;
				case 4:
					mCommand.execute(Setting.getRightLongCommand(), status);
					break;
				default:
					mCommand.execute(Setting.getCenterLongCommand(), status);
				}
			}
		}
		return true;
	}

	/**
	 * Forwards to onClick so a long press does the same as a tap, and returns true so no further
	 * long-click handling follows.
	 */
	public boolean onLongClick(View v) {
		onClick(v);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_reply:
			// Starts a reply prefilled with the mention and a trailing space, e.g. "@example ".
			String replyText = "@" + mUserScreenName + " ";
			mCommand.tweet(replyText, TweetActivity.LAST);
			break;

		case R.id.menu_block:
			AlertDialog.Builder blockBuilder = new AlertDialog.Builder(this);
			// The dialog offers unblock when the relation label shows blocking and block
			// otherwise; confirming runs the request on a worker thread behind a progress dialog.
			if (mRelationView.getText() == getText(R.string.relation_blocking)) {
				blockBuilder.setTitle(R.string.unblock);
				blockBuilder.setMessage(getString(R.string.unblock_dialog));
				blockBuilder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								final ProgressDialog progDialog = ProgressDialog
										.show(UserActivity.this, "",
												"Please wait...", true);
								Thread thread = new Thread(new Runnable() {
									public void run() {
										try {
											mTwitter.destroyBlock(mUserScreenName);
											mHandler.post(new Runnable() {
												public void run() {
													mFollowButton
															.setBackgroundResource(R.xml.follow_button_state);
													mFollowButton
															.setText(getText(R.string.follow_button));
													mRelationView
															.setText(getText(R.string.relation_norelation));
													mTwitterNotification
															.show(getText(R.string.unblocked));
												}
											});
										} catch (TwitterException e) {
											mHandler.post(new Runnable() {
												public void run() {
													mTwitterNotification
															.show(getText(R.string.cannot));
												}
											});
										} finally {
											progDialog.dismiss();
										}
									}
								});
								thread.start();
							}
						});
			} else {
				blockBuilder.setTitle(R.string.block);
				blockBuilder.setMessage(getString(R.string.block_dialog));
				blockBuilder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								final ProgressDialog progDialog = ProgressDialog
										.show(UserActivity.this, "",
												"Please wait...", true);
								Thread thread = new Thread(new Runnable() {
									public void run() {
										try {
											mTwitter.createBlock(mUserScreenName);
											mHandler.post(new Runnable() {
												public void run() {
													mTwitterNotification
															.show(getText(R.string.blocked));
													mFollowButton
															.setBackgroundResource(R.xml.follow_button_state);
													mFollowButton
															.setText(getText(R.string.unblock));
													mRelationView
															.setText(getText(R.string.relation_blocking));
													mTwitterNotification
															.show(getText(R.string.blocked));
												}
											});
										} catch (TwitterException e) {
											mHandler.post(new Runnable() {
												public void run() {
													mTwitterNotification
															.show(getText(R.string.cannot));
												}
											});
										} finally {
											progDialog.dismiss();
										}
									}
								});
								thread.start();
							}
						});
			}
			// The negative button only closes the dialog.
			blockBuilder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			blockBuilder.show();
			break;
		case R.id.menu_spam:
			// A report is not offered for an account already shown as blocked.
			if (mRelationView.getText() == getText(R.string.relation_blocking)) {
				mTwitterNotification.show(getText(R.string.already_blocked));
			} else {
				AlertDialog.Builder spamBuilder = new AlertDialog.Builder(this);
				spamBuilder.setTitle(R.string.report_for_spam);
				spamBuilder.setMessage(getString(R.string.spam_dialog));
				spamBuilder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								final ProgressDialog progDialog = ProgressDialog
										.show(UserActivity.this, "",
												"Please wait...", true);
								Thread thread = new Thread(new Runnable() {
									public void run() {
										try {
											// After the report succeeds, the header is put into
											// the blocking state: button unblock and relation
											// blocking.
											mTwitter.reportSpam(mUserScreenName);
											mHandler.post(new Runnable() {
												public void run() {
													mTwitterNotification
															.show(getText(R.string.blocked));
													mFollowButton
															.setBackgroundResource(R.xml.follow_button_state);
													mFollowButton
															.setText(getText(R.string.unblock));
													mRelationView
															.setText(getText(R.string.relation_blocking));
													mTwitterNotification
															.show(getText(R.string.reported_for_spam));
												}
											});
										} catch (TwitterException e) {
											mHandler.post(new Runnable() {
												public void run() {
													mTwitterNotification
															.show(getText(R.string.cannot));
												}
											});
										} finally {
											progDialog.dismiss();
										}
									}
								});
								thread.start();
							}
						});
				spamBuilder.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				spamBuilder.show();
			}
			break;
		// Opens an external page built from the screen name; the two cases below do the same with
		// other sites.
		case R.id.menu_favstar:
			mCommand.openURL("http://favstar.fm/users/" + mUserScreenName
					+ "/recent");
			break;

		case R.id.menu_twilog:
			mCommand.openURL("http://twilog.org/" + mUserScreenName);
			break;

		case R.id.menu_twitter:
			mCommand.openURL("https://twitter.com/" + mUserScreenName);
			break;

		}
		// Returns true for every item, including IDs none of the cases match.
		return true;

	}

	/**
	 * Keeps the block item's title in step with the follow button: an unblock label gives an
	 * unblock title, any other label gives block.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mFollowButton.getText() == getText(R.string.unblock)) {
			menu.findItem(R.id.menu_block).setTitle(R.string.unblock);
		} else {
			menu.findItem(R.id.menu_block).setTitle(R.string.block);
		}
		return true;
	}

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// which fifth of the screen width was touched (0 = left, 4 = right)
			mTouchPosition = (int) (100.0F * (event.getX() / mDeviceWidth) / 20.0F);
			break;
		case MotionEvent.ACTION_UP:
			break;
		}

		// Returns false so the list still handles the touch and fires onItemClick or
		// onItemLongClick, which then read the zone saved here.
		return false;
	}

	public void setLastStatus(Status status) {
		mLastStatus = status;
	}

	/**
	 * Refreshes the current adapter while keeping the scroll position: it saves the first visible
	 * position and the top offset of its view, notifies, then restores both. Example: first row at
	 * position 12 with top -35 is put back at 12 with offset -35; a top of 0 skips the restore.
	 * Failures are reported through error.
	 */
	public void updateTimeline() {
		try {
			if (mListView.getChildCount() != 0) {
				int top = mListView.getChildAt(0).getTop();
				int position = mListView.getFirstVisiblePosition();
				getAdapter().notifyDataSetChanged();
				if (top != 0) {
					mListView.setSelectionFromTop(position, top);
				}
			} else {
				getAdapter().notifyDataSetChanged();
			}
		} catch (Exception e) {
			error(e.getMessage());
		}
	}

	/**
	 * Pager with a single page holding mListView; its title shows the user's name and screen name
	 * once mUser is known.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			// Before the profile arrives the generic user title is shown; setContent refreshes the
			// indicator so it switches to the name.
			if (mUser == null) {
				title = getString(R.string.user);
			} else {
				title = mUser.getName() + " (@" + mUser.getScreenName() + ")";
			}
			return title;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListView, 0);
			return mListView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
