/*
 * Shows one tweet, chosen by an id passed in the launching intent, in a ViewPager whose only page
 * is a ListView. onCreate builds a Twitter client from the default account, wires up the pager,
 * indicator, list and Command, then calls reset() to apply settings; with intent extras it starts
 * DownloadTweetTask. That task fetches the status and its author icon off the main thread, then
 * appends the status to mStatusList and refreshes the list through updateTimeline(). Row taps run
 * a left, centre or right command, chosen by the horizontal fifth that onTouch recorded for the
 * preceding ACTION_DOWN.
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

/**
 * 会話表示をするアクティビティ
 */
public class StatusActivity extends TimelineActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener {
  static final ThreadPolicy threadPolicy = new ThreadPolicy();
  private Account mAccount;
  private TimelineAdapter twitterAdapter;
  private MyPagerAdapter mPagerAdapter;
  private ViewPager mViewPager;
  private ListView listView;
  private Command command;
  private TwitterNotification twitterNotification;
  private TitlePageIndicator mIndicator;

  private Button mMenuButton;
  /**
   * Column index from the last ACTION_DOWN, normally 0 to 4, written by onTouch and read by both
   * item-click handlers; it starts at 0 before any touch.
   */
  private int touchPosition;
  /**
   * Screen width in pixels, refreshed by reset() so onTouch divides by the current width after a
   * rotation.
   */
  private int deviceWidth;
  private StatusView statusView;
  private Icon icon = Icon.getInstance();
  Level lv;
  /**
   * Stays null until setLastStatus assigns it; getLastStatus returns it as is.
   */
  twitter4j.Status lastStatus = null;
  private Handler mHandler = new Handler();
  private StatusList mStatusList = new StatusList();
  /**
   * Holds the literal text "null" until onCreate replaces it with the default account's screen
   * name, which the favstar menu item puts into its URL.
   */
  String myName = "null";
  private Twitter twitter = null;
  private AccountManager mAccountManager;

  /**
   * Can be called from DownloadTweetTask's background thread, so the notification is posted
   * through mHandler to run on the main thread; the user only sees the generic error text, while
   * the message itself goes to the log.
   */
  private void error(final String message) {
    mHandler.post(new Runnable() {
      public void run() {
        twitterNotification.show(getText(R.string.error));
      }
    });
    Log.d("error", message);
  }

