/*
 * Runs the main timeline screen, a ViewPager with fixed pages for history (0), mentions (1) and
 * the home timeline (2), then one page per user list from 3 up. Each page has its own
 * PullToRefreshListView, StatusList and TimelineAdapter, and the get* helpers pick them by page
 * index. onCreate builds the views and adapters, reset applies settings and theme, and doOauth
 * either asks for keys or creates the REST and stream clients, loads older statuses and starts the
 * user stream. Stream callbacks do network and icon work on their own thread and post list changes
 * through mHandler, and REST paging runs on new threads that post their results the same way.
 * Streamed home statuses are held in a queue while the list is touched or scrolled, then flushed
 * without moving the rows on screen.
 */
package nu.welriza.moonstrike.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nu.welriza.moonstrike.Account;
import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.Command;
import nu.welriza.moonstrike.HistoryList;
import nu.welriza.moonstrike.HistoryView;
import nu.welriza.moonstrike.Icon;
import nu.welriza.moonstrike.KeywordList;
import nu.welriza.moonstrike.Level;
import nu.welriza.moonstrike.MyUserStreamInterface;
import nu.welriza.moonstrike.RefreshFooterView;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.StatusList;
import nu.welriza.moonstrike.StatusView;
import nu.welriza.moonstrike.TimelineActivity;
import nu.welriza.moonstrike.TimelineAdapter;
import nu.welriza.moonstrike.TwitterNotification;
import nu.welriza.moonstrike.UserListGroup;
import nu.welriza.moonstrike.UserStreamListenerImpl;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Registers itself for list taps, long taps, touches, scrolls, pager and indicator events, button
 * clicks, and the stream's status and connection callbacks, so all of these events act on the
 * shared fields below.
 */
