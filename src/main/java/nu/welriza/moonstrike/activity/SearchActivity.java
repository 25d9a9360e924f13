/*
 * Shows the tweets that a search finds for the text of the status passed in the "status" intent
 * extra. onCreate builds a Twitter client for the default account, a ListView with TwitterAdapter
 * inside a one-page ViewPager with a title indicator, and applies the theme in reset. It then
 * starts a thread that runs getStealTL. That method searches with the status text, posts the
 * results to the UI thread, where they replace statuses and the timeline is refreshed, and then
 * loads each result author's icon. TwitterAdapter reads statuses and draws each row with
 * StatusView.
 */
package nu.welriza.moonstrike.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nu.welriza.moonstrike.Account;
import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.Icon;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.StatusView;
import nu.welriza.moonstrike.TimelineActivity;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SearchActivity extends TimelineActivity {
	/**
	 * This screen's results; the search result replaces this synchronized list.
	 */
	private List<Status> statuses = Collections
			.synchronizedList(new ArrayList<Status>());
	static final ThreadPolicy threadPolicy = new ThreadPolicy();
	private Icon icon = Icon.getInstance();
	private ListView listView;
	/**
	 * Only stored and returned through the TimelineActivity getter and setter.
	 */
	Status lastStatus = null;
	private Handler mHandler = new Handler();

	/**
	 * Replaced by the default account's screen name in onCreate before it is given to StatusView.
	 */
	String myName = "null";
	private StatusView statusView;
	private TwitterAdapter twitterAdapter;

	private Twitter twitter = null;
	private Account mAccount;
	private AccountManager mAccountManager;
	private MyPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private TitlePageIndicator mIndicator;

	/**
	 * The toast always shows the generic error text; the message itself only goes to the log.
	 */
	private void error(final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						getText(R.string.error), Toast.LENGTH_LONG).show();
			}
		});
		Log.d("error", message);
	}

	private void getStealTL(final Status status) {
		String text;
		// For a retweet the text of the retweeted status is searched, not the text of the retweet
		// itself.
		if (status.isRetweet())
			text = status.getRetweetedStatus().getText();
		else
			text = status.getText();
		Query query = new Query(text);
		// Asks for up to 99 results.
		query.setCount(99);
		try {
			final QueryResult result = twitter.search(query);
			// The search runs on the thread that onCreate starts; the results reach the list on
			// the UI thread, where the adapter reads it.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The field is pointed at the result's list rather than copied into it, and
					// the adapter then reads the new list.
					statuses = result.getTweets();
					updateTimeline();
				}
			});
			// Icons are loaded on this worker thread, one per result author; with zero results a
			// short toast is posted instead.
			final int size = result.getTweets().size();
			if (size > 0)
				for (int i = 0; i < size; i++)
					icon.load(result.getTweets().get(i).getUser().getProfileImageURL(),
							this);
			else
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "俺がオリジナルだ",
								Toast.LENGTH_SHORT).show();
					}
				});
		} catch (TwitterException e) {
			error(e.getMessage());
		}
	}

	private void reset() { /* 設定をリソースにセット */
		DisplayMetrics metrics = new DisplayMetrics();
		// The display's scaled density is given to Dip, so the Dip.getInt and Dip.getFloat values
		// below scale with the screen.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Dip.set(metrics.scaledDensity);
		int theme = Setting.getTheme();

		listView.setFastScrollEnabled(Setting.fastScroll());

		LinearLayout layout = (LinearLayout) findViewById(R.id.LLayout);
		mIndicator.setFooterLineHeight(Dip.getInt(1));
		mIndicator.setFooterIndicatorHeight(Dip.getInt(2));
		mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);

		mIndicator.setTitlePadding(Dip.getInt(30));
		mIndicator.setTextSize(Dip.getFloat(12));
		mIndicator.setSelectedBold(true);
		// Only the WHITE and BLACK themes set colours and dividers; any other theme value leaves
		// the defaults.
		if (theme == Setting.WHITE) {
			layout.setBackgroundColor(Color.WHITE);
			mIndicator.setTextColor(Color.rgb(128, 128, 128));
			mIndicator.setFooterColor(Color.rgb(0, 153, 204));
			mIndicator.setBackgroundColor(Color.rgb(51, 51, 51));
			mIndicator.setSelectedColor(Color.WHITE);
			listView.setDivider(getResources().getDrawable(
					R.drawable.listview_white_divider));
		} else if (theme == Setting.BLACK) {
			layout.setBackgroundColor(Color.BLACK);
			mIndicator.setBackgroundColor(Color.rgb(0, 35, 55));
			mIndicator.setFooterColor(Color.rgb(0, 153, 204));
			mIndicator.setTextColor(Color.rgb(96, 96, 96));
			mIndicator.setSelectedColor(Color.WHITE);
			listView.setDivider(getResources().getDrawable(
					R.drawable.listview_black_divider));
		}
	}

	@Override
	public Status getLastStatus() {
		return lastStatus;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setGPU(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAccountManager = new AccountManager(this);
		mAccount = mAccountManager.getDefaultAccount();
		twitter = Util.createAccountTwitter(mAccount);
		setContentView(R.layout.conversation);
		FrameLayout mainlayout = (FrameLayout) findViewById(R.id.MainLayout);
		// The ButtonBar from the shared layout is removed, so this screen has no bottom buttons.
		mainlayout.removeView(findViewById(R.id.ButtonBar));
		statusView = new StatusView(this, icon);
		myName = mAccount.getScreenName();
		statusView.setMyName(myName);

		mPagerAdapter = new MyPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(1);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setCurrentItem(1);

		listView = new ListView(this);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		listView.setDividerHeight(0);
		twitterAdapter = new TwitterAdapter(this);
		listView.setAdapter(twitterAdapter);

		// reset configures listView and mIndicator, so it must run after both have been created.
		reset();
		Bundle data = getIntent().getExtras();
		if (data != null) {
			// The search runs only when extras exist.
			final Status status = (Status) data.get("status");
			// The search is a network request, so it runs off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					getStealTL(status);
				}
			}).start();
		}
	}

	@Override
	public void setLastStatus(final Status status) {
		lastStatus = status;
	}

	@Override
	public void updateTimeline() {
		try {
			// Keeps the scroll position across the refresh: a first visible position 5 with top
			// -20 is restored with setSelectionFromTop(5, -20), and a top of 0 needs no restore.
			if (listView.getChildCount() != 0) {
				int top = listView.getChildAt(0).getTop();
				int position = listView.getFirstVisiblePosition();
				twitterAdapter.notifyDataSetChanged();
				if (top != 0)
					listView.setSelectionFromTop(position, top);
			} else
				twitterAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Serves a single page, which is always the shared listView.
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

		// タブのテキスト部分をセットする
		@Override
		public CharSequence getPageTitle(int position) {
			// Every position gets the same title.
			return SearchActivity.this.getString(R.string.search_same_tweet);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(listView, 0);
			return listView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Reads the statuses field on each call, so a search result that replaces that field shows
	 * after notifyDataSetChanged.
	 */
	public class TwitterAdapter extends BaseAdapter {
		public TwitterAdapter(final Context context) {
		}

		@Override
		public int getCount() {
			return statuses.size();
		}

		@Override
		public Object getItem(final int position) {
			return statuses.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// The third argument counts parity from the end of the list: with 4 items, positions 0
			// to 3 get 0, 1, 0, 1, so the last item always gets 1.
			return statusView.get(convertView, statuses.get(position),
					(statuses.size() - position) % 2, false);
		}
	}

}