  // idのツイートを取得
  private void getStatus(long id) {
    try {
      // execute returns at once and download failures are reported inside the task, so this catch
      // only sees errors raised while starting it.
      new DownloadTweetTask().execute(id);
    } catch (Exception e) {
      error(e.getMessage());
    }
  }
  /**
   * Must run only after onCreate has assigned command, statusView, listView, mIndicator and
   * mMenuButton, since it uses all of them; it is called again on configuration changes and on
   * return from the settings screen.
   */
  private void reset() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    deviceWidth = metrics.widthPixels;
    // The Dip.getInt and Dip.getFloat calls below convert their sizes using this density, so it
    // has to be set first.
    Dip.set(metrics.scaledDensity);
    command.setStreaming(true);
    final int theme = Setting.getTheme();
    statusView.initializeSetting();
    listView.setFastScrollEnabled(Setting.fastScroll());
    final LinearLayout layout = (LinearLayout)findViewById(R.id.LLayout);
    mIndicator.setFooterLineHeight(Dip.getInt(1.0f));
    mIndicator.setFooterIndicatorHeight(Dip.getInt(2.0f));
    mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
    mIndicator.setTitlePadding(Dip.getInt(30.0f));
    mIndicator.setTextSize(Dip.getFloat(12.0f));
    mIndicator.setSelectedBold(true);
    // A theme other than WHITE or BLACK skips both branches and leaves the previous colours and
    // divider in place.
    if(theme == Setting.WHITE) {
      layout.setBackgroundColor(Color.WHITE);
      mIndicator.setTextColor(Color.rgb(128, 128, 128));
      mIndicator.setFooterColor(Color.rgb(0, 153, 204));
      mIndicator.setBackgroundColor(Color.rgb(51, 51, 51));
      mIndicator.setSelectedColor(Color.WHITE);
      listView.setDivider(this.getResources().getDrawable(R.drawable.listview_white_divider));
      mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
    } else if (theme == Setting.BLACK){
      layout.setBackgroundColor(Color.BLACK);
      mIndicator.setBackgroundColor(Color.rgb(0, 35, 55));
      mIndicator.setFooterColor(Color.rgb(0, 153, 204));
      mIndicator.setTextColor(Color.rgb(96, 96, 96));
      mIndicator.setSelectedColor(Color.WHITE);
      listView.setDivider(this.getResources().getDrawable(R.drawable.listview_black_divider));
      mMenuButton.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
    }
  }

  /**
   * 最後に話題になったステータスを取得
   */
  @Override
  public twitter4j.Status getLastStatus() {
    return lastStatus;
  }
  @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // REQUEST_PREF is the settings screen started from onOptionsItemSelected. reset() reapplies
    // theme, scroll and size settings when it returns.
    if((resultCode == RESULT_OK) && (requestCode == Setting.REQUEST_TEXT)) {
    } else if(requestCode == Setting.REQUEST_PREF) { //Preferenceの設定
      reset();
    }
  }
  @Override
    public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // A rotation changes the screen width, so deviceWidth and thus the touch fifths are recomputed
    // here.
    reset();
  }
  @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Util.setGPU(this);
    // Android requires window features to be requested before setContentView, which follows a few
    // lines below.
    requestWindowFeature(Window.FEATURE_NO_TITLE); // アクションバーを消去
    twitterNotification = TwitterNotification.getInstance(this);
    mAccountManager = new AccountManager(this);
    mAccount = mAccountManager.getDefaultAccount();
    twitter = Util.createAccountTwitter(mAccount);
    setContentView(R.layout.conversation);
    statusView = new StatusView(this, icon);

    mPagerAdapter = new MyPagerAdapter();
    mViewPager = (ViewPager)findViewById(R.id.viewpager);
    mViewPager.setAdapter(mPagerAdapter);
    mViewPager.setCurrentItem(1);
    mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
    mIndicator.setViewPager(mViewPager); // ViewPagerとTitlePageIndicatorの連携
    mIndicator.setCurrentItem(1);
    lv = new Level(getApplicationContext(), mIndicator, twitterNotification);
    listView = new ListView(this);
    listView.setOnTouchListener(this);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setScrollingCacheEnabled(false);
    listView.setCacheColorHint(Color.argb(0,0,0,0));
    listView.setDividerHeight(0);
    // The adapter reads mStatusList directly, so statuses added to that list appear after
    // notifyDataSetChanged in updateTimeline.
    twitterAdapter = new ConversationAdapter(mStatusList, statusView, -1L);
    listView.setAdapter(twitterAdapter);

    command = new Command(this, lv, statusView, twitterNotification, this, mAccountManager);
    command.setTwitter(twitter);
    mMenuButton = (Button)findViewById(R.id.MenuButton);
    mMenuButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          openPopupMenu(view);
        }
      });
    // Runs only after every view and the Command it touches have been created above.
    reset();
    myName = mAccount.getScreenName();
    statusView.setMyName(myName);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // If extras exist, they must hold a Long under "id"; a missing value fails when it is
      // unboxed.
      long id = (Long)extras.get("id");
      // The list is emptied and redrawn before the fetch, so only the downloaded tweet will be
      // shown.
      mStatusList.clear();
      updateTimeline();
      getStatus(id);
    }
  }
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void openPopupMenu(View button) {
    // PopupMenu exists only from Honeycomb on, so older devices fall back to the regular options
    // menu.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      openOptionsMenu();
    } else {
      final PopupMenu popup = new PopupMenu(this, button);
      onCreateMenu(popup.getMenuInflater(), popup.getMenu());
      // Called by hand so the popup gets the same item preparation the options menu would.
      onPrepareOptionsMenu(popup.getMenu());
      popup.show();
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            // Popup selections go through the same handler as options-menu selections.
            return onOptionsItemSelected(item);
          }
        });
    }
  }
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    return onCreateMenu(getMenuInflater(), menu);
  }
  /**
   * Activityに共通するMenu部分
   */
  public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
    inflater.inflate(R.menu.shootingstar_menu, menu);
    return true;
  }
  @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    // ListViewの行丸ごとの選択について
    final twitter4j.Status status = mStatusList.get(position);
    // 0 is the leftmost fifth and 4 the rightmost; 1 to 3, and the value 5 produced by a touch at
    // exactly the screen width, fall to the centre command.
    switch(touchPosition){
    case 0:
      command.execute(Setting.getLeftCommand(), status);
      break;
    case 4:
      command.execute(Setting.getRightCommand(), status);
      break;
    default:
      command.execute(Setting.getCenterCommand(), status);
      break;
    }
  }
  @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
    final twitter4j.Status status = mStatusList.get(position);
    // Same column mapping as onItemClick, using the long-press commands; returning true consumes
    // the press so no ordinary click follows.
    switch(touchPosition){
    case 0:
      command.execute(Setting.getLeftLongCommand(), status);
      break;
    case 4:
      command.execute(Setting.getRightLongCommand(), status);
      break;
    default:
      command.execute(Setting.getCenterLongCommand(), status);
      break;
    }
    return true;
  }
  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_write:
      // Opens composing with empty text.
      command.tweet("", TweetActivity.FIRST);
      break;
    case R.id.menu_setting:
      Intent intent = new Intent(this, SettingActivity.class);
      startActivityForResult(intent, Setting.REQUEST_PREF);
      break;
    case R.id.menu_favstar:
      try {
        // A failure to open the page is only printed and the menu still reports it as handled.
        command.openURL("http://favstar.fm/users/"+myName+"/recent");
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      break;
    case R.id.menu_connect:
      twitterNotification.show(getString(R.string.cannot));
      break;
    case R.id.menu_hoge:
      command.bals();
      twitterNotification.show(getText(R.string.epsilon_man));
      break;
    case R.id.menu_save:
      lv.save();
      lv.showExp();
      break;
    }
    return true;
  }
  @Override
    public boolean onTouch(View v, MotionEvent event) {
    // Example: deviceWidth 1080 and x 900 give 100 * 0.833 / 20 = 4.17, truncated to 4, so the
    // right command is used; x 100 gives 0.93, truncated to 0, the left.
    switch(event.getAction()){
    case MotionEvent.ACTION_DOWN :
      // 画面幅を5分割した位置
      touchPosition = (int)(100 * (event.getX()/deviceWidth) / 20);
      break;
    }
    return false; // スクロールのイベントも必要なのでfalseで返す
  }

  // スレッドセーフ大丈夫かな
  @Override
  public void setLastStatus(twitter4j.Status status) {
    lastStatus = status;
  }
  @Override
  public void updateTimeline() {
    try {
      // The first visible row's position and pixel offset are saved before the refresh and
      // restored after it so the list does not jump; with a zero offset, or with no rows on
      // screen, it only refreshes.
      if(listView.getChildCount() != 0) {
        int top = listView.getChildAt(0).getTop();
        int position = listView.getFirstVisiblePosition();
        twitterAdapter.notifyDataSetChanged();
        if(top != 0) {
          listView.setSelectionFromTop(position, top);
        }
      } else {
        twitterAdapter.notifyDataSetChanged();
      }
    } catch (Exception e) {
      // Any failure while refreshing goes through error(), which shows a notification and logs the
      // message.
      error(e.getMessage());
    }
  }
  /**
   * Takes one tweet id as its first parameter; doInBackground runs on a worker thread and
   * onPostExecute runs on the main thread.
   */
  public class DownloadTweetTask extends AsyncTask<Long, Void, twitter4j.Status> {
    @Override
      protected twitter4j.Status doInBackground(Long ... args) {
      twitter4j.Status status = null;
      try {
        // Only args[0] is used; this is a network call, so it has to stay in doInBackground.
        status = twitter.showStatus(args[0]);
        String profileImageURL;
        // For a retweet, the icon loaded is that of the retweeted tweet's author, not that of the
        // user who retweeted it.
        if (! status.isRetweet()) {
          profileImageURL = status.getUser().getProfileImageURL();
        } else {
          twitter4j.Status original = status.getRetweetedStatus();
          profileImageURL = original.getUser().getProfileImageURL();
        }
        icon.load(profileImageURL, StatusActivity.this);
      } catch (Exception e) {
        // If showStatus failed, status stays null; if only the icon load failed, the status is
        // still returned and shown.
        error(e.getMessage());
      }
      return status;
    }
    @Override
      protected void onPostExecute(twitter4j.Status status) {
      // A null result from a failed fetch adds nothing to the list.
      if(status != null) {
        mStatusList.add(status);
        updateTimeline();
      }
    }
  }
  /**
   * Supplies a single page whose view is the activity's listView, titled with R.string.status.
   */
  private class MyPagerAdapter extends PagerAdapter {
    /**
     * The view has to be detached here so the same listView can be added again by a later
     * instantiateItem call.
     */
    @Override public void destroyItem (View container, int position, Object object) {
      ((ViewPager)container).removeView((View) object);
    }
    @Override
      public int getCount() {
      return 1;
    }
    @Override
      public CharSequence getPageTitle(int position) {
      return getString(R.string.status);
    }
    @Override
      public Object instantiateItem (View container, int position) {
      ((ViewPager)container).addView(listView, 0);
      return listView;
    }
    @Override
      public boolean isViewFromObject (View view, Object object) {
      return (view == object);
    }
  }
}