public class MoonStrikeActivity extends TimelineActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, MyUserStreamInterface, View.OnTouchListener, ConnectionLifeCycleListener,
		AbsListView.OnScrollListener, TitlePageIndicator.OnCenterItemClickListener, ViewPager.OnPageChangeListener,
		View.OnClickListener {

	static final ThreadPolicy threadPolicy = new ThreadPolicy();

	/* UI */
	private PullToRefreshListView mPullToRefreshMainView;
    private PullToRefreshListView mPullToRefreshHistoryView;
	private PullToRefreshListView mPullToRefreshNotificationView;
	private Button mTweetButton;
    private Button mMenuButton;
	private ListView listView;
	private ListView notificationListView;
    private ListView mHistoryListView;
	private TimelineAdapter twitterAdapter;
    private TimelineAdapter mHistoryAdapter;
	private TimelineAdapter notificationAdapter;
	private TwitterNotification twitterNotification;
	private RefreshFooterView mNotificationFooterView;
    private RefreshFooterView mMainFooterView;
    private HistoryView mHistoryView;
	private StatusView statusView;

	/* Thread */
	private Handler mHandler = new Handler();

	/* Twitter lib */
	private Twitter twitter = null;
	/**
	 * Created in doOauth from the default account and left null until an account exists, which is
	 * why onDestroy checks it before cleanUp.
	 */
	private TwitterStream twitterStream = null;
	/**
	 * Screen name of the default account once doOauth has run; stream callbacks compare user names
	 * against it to tell the own account's actions from other users'.
	 */
	String myName = "null";
	/**
	 * True while the user stream is connected. onCreate sets it from the pull-to-refresh mode
	 * setting, and after that only onConnect and onDisconnect change it. It decides whether the
	 * home page may be pulled and which title the connect menu item shows.
	 */
	private boolean streaming = true;

	private StatusList statuses = new StatusList();
	private StatusList notificationStatuses = new StatusList();
	/**
	 * Most recent status posted by the own account as seen on the stream; onStatus treats another
	 * user's status with exactly this text as a copy.
	 */
	Status lastStatus = null;

	/**
	 * Home statuses that arrived while the list was touched or not flush with its top edge. They
	 * are flushed to the front of statuses when scrolling stops, on item taps and long taps, and
	 * on key 0.
	 */
	private Queue<Status> mStatusQueue = new LinkedList<Status>();
	/**
	 * True between a touch down and a touch up on a list or on the pager; while it is set,
	 * addStatus queues statuses instead of inserting them.
	 */
	private boolean actionDown = false;
	/**
	 * Screen width in pixels, refreshed by reset; the divisor that turns a touch x into
	 * touchPosition.
	 */
	private int deviceWidth;
	/**
	 * Which fifth of the screen width the last touch down fell in, 0 to 4; the tap handlers use it
	 * to choose the left, right or center command.
	 */
	private int touchPosition;

	/* account management */
	private AccountManager mAccountManager;
    private ViewPager mViewPager;
    private HistoryList mHistoryStatuses = new HistoryList();
    /**
     * Set just before restart calls finish, so that onDestroy only tears down the stream and
     * leaves the process running.
     */
    private boolean mRestart = false;

	private Icon icon = Icon.getInstance();
    private TitlePageIndicator mIndicator;
	private MyPagerAdapter mPagerAdapter;

	/**
	 * 0 is normal mode and 2 is select mode, where taps toggle statuses to collect for a
	 * multi-mention tweet; no other values are ever assigned.
	 */
	private int mSelectMode = 0;

	/**
	 * Fixed page indices in the ViewPager; any index from TAB up is user list (index - TAB) in
	 * UserListGroup.
	 */
	private final static int HISTORY = 0;
	private final static int MENTIONS = 1;
	private final static int TIMELINE = 2;
	private final static int TAB = 3;

	Level lv;
	private Command command;

    private KeywordList mEfbList;
    private KeywordList mEgoSearchList;

    /**
     * Both keyword lists are created at the end of reset, so these matchers only work after the
     * first reset.
     */
    private boolean containsEfbWord(String text){
        return mEfbList.match(text);
    }

    private boolean containsEgoWord(String text){
        return mEgoSearchList.match(text);
    }

    /**
     * With no usable default account, this opens the key selection screen (REQUEST_OAUTH). Otherwise
     * it builds the REST and stream clients, loads the enabled timelines, and starts the user
     * stream unless pull-to-refresh mode is on.
     */
    private void doOauth(){
        try {
            Account defaultAccount = mAccountManager.getDefaultAccount();
            // With no default account or an empty account store, the user goes to key selection,
            // and onActivityResult handles what comes back.
            if(defaultAccount == null || mAccountManager.getAccountsCount() <= 0){ // not oauth
                Intent intent = new Intent(MoonStrikeActivity.this, KeySelectActivity.class);
                startActivityForResult(intent, Setting.REQUEST_OAUTH);
            }else{
                // main oauth
                twitter = Util.createAccountTwitter(defaultAccount);
                // Command gets the same REST client, so its actions run as the default account.
                command.setTwitter(twitter);
                ConfigurationBuilder builder = Util.createAccountConfigurationBuilder(defaultAccount);

                // The stream gets its own configuration built from the same account, so REST calls
                // and stream events belong to one user.
                twitterStream = new TwitterStreamFactory(builder.build()).getInstance();

                // The listener is one shared instance, and both setters point it at this activity
                // so stream events reach the callbacks below.
                UserStreamListenerImpl streamListener = UserStreamListenerImpl.getInstance();
                streamListener.setMainActivity(MoonStrikeActivity.this);
                streamListener.setActivity(MoonStrikeActivity.this);
                twitterStream.addListener(streamListener);
                twitterStream.addConnectionLifeCycleListener(this);

                // Each enabled timeline starts with one page of statuses; with an empty list,
                // loadOldTweet fetches the newest page.
                if (Setting.loadHome()){
                    loadOldTweet(TIMELINE);
                }

                if (Setting.loadNotification()){
                    loadOldTweet(MENTIONS);
                }

                if (Setting.loadList()){
                    // List i sits on page i + TAB, which is the index the loaders expect; with 2
                    // lists, pages 3 and 4 are loaded.
                    for (int i = 0; i < UserListGroup.size(); i++){
                        loadOldTweet(i + TAB);
                    }
                }

                myName = defaultAccount.getScreenName();
                statusView.setMyName(myName);
                // In pull mode the home list is refreshed by pulling it; otherwise pulling is
                // switched off and the stream fills the list.
                if (Setting.twiccaMode()) {
                    mPullToRefreshMainView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    mPullToRefreshMainView.setMode(PullToRefreshBase.Mode.DISABLED);
                    // start streaming
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                twitterStream.user();
                            } catch (Exception e) {
                                error(e.getMessage());
                            }
                        }
                    });
                    thread.start();
                }
            }
        } catch (Exception e) {
            error(e.getMessage());
        }

    }

    /**
     * Shows a generic error notice on the UI thread from any calling thread, then prints the
     * message to standard error, or the text null when the message is null.
     */
    private void error(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                twitterNotification.show(getText(R.string.error));
            }
        });
        if (message == null) {
            System.err.println("null");
        } else {
            System.err.println(message);
        }
    }

    /**
     * Maps a page index to its adapter: 0 history, 1 mentions, 2 home, and 3 or more the user list
     * at index minus TAB, so page 5 is list 2. The same mapping is repeated in the helpers below
     * and in MyPagerAdapter, so they must change together.
     */
    private TimelineAdapter getAdapter(final int position){
		TimelineAdapter adapter = null;
		switch (position){
		case HISTORY: adapter = mHistoryAdapter;break;
		case MENTIONS: adapter = notificationAdapter;break;
		case TIMELINE: adapter = twitterAdapter;break;
		default:
			adapter = UserListGroup.getAdapter(position - TAB);
		}
		return adapter;
	}

	/**
	 * Returns null for page 0 because no footer row is added to the history list.
	 */
	private RefreshFooterView getFooterView(final int position){
		RefreshFooterView footerView = null;
		switch (position){
		case HISTORY: footerView = null;break;
		case MENTIONS: footerView = mNotificationFooterView;break;
		case TIMELINE: footerView = mMainFooterView;break;
		default:
			footerView = UserListGroup.getFooterView(position - TAB);
		}
		return footerView;
	}

	private ListView getListView(final int position){
		ListView list = null;
		switch (position){
		case HISTORY: list = mHistoryListView;break;
		case MENTIONS: list = notificationListView;break;
		case TIMELINE: list = listView;break;
		default:
			list = UserListGroup.getList(position - TAB);
		}
		return list;
	}

	private PullToRefreshListView getPullToRefreshListView(final int position){
		PullToRefreshListView pullToRefreshListView = null;
		switch (position){
		case HISTORY: pullToRefreshListView = mPullToRefreshHistoryView;break;
		case MENTIONS: pullToRefreshListView = mPullToRefreshNotificationView;break;
		case TIMELINE: pullToRefreshListView = mPullToRefreshMainView;break;
		default:
			pullToRefreshListView = UserListGroup.getViewPage(position - TAB);
		}
		return pullToRefreshListView;
	}

	private StatusList getStatusList(final int position){
		StatusList statusList = null;
		switch (position){
		case HISTORY: statusList = mHistoryStatuses;break;
		case MENTIONS: statusList = notificationStatuses;break;
		case TIMELINE: statusList = statuses;break;
		default: statusList = UserListGroup.getStatuses(position - TAB);
		}
		return statusList;
	}

    /**
     * Fetches statuses newer than the newest one held (or the first page when the list is empty)
     * on a new thread, then prepends them on the UI thread. Before the fetch it stores the current
     * newest id as the adapter's last tweet id. MENTIONS and TIMELINE use their own endpoints, and
     * every other index is fetched as a user list.
     */
    private void loadNewTweet(final int position) {
		final PullToRefreshListView pullToRefreshListView = getPullToRefreshListView(position);
		final RefreshFooterView footerView = getFooterView(position);
		final StatusList statusList = getStatusList(position);
		final TimelineAdapter adapter = getAdapter(position);

		if (statusList.size() > 0){
			adapter.setLastTweetId( statusList.get(0).getId());
			adapter.notifyDataSetChanged();
		}

        if (pullToRefreshListView.isRefreshing()){
            pullToRefreshListView.setRefreshing();
        }
		// The footer shows loading while the request runs; both the success and the failure paths
		// set it back to NORMAL.
		footerView.setState(RefreshFooterView.LOADING);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Paging paging;
                    // Page 1 with sinceId set to the newest held id asks only for later statuses;
                    // with a newest id of 500, only ids above 500 come back.
                    if (statusList.size() <= 0) {
                        paging = new Paging(1);
                    } else {
                        paging = new Paging(1, statusList.get(0).getId());
                    }
					final ResponseList<Status> newerStatuses;
					if (position == MENTIONS){
						newerStatuses = twitter.getMentionsTimeline(paging);
					}else if (position == TIMELINE){
						newerStatuses = twitter.getHomeTimeline(paging);
					}else{
						newerStatuses = twitter.getUserListStatuses(UserListGroup.getId(position - TAB), paging);
					}
                    // Icons are requested on this worker thread, oldest first, so the posted UI
                    // step only adds rows.
                    for (int i = newerStatuses.size() - 1; i >= 0; i--) {
                        if (newerStatuses.get(i).isRetweet()) {
                            String retweetIconUrl = newerStatuses.get(i).getRetweetedStatus().getUser().getProfileImageURL();
                            icon.load(retweetIconUrl, MoonStrikeActivity.this);
                        }
                        String iconUrl = newerStatuses.get(i).getUser().getProfileImageURL();
                        icon.load(iconUrl, MoonStrikeActivity.this);
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            // A response as large as a full page replaces the list instead of
                            // extending it, so afterwards the list holds only the fetched page.
                            if (newerStatuses.size() == Setting.NUMBER_OF_LOADING_DATA){
                            	statusList.clear();
                            }
                            // Walking the response from its last (oldest) element and inserting
                            // each one at index 0 keeps newest first: a response of 30, 29, 28
                            // ends up as 30, 29, 28 ahead of the old head.
                            for (int i = newerStatuses.size() - 1; i >= 0; i--){
                                statusList.add(0, newerStatuses.get(i));
                            }
                            adapter.notifyDataSetChanged();
                            pullToRefreshListView.onRefreshComplete();
                            footerView.setState(RefreshFooterView.NORMAL);
                        }
                    });
                } catch (Exception e) {
                    // On failure, the refresh spinner and the footer are still reset so the page
                    // does not stay in the loading state.
                    error(e.getMessage());
                    mHandler.post(new Runnable() {
                        public void run() {
            				adapter.notifyDataSetChanged();
                          pullToRefreshListView.onRefreshComplete();
                          footerView.setState(RefreshFooterView.NORMAL);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Appends one page of statuses older than the oldest one held. The footer's LOADING state
     * guards against re-entry: a second call while a fetch is running returns at once, which
     * matters because onScroll fires again and again while the list end is visible.
     * Pull-to-refresh is disabled until the fetch ends.
     */
    private void loadOldTweet(final int position) {
    	final RefreshFooterView footerView = getFooterView(position);
    	if (footerView.getState() == RefreshFooterView.LOADING){
    		return;
    	}
    	final StatusList statusList = getStatusList(position);
        final PullToRefreshListView pullToRefreshListView = getPullToRefreshListView(position);
		final TimelineAdapter adapter = getAdapter(position);

		footerView.setState(RefreshFooterView.LOADING);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Paging paging = new Paging(1);
                    if (statusList.size() > 0) {
                        // maxId is inclusive, so one less than the oldest id keeps that status
                        // from being returned again; an oldest id of 1000 gives maxId 999.
                        paging.setMaxId(statusList.get(statusList.size() - 1).getId() - 1);
                    }
                    final ResponseList<Status> olderStatuses;
					if (position == MENTIONS){
						olderStatuses = twitter.getMentionsTimeline(paging);
					}else if (position == TIMELINE){
						olderStatuses = twitter.getHomeTimeline(paging);
					}else{
						olderStatuses = twitter.getUserListStatuses(UserListGroup.getId(position - TAB), paging);
					}
                    for (int i = 0; i < olderStatuses.size(); i++) {
                        if (olderStatuses.get(i).isRetweet()) {
                            String retweetIconUrl = olderStatuses.get(i).getRetweetedStatus().getUser().getProfileImageURL();
                            icon.load(retweetIconUrl, MoonStrikeActivity.this);
                        }
                        String iconUrl = olderStatuses.get(i).getUser().getProfileImageURL();
                        icon.load(iconUrl, MoonStrikeActivity.this);
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                        	for (int i = 0; i < olderStatuses.size(); i++){
                        		// Adding at the current size keeps the response order, newest to
                        		// oldest, below the rows already present.
                        		statusList.add(statusList.size(), olderStatuses.get(i));
                        	}
                        	footerView.setState(RefreshFooterView.NORMAL);
                            adapter.notifyDataSetChanged();
                            // Pulling is re-enabled on every page except the home page while
                            // streaming, because there the stream supplies new statuses.
                            if (!streaming || position != TIMELINE){
                            	  pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        }
                    });
                } catch (Exception e) {
                    error(e.getMessage());
                    mHandler.post(new Runnable() {
                        public void run() {
                            footerView.setState(RefreshFooterView.NORMAL);
                        	adapter.notifyDataSetChanged();
                            if (!streaming || position != TIMELINE){
                          	  pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Applies settings and theme to every list and to the tab and button bars. It is called from
     * onCreate, after the settings screen returns, and on configuration change. With
     * accountChanged, the user list group is rebuilt before listeners are attached, so the loop
     * below covers the new lists. It uses command and all the list views, so it must run after
     * they exist.
     */
    private void reset(boolean accountChanged){
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Width and density are read again on every call, so touch bands and dip sizes follow
		// rotation.
		deviceWidth = metric.widthPixels;
        Dip.set(metric.scaledDensity);

		// sleep
		if (Setting.sleeps() && streaming){
			// The screen is kept on only while streaming; onDisconnect clears this flag again.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		//streaming state
		command.setStreaming(streaming);

		// fast scroll
		listView.setFastScrollEnabled(Setting.fastScroll());
        notificationListView.setFastScrollEnabled(Setting.fastScroll());
        mHistoryListView.setFastScrollEnabled(Setting.fastScroll());

		// tab
		if (accountChanged){
			// The lists are rebuilt only when the account may have changed; a configuration change
			// keeps the existing lists and their statuses.
			UserListGroup.reset(mAccountManager);
		}
		UserListGroup.setFastScrollEnabled(Setting.fastScroll());

		// Each list page gets the same touch, tap, long tap and scroll listeners as the fixed
		// pages, so touchPosition, actionDown and auto paging work the same on every page.
		for (int i = 0; i < UserListGroup.size(); i++) {
			UserListGroup.setOnTouchListener(i, this);
			UserListGroup.setOnItemClickListener(i, this);
			UserListGroup.setOnItemLongClickListener(i, this);
			// List i sits at page i + TAB, so refreshes are routed to that page index.
			UserListGroup.setOnRefreshListener(i, new OnRefreshEvent(i + TAB));
			UserListGroup.setOnScrollListener(i, this);
		}

		statusView.initializeSetting();
        mHistoryView.initializeSetting();

		// tab bar
		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.MainLayout);
        mIndicator.setFooterLineHeight(Dip.getInt(1));
        mIndicator.setFooterIndicatorHeight(Dip.getInt(2));
        mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        mIndicator.setTitlePadding(Dip.getInt(30));
        mIndicator.setTextSize(Dip.getFloat(12));
        mIndicator.setSelectedBold(true);

		// bottom bar
		LinearLayout buttonBar = (LinearLayout) findViewById(R.id.ButtonBar);
		if (Setting.verticalButtonBar()){
			buttonBar.setOrientation(LinearLayout.VERTICAL);
		}else{
			buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		}

		// Text color stays white unless the theme branch below changes it; only the BLACK and
		// WHITE themes restyle the indicator, dividers and menu button.
		int textColor = Color.WHITE;
		// background
		final int theme = Setting.getTheme();
		if (theme == Setting.BLACK) {
			mainLayout.setBackgroundColor(Color.BLACK);
			textColor =  getResources().getColor(R.color.black_new);
			mIndicator.setBackgroundColor(Color.rgb(0, 35, 55));
			mIndicator.setFooterColor(Color.rgb(0,153,204));// blue
			mIndicator.setTextColor(Color.rgb(96, 96, 96));
			mIndicator.setSelectedColor(Color.WHITE);

			listView.setDivider(getResources().getDrawable(R.drawable.listview_black_divider));
            notificationListView.setDivider(getResources().getDrawable(R.drawable.listview_black_divider));
            mHistoryListView.setDivider(getResources().getDrawable(R.drawable.listview_black_divider));
			UserListGroup.setDivider(getResources().getDrawable(R.drawable.listview_black_divider));

            mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		} else if (theme == Setting.WHITE) {
			mainLayout.setBackgroundColor(Color.WHITE);
			textColor =  getResources().getColor(R.color.white_new);
			mIndicator.setTextColor(Color.rgb(128, 128, 128)); // gray
			mIndicator.setFooterColor(Color.rgb(0,153,204));
			mIndicator.setBackgroundColor(Color.rgb(51, 51, 51));
			mIndicator.setSelectedColor(Color.WHITE);

			listView.setDivider(getResources().getDrawable(R.drawable.listview_white_divider));
            notificationListView.setDivider(getResources().getDrawable(R.drawable.listview_white_divider));
            mHistoryListView.setDivider(getResources().getDrawable(R.drawable.listview_white_divider));
			UserListGroup.setDivider(getResources().getDrawable(R.drawable.listview_white_divider));

            mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
		}

		// divider
		listView.setCacheColorHint(Color.TRANSPARENT);
		// A transparent cache color hint lets the themed background show through while the lists
		// scroll.
		notificationListView.setCacheColorHint(Color.TRANSPARENT);
        mHistoryListView.setCacheColorHint(Color.TRANSPARENT);
		UserListGroup.setCacheColorHint(Color.TRANSPARENT);
		mPullToRefreshMainView.setTextColorSimple(textColor);
		mPullToRefreshNotificationView.setTextColorSimple(textColor);
        mPullToRefreshHistoryView.setTextColorSimple(textColor);
        mMainFooterView.setTheme(theme);
        mNotificationFooterView.setTheme(theme);
		for (int i = 0; i < UserListGroup.size(); i++) {
			UserListGroup.getFooterView(i).setTheme(theme);
			UserListGroup.getViewPage(i).setTextColorSimple(textColor);
			UserListGroup.getAdapter(i).notifyDataSetChanged();
		}

        // Rebuilt on every reset, so keyword changes made on the settings screen take effect for
        // containsEgoWord and containsEfbWord.
        mEgoSearchList = new KeywordList(MoonStrikeActivity.this, "ego");
        mEfbList = new KeywordList(MoonStrikeActivity.this, "efb");
	}

    /**
     * Finishing with mRestart set makes onDestroy skip the process kill, and the same intent then
     * starts a fresh instance under the newly chosen default account.
     */
    private void restart(){
        mRestart = true;
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Stores the newest status id of mentions, home and each user list in the ReadManagement
     * preferences; an empty list leaves its earlier value in place. onCreate reads main and
     * notification back as the adapters' last read ids, using -1 when nothing is stored.
     */
    private void saveReadId(){
        SharedPreferences preference = getSharedPreferences("ReadManagement", MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        if (notificationStatuses.size() != 0){
            editor.putLong("notification", notificationStatuses.get(0).getId());
        }
        if (statuses.size() != 0){
            editor.putLong("main", statuses.get(0).getId());
        }

        int listCount = UserListGroup.size();
        for (int i = 0; i < listCount; i++){
            if (UserListGroup.getStatuses(i).size() != 0){
                editor.putLong("list" + i, UserListGroup.getStatuses(i).get(0).getId());
            }
        }

        // commit writes synchronously, so the ids are stored before onDestroy goes on to kill the
        // process.
        editor.commit();
    }

    /**
     * Changes a list that an adapter shows, so it must run on the UI thread; the stream callbacks
     * call it and addReply from posted runnables.
     */
    public void addHistory(Status status){
        mHistoryStatuses.add(0, status);
        mHistoryAdapter.notifyDataSetChanged();
    }

    public void addReply(Status status){
    	notificationStatuses.add(0, status);
    	notificationAdapter.notifyDataSetChanged();
    }

	/**
	 * Puts a streamed home status on top only when the first visible row is flush with the top and
	 * no finger is down; otherwise the status is queued so the rows the user is reading do not
	 * shift. An empty list always takes the status directly.
	 */
	public void addStatus(final Status status) {
		try {
			if (listView.getChildCount() != 0){
				if (listView.getChildAt(0).getTop() == 0 && !actionDown ){
					statuses.add(0, status);
					twitterAdapter.notifyDataSetChanged();
				}else{
					// hold new statuses while the list is scrolled or touched
					mStatusQueue.offer(status);
				}
			}else{
				statuses.add(0, status);
				twitterAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			error(e.getMessage());
		}
	}

	/**
	 * Keyboard shortcuts act on the selected row of the current page. Row positions are one ahead
	 * of statusList indices, so selected position 1 is status 0. A result of -1 or lower (no
	 * selection, or the first row) or equal to size (the footer row) falls through to normal key
	 * handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int currentPage = mViewPager.getCurrentItem();
		ListView list = getListView(currentPage);
		StatusList statusList = getStatusList(currentPage);

		final int position = list.getSelectedItemPosition() - 1;
		if (position == statusList.size() || position <= -1){
			return super.dispatchKeyEvent(event);
		}

		final Status selectedStatus = statusList.get(position);

		switch(event.getAction()){
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()){
			case KeyEvent.KEYCODE_D: command.showDetail(selectedStatus); break;
			case KeyEvent.KEYCODE_R: command.reply(selectedStatus); break;
			case KeyEvent.KEYCODE_Q: command.execute(Command.RETWEET_QUOTE, selectedStatus); break;
			case KeyEvent.KEYCODE_V: command.retweetDialog(selectedStatus); break;
			case KeyEvent.KEYCODE_F: command.fave(selectedStatus); break;
			case KeyEvent.KEYCODE_T: command.tofu(selectedStatus); break;
			case KeyEvent.KEYCODE_U:
				if (selectedStatus.isRetweet()) {
					command.openURL("https://twitter.com/#!/"
							+ selectedStatus.getRetweetedStatus().getUser().getScreenName());
				} else {
					command.openURL("https://twitter.com/#!/"
							+ selectedStatus.getUser().getScreenName());
				}
				break;
			case KeyEvent.KEYCODE_W: command.tweet("", TweetActivity.FIRST);break;
			// Alt+S runs faveSteal and plain S runs steal on the selected status.
			case KeyEvent.KEYCODE_S:
                if ((event.getMetaState() & KeyEvent.META_ALT_ON) != 0){
                    command.faveSteal(selectedStatus);
                }else{
                    command.steal(selectedStatus);
                }
                break;
			// Key 0 flushes any queued home statuses when on the home page, then jumps to the top
			// of the current page.
			case KeyEvent.KEYCODE_0:
				if (currentPage == TIMELINE && !mStatusQueue.isEmpty()){
					while(!mStatusQueue.isEmpty()){
                        statuses.add(0, mStatusQueue.poll());
                      }
					twitterAdapter.notifyDataSetChanged();
				}
				list.setSelection(0);
				break;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public Status getLastStatus() {
		return lastStatus;
	}

	/**
	 * Handles the results of the compose, settings and key selection screens. On every return,
	 * before checking the result, this activity is set again as the activity of the shared stream
	 * listener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        UserStreamListenerImpl.getInstance().setActivity(MoonStrikeActivity.this);
		if (resultCode == RESULT_OK && requestCode == Setting.REQUEST_TEXT){
			// After a successful tweet, the home list is refreshed over REST only when not
			// streaming.
			if (intent != null && !streaming){
				loadNewTweet(TIMELINE);
			}
		}else if (requestCode == Setting.REQUEST_PREF){
			reset(true);
		}else if (resultCode == RESULT_OK && requestCode == Setting.REQUEST_OAUTH){
			// Key selection returns the consumer name, consumer key and secret, and access token
			// and secret as string extras.
			String name = intent.getStringExtra("consumer_key_name");
			String consumerKey = intent.getStringExtra("consumer_key");
			String consumerSecret = intent.getStringExtra("consumer_secret");
			String token = intent.getStringExtra("token");
			String tokenSecret = intent.getStringExtra("token_secret");

			ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthAccessToken(token)
				.setOAuthAccessTokenSecret(tokenSecret)
				.setOAuthConsumerKey(consumerKey)
				.setOAuthConsumerSecret(consumerSecret);

			if (Setting.useSSL()) {
				builder.setUseSSL(true);
			}

			Twitter twitter = new TwitterFactory(builder.build()).getInstance();
			try {
				// getId and showUser supply the account's id and profile; if either throws
				// TwitterException, nothing is stored and no connection is made.
				long id = twitter.getId();
				User user = twitter.showUser(id);

				Account account = mAccountManager.parseAccount(user, name, consumerKey, consumerSecret, token, tokenSecret);
				mAccountManager.addAccount(account);
				// The new account becomes the default, and doOauth then connects with it.
				mAccountManager.setDefaultAccount(id);
				doOauth();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}else if (resultCode != RESULT_OK && requestCode == Setting.REQUEST_OAUTH){
			// Cancelling key selection ends the whole process.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// If there is still no account after any result, the flow goes back into key selection.
		if (mAccountManager.getAccountsCount() == 0){
			doOauth();
		}
	}

	/**
	 * Only blocks made by the default account update its block list, which onStatus uses to drop
	 * statuses.
	 */
	@Override
	public void onBlock(User source, User blockedUser) {
		if (mAccountManager.getDefaultAccount().getId() == source.getId()){
			mAccountManager.addBlockingUser(blockedUser.getId(), mAccountManager.getDefaultAccount());
		}
	}

	@Override
	public void onCenterItemClick(int position) {
		if (mSelectMode == 0){
			mSelectMode = 2;
			StatusList.clearSelected();
			twitterAdapter.notifyDataSetChanged();
			notificationAdapter.notifyDataSetChanged();
			if (Setting.getTheme() == Setting.WHITE) {
				mIndicator.setTextColor(Color.rgb(128, 128, 128));
				mIndicator.setFooterColor(Color.rgb(200,220,255));
				mIndicator.setBackgroundColor(Color.rgb(102, 102, 102));
				mIndicator.setSelectedColor(Color.WHITE);
			} else if (Setting.getTheme() == Setting.BLACK) {
				mIndicator.setBackgroundColor(Color.rgb(35, 70, 110));
				mIndicator.setFooterColor(Color.rgb(0,153,204));// blue
				mIndicator.setTextColor(Color.rgb(128, 128, 128)); // gray
				mIndicator.setSelectedColor(Color.WHITE);
			}
		}else{
			mSelectMode = 0;
			String tweetText = null;
            if (!StatusList.isSelectedEmpty()){
				List<Status> selected = StatusList.getSelectedStatuses();
				for (int i = 0; i < selected.size(); i++){
					if (tweetText == null){
						tweetText = ".@" + selected.get(i).getUser().getScreenName();
					}else{
						tweetText += " @" + selected.get(i).getUser().getScreenName();
					}
				}
				command.tweet(tweetText + " ", TweetActivity.LAST);
				StatusList.clearSelected();
				twitterAdapter.notifyDataSetChanged();
				notificationAdapter.notifyDataSetChanged();
			}
			if (Setting.getTheme() == Setting.WHITE) {
				mIndicator.setTextColor(Color.rgb(128, 128, 128));
				mIndicator.setFooterColor(Color.rgb(0,153,204));
				mIndicator.setBackgroundColor(Color.rgb(51, 51, 51));
				mIndicator.setSelectedColor(Color.WHITE);
			} else if (Setting.getTheme() == Setting.BLACK) {
				mIndicator.setBackgroundColor(Color.rgb(0, 35, 55));
				mIndicator.setFooterColor(Color.rgb(0,153,204));
				mIndicator.setTextColor(Color.rgb(96, 96, 96));
				mIndicator.setSelectedColor(Color.WHITE);
			}
		}
	}

	@Override
	public void onCleanUp() {
	}

	/**
	 * In normal mode the tweet button opens an empty composer. In select mode it does what leaving
	 * select mode from the tab title does, but passes 1 as the composer mode.
	 */
	@Override
	public void onClick(View view) {
		if (view == mTweetButton){
			if (mSelectMode == 0){
				command.tweet("", TweetActivity.FIRST);
			}else{
				mSelectMode = 0;
				String tweetText = null;
				if (!StatusList.isSelectedEmpty()){
					List<Status> selected = StatusList.getSelectedStatuses();
					for (int i = 0; i < selected.size(); i++){
						if (tweetText == null){
							tweetText = ".@" + selected.get(i).getUser().getScreenName();
						}else{
							tweetText += " @" + selected.get(i).getUser().getScreenName();
						}
					}
					command.tweet( tweetText + " ", 1 );
					StatusList.clearSelected();
					twitterAdapter.notifyDataSetChanged();
					notificationAdapter.notifyDataSetChanged();
				}
				if (Setting.getTheme() == Setting.WHITE) {
					mIndicator.setTextColor(Color.rgb(128, 128, 128));
					mIndicator.setFooterColor(Color.rgb(0,153,204));
					mIndicator.setBackgroundColor(Color.rgb(51, 51, 51));
					mIndicator.setSelectedColor(Color.WHITE);
				} else if (Setting.getTheme() == Setting.BLACK) {
					mIndicator.setBackgroundColor(Color.rgb(0, 35, 55));
					mIndicator.setFooterColor(Color.rgb(0,153,204));
					mIndicator.setTextColor(Color.rgb(96, 96, 96));
					mIndicator.setSelectedColor(Color.WHITE);
				}
			}
		}else if (view == mMenuButton){
            openPopupMenu(view);
        }
	}

    /**
     * From Honeycomb on, the menu button opens a PopupMenu filled and prepared by the same methods
     * as the options menu, with clicks routed to onOptionsItemSelected, so both menus behave the
     * same; older versions open the options menu.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void openPopupMenu(View view){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            PopupMenu popup = new PopupMenu(this, view);
            onCreateMenu(popup.getMenuInflater(), popup.getMenu());
            onPrepareOptionsMenu(popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return onOptionsItemSelected(menuItem);
                }
            });
        }else{
            openOptionsMenu();
        }
    }

	/**
	 * reset(false) reads width and density again and reapplies settings, keeping the current user
	 * lists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		reset(false);
	}

	/**
	 * Connection lifecycle callback; the view changes are posted to the UI thread, while the
	 * streaming flag and command are updated directly.
	 */
	@Override
	public void onConnect() {
		twitterNotification.show(getText(R.string.connect));
        mHandler.post(new Runnable() {
            public void run() {
                mPullToRefreshMainView.setMode(PullToRefreshBase.Mode.DISABLED);
                if (Setting.sleeps()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
		streaming = true;
		command.setStreaming(streaming);
	}

	/**
	 * Builds everything in a fixed order: footers and status views, the pager and indicator, the
	 * three fixed list views with their adapters, the buttons and command, then reset(true), and
	 * last doOauth, which needs command and statusView to be ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setGPU(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		twitterNotification = TwitterNotification.getInstance(this);
		setContentView(R.layout.main);

		// Pull mode means no stream at startup; otherwise streaming stays true until onDisconnect
		// reports otherwise.
		streaming = !Setting.twiccaMode();

        mMainFooterView = new RefreshFooterView(this);
        mNotificationFooterView = new RefreshFooterView(this);
		statusView = new StatusView(this, icon);
        mHistoryView = new HistoryView(this, icon, mHistoryStatuses);

		mAccountManager = new AccountManager(this);

		UserListGroup.setStatusView(statusView);
		UserListGroup.initialize(this);

		// user list
		mPagerAdapter = new MyPagerAdapter();

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		// The home timeline (page 2) is the start page, with history and mentions to its left.
		mViewPager.setCurrentItem(TIMELINE);
		mViewPager.setOnTouchListener(new PagerOnTouch());

        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setCurrentItem(TIMELINE);
        mIndicator.setOnCenterItemClickListener(this);
        mIndicator.setOnPageChangeListener(this);

		lv = new Level(this.getApplicationContext(), mIndicator, twitterNotification);

		// main view
        mPullToRefreshMainView = new PullToRefreshListView(this);
		listView = mPullToRefreshMainView.getRefreshableView();
		listView.setOnTouchListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);
        // This footer row is why, in the tap handlers, position size + 1 means loading older
        // statuses.
        listView.addFooterView(mMainFooterView.getInstance());

        // Notification view
        mPullToRefreshNotificationView = new PullToRefreshListView(this);
        notificationListView = mPullToRefreshNotificationView.getRefreshableView();
		notificationListView.setOnTouchListener(this);
        notificationListView.setOnItemClickListener(this);
        notificationListView.setOnItemLongClickListener(this);
        notificationListView.setOnScrollListener(this);
        notificationListView.addFooterView(mNotificationFooterView.getInstance());

        // History view
        mPullToRefreshHistoryView = new PullToRefreshListView(this);
        // History rows come only from addHistory, not from paging, so this view cannot be pulled
        // and gets no footer.
        mPullToRefreshHistoryView.setMode(PullToRefreshBase.Mode.DISABLED);
        mHistoryListView = mPullToRefreshHistoryView.getRefreshableView();
        mHistoryListView.setOnTouchListener(this);
        mHistoryListView.setOnItemClickListener(this);
        mHistoryListView.setOnItemLongClickListener(this);
        mHistoryListView.setOnScrollListener(this);

		listView.setScrollingCacheEnabled(false);
		listView.setDividerHeight(0);
		notificationListView.setScrollingCacheEnabled(false);
		notificationListView.setDividerHeight(0);
        mHistoryListView.setScrollingCacheEnabled(false);
        mHistoryListView.setDividerHeight(0);

        SharedPreferences readPrefs = getSharedPreferences("ReadManagement", MODE_PRIVATE);

		// The ids saved by saveReadId become the adapters' last read ids, with -1 when none is
		// saved; history always gets -1.
		twitterAdapter = new TimelineAdapter(statuses, statusView, readPrefs.getLong("main", -1));
		notificationAdapter = new TimelineAdapter(notificationStatuses, statusView, readPrefs.getLong("notification", -1));
        mHistoryAdapter = new TimelineAdapter(mHistoryStatuses, mHistoryView, -1);
		listView.setAdapter(twitterAdapter);
		notificationListView.setAdapter(notificationAdapter);
        mHistoryListView.setAdapter(mHistoryAdapter);

        // Pulling the mentions or home list calls loadNewTweet for that page.
        mPullToRefreshNotificationView.setOnRefreshListener(new OnRefreshEvent(MENTIONS));
        mPullToRefreshMainView.setOnRefreshListener(new OnRefreshEvent(TIMELINE));

		// initialize
		mTweetButton = (Button)findViewById(R.id.TweetButton);
		mTweetButton.setOnClickListener(this);
        mMenuButton = (Button)findViewById(R.id.MenuButton);
        mMenuButton.setOnClickListener(this);

        // Command
		command = new Command(this, lv, statusView, twitterNotification, this, mAccountManager);

		// reset calls command.setStreaming, so command has to be created before it.
		reset(true);

        doOauth();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateMenu(getMenuInflater(), menu);
	}

    public boolean onCreateMenu(MenuInflater inflater, Menu menu){
        inflater.inflate(R.menu.shootingstar_main_menu, menu);
        return true;
    }

	public void onDeletionNotice(long directMessageId, long userId) {
		// not need
	}

	@Override
	public void onDeletionNotice(final StatusDeletionNotice statusDeletionNotice) {
		// The status is removed from the list on the UI thread, where the adapter reads it.
		mHandler.post(new Runnable(){
			public void run(){
				if (statuses.delete(statusDeletionNotice.getStatusId())) {
					twitterAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Saves lv and the read ids, then either kills the process or, when restart set mRestart,
	 * cleans up the old stream on a background thread rather than on the UI thread.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		lv.save();
        saveReadId();
        if (!mRestart){
            android.os.Process.killProcess(android.os.Process.myPid());
        }else{
            mRestart = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (twitterStream != null) {
                        twitterStream.cleanUp();
                    }
                }
            }).start();
        }
	}

	public void onDirectMessage(DirectMessage directMessage) {
		// not need
	}

	/**
	 * The reverse of onConnect: the home list can be pulled again, the keep-screen-on flag is
	 * cleared, and streaming turns false.
	 */
	@Override
	public void onDisconnect() {
		twitterNotification.show(getText(R.string.disconnect));
        mHandler.post(new Runnable(){
			public void run(){
                mPullToRefreshMainView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		streaming = false;
		command.setStreaming(streaming);
	}

	public void onException(Exception e) {
		// not need
	}

	/**
	 * For the own account's favorites, a posted step rolls an exp value, may reply to the target,
	 * shows a notice and passes exp to lv.add. For other users' favorites, it plays a sound,
	 * records the favoriter in history and shows a notice.
	 */
	@Override
	public void onFavorite(final User source, final User target, final Status status) {
		if (myName.equals(source.getScreenName())) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					boolean flipTheBird;
					boolean thanks;
					int exp;

					// When the status source passes Util.isShootingStar, exp is lv.getLv() plus 0
					// to 149. An offset below 5 (5 of 150 values) picks flipTheBird and one above
					// 145 (146 to 149) picks thanks; for example lv.getLv() 20 and a roll of 3
					// give exp 23, offset 3, so flipTheBird.
					if (Util.isShootingStar(Util.removeTag(status.getSource()))){
						exp = (int)(150 * Math.random()) + lv.getLv();
						if (exp - lv.getLv() < 5){
							flipTheBird = true;
							thanks = false;
						}else if (exp - lv.getLv() > 145){
							thanks = true;
							flipTheBird = false;
						}else{
							flipTheBird = false;
							thanks = false;
						}

					}else{
						// Otherwise exp is 1 to 100, and a reply is considered only when the
						// status text equals one fixed string: 1 to 4 picks flipTheBird and 96 to
						// 100 picks thanks.
						exp = (int)(100 * Math.random()) + 1;
						if (exp < 5 && status.getText().equals("(\u00b4\u3078\u03c9\u3078`*)")){
							flipTheBird = true;
							thanks = false;
						}else if (exp > 95 &&
								status.getText().equals("(\u00b4\u3078\u03c9\u3078`*)")){
							thanks = true;
							flipTheBird = false;
						}else{
							flipTheBird = false;
							thanks = false;
						}

					}

					// Each reply also needs its own switch, Setting.flipTheBird() or lv.thanks();
					// when neither reply is sent, only a notice with the target's name and exp is
					// shown.
					if(flipTheBird && Setting.flipTheBird()){
						StatusUpdate update = new StatusUpdate("@" + target.getScreenName() + " \u261d( \u25e0\u203f\u25e0 )\u261d\u3000" + 
																"\u300c\u305f\u3063\u305f\u306e" + exp + "EXP\u304b\u2026\u30b6\u30b3\u3081\u2026\u300d");
						update.setInReplyToStatusId(status.getId());
						try {
							twitter.updateStatus(update);
						} catch (Exception e) {
							error(e.getMessage());
						}

						twitterNotification.show(getString(R.string.flipped_the_bird));
					}else if(thanks && lv.thanks()){
						StatusUpdate update = new StatusUpdate("@" + target.getScreenName() + " \u261d( \u25e0\u203f\u25e0 )\u261d\u3000" + 
																"\u300c" + exp + "EXP\u304b\u2026\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\u300d");
						update.setInReplyToStatusId(status.getId());

						try {
							twitter.updateStatus(update);
						} catch (Exception e) {
							error(e.getMessage());
						}
						twitterNotification.show(getString(R.string.thanks_notification));
					}else{
						twitterNotification.show(getString(R.string.on_favorite, target.getScreenName(), exp));
					}

					// exp is added whichever of the three branches ran.
					lv.add(exp);
				}
			});
		} else {
			if (Setting.sounds()) {
				Util.playSound(this, R.raw.faved);
			}

                // The favoriter is recorded against the status id on the stream thread, before the
                // UI step runs.
                mHistoryStatuses.addFavorite(status.getId(), source);
                icon.loadWithoutUpdate(source.getProfileImageURL());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A status still held in some StatusList but not yet in history is added
                        // to the top of history; otherwise history is only redrawn so the new
                        // favoriter shows.
                        if (StatusList.getById(status.getId()) != null && !mHistoryStatuses.exist(status)) {
                            addHistory(status);
                        }else{
                            mHistoryAdapter.notifyDataSetChanged();
                        }

                        lv.add(10);
                        // When lv.Invisible() is true, the source is only added to the recent
                        // list, and the notice is shown only if one is already showing.
                        if (lv.Invisible()){
                            twitterNotification.addRecent(source.getId());
                            if (twitterNotification.showing()){
                                twitterNotification.show(source.getProfileImageURL(), status.getText(),
                                        getString(R.string.on_favorited, source.getScreenName()) + " :", -1 );
                            }
                        }else{
                            twitterNotification.show(source.getProfileImageURL(), status.getText(),
                                    getString(R.string.on_favorited, source.getScreenName()) + " :", -1 );
                        }
                    }
                });
		}
	}

	@Override
	public void onFollow(final User source, final User followedUser) {
		// Only follows of the own account are announced.
		if(myName.equals(followedUser.getScreenName())){
			mHandler.post(new Runnable(){
				public void run(){
					twitterNotification.show(getString(R.string.on_followed, source.getScreenName()));
				}
			});
		}
	}

	public void onFriendList(long[] friendIds) {
		// not need
	}

	/**
	 * Row positions are one ahead of statusList: position 1 is status 0, and position size + 1 is
	 * the footer, which loads older statuses. In select mode a tap toggles the status's selection;
	 * otherwise the command set for the touched fifth of the screen runs.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		actionDown = false;
		final int currentPage = mViewPager.getCurrentItem();
		final TimelineAdapter adapter = getAdapter(currentPage);
		final StatusList statusList = getStatusList(currentPage);

		if ( statusList.size() + 1 == position ){
			loadOldTweet(currentPage);
		}else{
			final Status status = statusList.get(position - 1);
			if (mSelectMode == 2){
				if (StatusList.isSelected(status.getId())){
					StatusList.putSelection(status.getId(), false);
				}else{
					StatusList.putSelection(status.getId(), true);
				}
				adapter.notifyDataSetChanged();
			}else{
				// touchPosition 0 is the left fifth and 4 the right fifth; anything else runs the
				// center command. On a 1080-pixel screen, a touch at x = 900 gives 900/1080*100/20
				// = 4.16, so 4.
				switch(touchPosition){
					case 0: command.execute(Setting.getLeftCommand(), status); break;
					case 4: command.execute(Setting.getRightCommand(), status); break;
					default: command.execute(Setting.getCenterCommand(), status); break;
				}
			}
		}

		// Queued home statuses are flushed here. Adding k rows above shifts every position by k,
		// so selecting firstVisiblePosition + k at the old top offset keeps the same row in place:
		// first visible 5 at top -40 with 3 queued becomes position 8 at -40.
		if (!mStatusQueue.isEmpty()){
			int flushedCount = 0;
			final int top = listView.getChildAt(0).getTop();
			final int firstVisiblePosition = listView.getFirstVisiblePosition();
			while(!mStatusQueue.isEmpty()){
				flushedCount++;
                statuses.add(0, mStatusQueue.poll());
			}
			twitterAdapter.notifyDataSetChanged();
			// With top 0 the first row is flush with the top edge, so the new rows are simply
			// shown above it.
			if (top != 0){
				listView.setSelectionFromTop(firstVisiblePosition + flushedCount, top);
			}
		}
	}

	/**
	 * Uses the same position rules as onItemClick, but long-tap commands run only in normal mode;
	 * in select mode a long tap only flushes the queue. It returns true on both paths, so the long
	 * press is always consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		actionDown = false;
		final int currentPage = mViewPager.getCurrentItem();
		final StatusList statusList = getStatusList(currentPage);

		if ( statusList.size() + 1 == position ){
			loadOldTweet(currentPage);
		}else{
			final Status status = statusList.get(position - 1);
			if (mSelectMode == 0){
				switch(touchPosition){
					case 0: command.execute(Setting.getLeftLongCommand(), status); break;
					case 4: command.execute(Setting.getRightLongCommand(), status); break;
					default: command.execute(Setting.getCenterLongCommand(), status); break;
				}
			}
		}
        if (!mStatusQueue.isEmpty()){
            int flushedCount = 0;
            final int top = listView.getChildAt(0).getTop();
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            while(!mStatusQueue.isEmpty()){
                flushedCount++;
                statuses.add(0, mStatusQueue.poll());
            }
            twitterAdapter.notifyDataSetChanged();
            if (top != 0){
                listView.setSelectionFromTop(firstVisiblePosition + flushedCount, top);
            }
            return true;
        }else{
            return true;
        }
	}

	/**
	 * Every branch returns true, whether or not the item matched one of them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_account){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final int count = mAccountManager.getAccountsCount();
			final Account account = mAccountManager.getDefaultAccount();

			// The dialog lists every account and preselects the default; picking any entry, even
			// the current one, makes it the default and restarts the activity.
			CharSequence[] screenNames = new CharSequence[count];
			int selected = -1;

			for (int i = 0; i < count; i++){
				screenNames[i] = "@" + mAccountManager.getAccount(i).getScreenName();
				if (account.getId() == mAccountManager.getAccount(i).getId()){
					selected = i;
				}
			}

			alert.setSingleChoiceItems(screenNames, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAccountManager.setDefaultAccount(which);
					restart();
					dialog.cancel();
				}
			});
			alert.show();

			return true;
		}else if (item.getItemId() == R.id.menu_setting){
			Intent intent = new Intent(MoonStrikeActivity.this, SettingActivity.class);
			startActivityForResult(intent, Setting.REQUEST_PREF);
		}else if (item.getItemId() == R.id.menu_favstar){
			try {
				command.openURL("http://favstar.fm/users/" + myName + "/recent");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}else if (item.getItemId() == R.id.menu_connect){
			// Toggles the stream. cleanUp runs on a separate thread, while connecting calls user()
			// directly. The streaming flag changes only when onConnect or onDisconnect fire.
			if(streaming){
				Thread thread = new Thread(new Runnable(){
					public void run(){
						twitterStream.cleanUp();
					}
				});
				thread.start();
			}else{
				twitterStream.user();
			}
		}else if (item.getItemId() == R.id.menu_hoge){
			command.bals();
			twitterNotification.show(getText(R.string.epsilon_man));
		}else if (item.getItemId() == R.id.menu_save){
			lv.save();

			lv.showExp();
			if (Setting.sounds()){
				Util.playSound(this, R.raw.save);
			}
		}
		return true;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

    @Override
    public void onPageSelected(int pageNum){
    }

	/**
	 * Used for both the options menu and the popup, so the connect item's title always matches the
	 * current streaming flag.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(streaming){
			menu.findItem(R.id.menu_connect).setTitle(R.string.disconnection);
		}else{
			menu.findItem(R.id.menu_connect).setTitle(R.string.connection);
		}
		return true;
	}

	/**
	 * The sound and the icon load run on the calling thread; the mention is added to the mentions
	 * page only when reply notifications are on.
	 */
	@Override
	public void onReply(final User source, final Status status) {
		if (Setting.sounds()) {
			Util.playSound(this, R.raw.reply);
		}
		icon.loadWithoutUpdate(source.getProfileImageURL());
		if (Setting.replyNotification()) {
			mHandler.post(new Runnable() {
				public void run() {
					addReply(status);
					twitterNotification.show(source.getProfileImageURL(), status.getText(),
												getString(R.string.on_reply, source.getScreenName()) + " :", getResources().getColor(R.color.black_reply));
				}
			});
		}
	}

	/**
	 * Retweets by the own account only show a notice. Retweets of the own statuses, when enabled,
	 * are recorded in history against the original status and announced.
	 */
	@Override
	public void onRetweet(final User source, final User retweetedUser, final Status retweet) {
        final Status status = retweet.getRetweetedStatus();
		if(myName.equals(source.getScreenName())){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					twitterNotification.show(getString(R.string.on_retweet));
				}
			});
		}else if(myName.equals(retweetedUser.getScreenName()) && Setting.retweetNotification()) {
			if (Setting.sounds()) {
				Util.playSound(this, R.raw.retweeted);
			}

            // Recorded against the original status id, the same id that addHistory then adds.
            mHistoryStatuses.addRetweet(status.getId(), source);
			mHandler.post(new Runnable() {
				public void run() {
                    if (StatusList.getById(status.getId()) != null && !mHistoryStatuses.exist(retweet)) {
                        addHistory(status);
                    }else{
                        mHistoryAdapter.notifyDataSetChanged();
                    }
					twitterNotification.show(source.getProfileImageURL(), status.getText(),
							getString(R.string.on_retweeted, source.getScreenName()) + " :",
							getResources().getColor(R.color.black_retweet));
				}
			});
		}
	}

	/**
	 * Auto paging: when the last row is visible, the page has more than 20 rows and its adapter
	 * allows it, older statuses are loaded. loadOldTweet's LOADING check absorbs the repeated
	 * calls while the end stays in view.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount == firstVisibleItem + visibleItemCount && totalItemCount > 20 &&
				getAdapter(mViewPager.getCurrentItem()).autopaging()){
			loadOldTweet(mViewPager.getCurrentItem());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		switch(state){
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:break;
		// The queue is flushed only when scrolling comes to rest, keeping the visible row in place
		// the same way as in onItemClick.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            if (!mStatusQueue.isEmpty()){
                int flushedCount = 0;
                final int top = listView.getChildAt(0).getTop();
                final int firstVisiblePosition = listView.getFirstVisiblePosition();
                while(!mStatusQueue.isEmpty()){
                    flushedCount++;
                    statuses.add(0, mStatusQueue.poll());
                }
                twitterAdapter.notifyDataSetChanged();
                if (top != 0){
                    listView.setSelectionFromTop(firstVisiblePosition + flushedCount, top);
                }
            }
            break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:break;
		}
	}

	public void onScrubGeo(long userId, long upToStatusId) {
		// not need
	}

	/**
	 * Runs for each streamed status on the stream thread. Statuses from blocked users, and
	 * retweets of them, are dropped. A status counts as a retweet, otherwise as a reply to the own
	 * name, otherwise as a copy when another user posts exactly the text of lastStatus.
	 */
	@Override
	public void onStatus(final Status status) {
		// Block
        if (mAccountManager.isBlocking(status.getUser().getId())){
            return;
        }
		if (status.isRetweet()) {
            // check Block
            if (mAccountManager.isBlocking(status.getRetweetedStatus().getUser().getId())){
                return;
            }
			onRetweet(status.getUser(), status.getRetweetedStatus().getUser(), status);
		} else if (Util.isReply(status.getText(), myName)) {
			onReply(status.getUser(), status);
		} else if (lastStatus != null && status.getText().equals(lastStatus.getText())
				&& !status.getUser().getScreenName().equals(myName)) {
			onSteal(status.getUser(), status);
		}
		// lastStatus is updated only after the copy check, so each status is compared with the
		// previous own status.
		if (status.getUser().getScreenName().equals(myName)){
			lastStatus = status;
		}
		// When lv.EFB() is true, statuses that match the efb keyword list are favorited through
		// command.
		if (lv.EFB() && containsEfbWord(status.getText())){
            //Use command
			command.fave(status);
		}

        // download icon
        if (status.isRetweet()){
            String retweetIconUrl = status.getRetweetedStatus().getUser().getProfileImageURL();
            icon.load(retweetIconUrl, MoonStrikeActivity.this);
        }
        String iconUrl = status.getUser().getProfileImageURL();
        icon.load(iconUrl, MoonStrikeActivity.this);


		// List changes run on the UI thread; a status that is not a reply but matches the ego
		// keyword list is also added to the mentions page.
		mHandler.post(new Runnable() {
			public void run() {
				addStatus(status);
                if (!Util.isReply(status.getText(), myName) && containsEgoWord(status.getText())){
                    // Ego search
                    addReply(status);
                }
			}
		});
	}

	/**
	 * Records a copy of the own lastStatus: lv.add(10), the copier in history against lastStatus,
	 * and a notice showing the copier's text. Nothing happens when copy notifications are off.
	 */
	@Override
	public void onSteal(final User source, final Status status) {
		if (Setting.copyNotification()){
			lv.add(10);
            mHistoryStatuses.addStolen(lastStatus.getId(), source);
			mHandler.post(new Runnable() {
				public void run() {
                    if (StatusList.getById(lastStatus.getId()) != null && !mHistoryStatuses.exist(lastStatus)) {
                        addHistory(lastStatus);
                    }else{
                        mHistoryAdapter.notifyDataSetChanged();
                    }
					twitterNotification.show(source.getProfileImageURL(), status.getText(),
							getString(R.string.on_copied, source.getScreenName()) + " :",
							getResources().getColor(R.color.black_copy));
				}
			});
		}
	}

	/**
	 * Records the touch band and the touch-down state for the tap handlers and addStatus;
	 * returning false lets the list still scroll and receive clicks.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			actionDown = true;
			// x divided by the width gives 0 to 1, times 100 gives a percentage, and divided by 20
			// gives bands 0 to 4; x = 200 of 1000 gives 20 / 20 = 1, a center touch.
			touchPosition = (int) (((event.getX() / deviceWidth) * 100) / 20);
			break;
		case MotionEvent.ACTION_UP:
			actionDown = false;
			break;
		}
		return false;
	}

	public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
		// not need
	}

	/**
	 * Mirrors onBlock: only unblocks made by the default account change its block list.
	 */
	@Override
	public void onUnblock(User source, User unblockedUser) {
		if (mAccountManager.getDefaultAccount().getId() == source.getId()){
			mAccountManager.removeBlockingUser(unblockedUser.getId(), mAccountManager.getDefaultAccount());
		}
	}

	/**
	 * The own account's unfavorites show a short notice. Other users' unfavorites follow the same
	 * lv.Invisible() rule as onFavorite but leave history alone.
	 */
	@Override
	public void onUnfavorite(final User source, final User target, final Status unfavoritedStatus) {
		if (myName.equals(source.getScreenName())) {
			mHandler.post(new Runnable(){
				public void run(){
					twitterNotification.show(getString(R.string.on_unfavorite));
				}
			});
		} else {
			icon.loadWithoutUpdate(source.getProfileImageURL());
			mHandler.post(new Runnable(){
				public void run(){
					if (lv.Invisible()){
						twitterNotification.addRecent(source.getId());
						if (twitterNotification.showing()){
							twitterNotification.show(source.getProfileImageURL(), unfavoritedStatus.getText(),
									getString(R.string.on_unfavorited, source.getScreenName()) + " :", -1);
						}
					}else{
						twitterNotification.show(source.getProfileImageURL(), unfavoritedStatus.getText(),
								getString(R.string.on_unfavorited, source.getScreenName()) + " :", -1);
					}
				}
			});
		}
	}

	public void onUserListCreation(User user, UserList userList) {
		// not need
	}

	public void onUserListDeletion(User user, UserList userList) {
		// not need
	}

	public void onUserListMemberAddition(User addedUser, User listOwner, UserList userList) {
		// not need
	}

	public void onUserListMemberDeletion(User deletedUser, User listOwner, UserList userList) {
		// not need
	}

	public void onUserListSubscription(User subscriber, User listOwner, UserList userList) {
		// not need
	}

	public void onUserListUnsubscription(User subscriber, User listOwner, UserList userList) {
		// not need
	}

	public void onUserListUpdate(User user, UserList userList) {
		// not need
	}

	public void onUserProfileUpdate(User updatedUser) {
		// not need
	}

	@Override
	public void setLastStatus(Status status) {
		lastStatus = status;
	}

	/**
	 * Redraws the visible user list page, mentions and home. For home, the first visible row and
	 * its top offset are read before the notify and restored after it, so the redraw does not move
	 * the list.
	 */
	@Override
	public void updateTimeline() {
		try {
			int top = 0;
			int firstVisiblePosition = 0;
			// Pages from TAB up are user lists, and only the one on screen is updated.
			if (mViewPager.getCurrentItem() >= TAB){
				UserListGroup.update(mViewPager.getCurrentItem() - TAB);
			}

			notificationAdapter.notifyDataSetChanged();

			if (listView.getChildCount() != 0){
				top = listView.getChildAt(0).getTop();
				firstVisiblePosition = listView.getFirstVisiblePosition();
				twitterAdapter.notifyDataSetChanged();
				if (top != 0 ){
					listView.setSelectionFromTop(firstVisiblePosition, top);
				}
			}else{
				twitterAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			error(e.getMessage());
		}
	}

    /**
     * Does the same bookkeeping as onTouch for touches on the pager itself, so a swipe also counts
     * as a touch down for addStatus.
     */
    class PagerOnTouch implements View.OnTouchListener{
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				actionDown = true;
				touchPosition = (int) (((event.getX() / deviceWidth) * 100) / 20);
				break;
			case MotionEvent.ACTION_UP:
				actionDown = false;
				break;
			}
			return false;
		}
	}


	/**
	 * Binds a pull-to-refresh listener to a fixed page index, so one class serves the refresh of
	 * every page.
	 */
	private class OnRefreshEvent implements PullToRefreshBase.OnRefreshListener<ListView>{
		private int mPosition;

		public OnRefreshEvent(int position){
			mPosition = position;
		}

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			loadNewTweet(mPosition);
		}
	}

	/**
	 * Serves the existing list views as pager pages; pages are reused objects, so destroying a
	 * page only detaches its view from the pager.
	 */
	private class MyPagerAdapter extends PagerAdapter{
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((PullToRefreshListView)object);
		}

		@Override
		public int getCount() {
			// Three fixed pages plus one per user list; 2 lists give 5 pages.
			return UserListGroup.size() + TAB;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch(position){
			case HISTORY: title = "History"; break;
			case MENTIONS: title = "Mentions"; break;
			// The home tab title includes lv.level.
			case TIMELINE: title = "MoonStrikeSub - Lv." + lv.level; break;
			default: title = UserListGroup.getTitle(position - TAB);
			}
			return title;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// actionDown is cleared whenever a page is attached, so a touch down whose touch up
			// was missed during a swipe does not keep home statuses queued.
			actionDown = false;
			PullToRefreshListView page = null;
			switch(position){
			case HISTORY: page = mPullToRefreshHistoryView; break;
            case MENTIONS : page = mPullToRefreshNotificationView; break;
            case TIMELINE: page = mPullToRefreshMainView; break;
            default: page = UserListGroup.getViewPage(position - TAB);
            }
			((ViewPager)container).addView(page, 0);
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page objects are the views themselves, so comparing identity is enough.
			return view == object;
		}
	}

}
