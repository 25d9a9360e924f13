/*
 * Command runs the actions a user picks on a timeline status. execute maps an integer action code
 * to a handler that opens the tweet editor, a browser or another activity, shows a confirmation
 * dialog, or calls the Twitter API on a new thread. Most handlers first swap a retweet for the
 * retweeted status, so the action targets the original post and author. Network work runs on
 * background threads, and UI work is posted back through mHandler, which binds to the thread that
 * builds the Command. setTwitter must be called before any API action, and favorites feed
 * experience and skill points into the shared Level.
 */
package nu.welriza.moonstrike;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moonstrike.activity.ConversationActivity;
import nu.welriza.moonstrike.activity.SearchActivity;
import nu.welriza.moonstrike.activity.TweetActivity;
import nu.welriza.moonstrike.activity.UserActivity;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class Command {

	/**
	 * Action codes passed to execute; 0 to 17 and 89 to 99 form two separate ranges. Codes with no
	 * case in execute, such as HASH or URL, reach its default branch, which only logs.
	 */
	public static final int NOP = 0;
	public static final int TWEET = 1;
	public static final int FAVSTAR = 2;
	public static final int FAVORITE = 3;
	public static final int FAVORITE_DIALOG = 4;
	public static final int RETWEET = 5;
	public static final int RETWEET_DIALOG = 6;
	public static final int RETWEET_QUOTE = 7;
	public static final int REPLY = 8;
	public static final int SELECT = 9;
	public static final int MENU = 10;
	public static final int COPY = 11;
	public static final int FAVORITE_COPY = 12;
	public static final int USER = 13;
	public static final int TOFU = 14;
	public static final int CHECK_FAV = 15;
	public static final int STEAL_TL = 16;
	public static final int SHARE = 17;
	public static final int INTRODUCE = 89;
	public static final int DIRECT_REPLY = 90;
	public static final int MULTIPLE = 91;
	public static final int MEDIA_URL	= 92;
	public static final int NIGHT	= 93;
	public static final int EX_URL	= 94;
	public static final int RT_COMV	= 95;
	public static final int USERS	= 96;
	public static final int COMV	= 97;
	public static final int HASH	= 98;
	public static final int URL	= 99;

	private TwitterNotification notification;
	private StatusView statusView;
	private Context context;
	private TimelineActivity activity;
	private Level level;
	private AccountManager mAccountManager;
	private Handler mHandler = new Handler();
	/**
	 * Starts as true; while it stays true, onFavorite, onRetweet and onUnfavorite return at once,
	 * with no notice and no experience awarded.
	 */
	private boolean streaming = true;
	/**
	 * Null until setTwitter is called; every API call here reads this field when its thread runs.
	 */
	private Twitter twitter;

	public Command(Context c, Level lv, StatusView sv, TwitterNotification n,
			TimelineActivity ac, AccountManager m) {
		context = c;
		level = lv;
		statusView = sv;
		notification = n;
		activity = ac;
		mAccountManager = m;

	}

	/**
	 * A retweet is unwrapped so the reply carries the original author's screen name and status id.
	 */
	private void directReply(Status s) {
		Status tmpS = s;
		if (s.isRetweet()) {
			tmpS = s.getRetweetedStatus();
		}

		Intent i = new Intent(context, TweetActivity.class);
		i.putExtra("screenName", tmpS.getUser().getScreenName());
		i.putExtra("inReplyToStatusId", tmpS.getId());
		i.putExtra("text", tmpS.getText());
		// The cursor extra is BRAIN here and LAST in reply(), so the two actions open the editor
		// with different cursor placement. Both use request code REQUEST_TEXT.
		i.putExtra("cursor", TweetActivity.BRAIN);
		activity.startActivityForResult(i, Setting.REQUEST_TEXT);
	}

	/**
	 * Confirms before calling fave, which toggles, so the same dialog also unfavorites a status
	 * already marked as favorited.
	 */
	private void faveDialog(final Status status) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getString(R.string.favorite));
		alert.setMessage(context.getString(R.string.favorite_dialog));
		alert.setPositiveButton(context.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						fave(status);
					}
				});
		alert.setNegativeButton(context.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 何もしない。
					}
				});
		alert.show();
	}

	/**
	 * Returns the literal text "null" when there is no last status; it holds no '#', so tweet's
	 * broadcast match finds nothing and appends nothing.
	 */
	private String getLastPost() {
		Status s = activity.getLastStatus();
		return (s == null) ? "null" : s.getText();
	}

	private void introduce(Status s) {
		String screenName;
		if (s.isRetweet()) {
			screenName = s.getRetweetedStatus().getUser().getScreenName();
		} else {
			screenName = s.getUser().getScreenName();
		}

		// Opens the editor with the original author's name in full-width parentheses, for example
		// "（@abc）" for screen name abc, with the cursor at FIRST.
		tweet("（@" + screenName + "）" , TweetActivity.FIRST);
	}

	/**
	 * Scans every launcher activity and returns true as soon as one belongs to the given package;
	 * an empty query result gives false.
	 */
	public static boolean isIntentAvailable(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		boolean result = false;
		for (ResolveInfo ri : list) {
			if (ri.activityInfo.packageName.equals(packageName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Checks PP before level, so a user with no PP sees no_PP even below level 40; only when both
	 * pass is the confirmation shown with the current and maximum PP.
	 */
	private void multiple(final Status s) {
		Status tmpS = s;
		if (s.isRetweet()) {
			tmpS = s.getRetweetedStatus();
		}
		final Status target = tmpS;

		if (level.PP_multiple <= 0) {
			notification.show(context.getString(R.string.no_PP));
		} else if (level.getLv() < 40) {
			notification.show(context.getString(R.string.no_lv));
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setTitle(R.string.multiple);
			alert.setMessage(context.getString(R.string.skill_confirm,
					level.PP_multiple, level.PP_MAX_multiple));
			alert.setPositiveButton(context.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Runs off the UI thread because each account gets its own Twitter
							// instance and a blocking createFavorite call.
							new Thread(new Runnable() {
								public void run() {
									int accountCount = mAccountManager
											.getAccountsCount();
									// fave toggles on the cached favorite state and starts its own
									// thread, so it is not ordered with the account loop below.
									fave(target); // 自分用
									// The PP point is spent and saved before the loop, so it is
									// used up even if every account's createFavorite fails.
									level.PP_multiple--;
									level.save();
									for (int i = 0; i < accountCount; i++) {
										Twitter twitter = Util
												.createAccountTwitter(mAccountManager
														.getAccount(i));
										try {
											twitter.createFavorite(target
													.getId());
										} catch (TwitterException ex) {
											// A failing account is reported and the loop carries
											// on with the next one.
											notification.error(ex.getMessage());
										}
									}
								}
							}).start();
						}
					});
			alert.setNegativeButton(context.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// 何もしない。
						}
					});
			alert.show();
			return;
		}
	}

	/**
	 * Like multiple, the PP check comes first and MilkyWay second; on confirmation a progress
	 * dialog is shown with the Context passed in c.
	 */
	private void nightHead(final Status s, final Context c) {
		Status tmpS = s;
		if (s.isRetweet()) {
			tmpS = s.getRetweetedStatus();
		}
		final Status target = tmpS;

		if (level.PP_nightHead <= 0) {
			notification.show(context.getString(R.string.no_PP));
		} else if (level.MilkyWay() == false) {
			notification.show(context.getString(R.string.no_lv));
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setTitle(R.string.milky_way);
			alert.setMessage(context.getString(R.string.skill_confirm,
					level.PP_nightHead, level.PP_MAX_nightHead));
			alert.setPositiveButton(context.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							final ProgressDialog progDialog = ProgressDialog
									.show(c, "", "Please wait...", true);

							new Thread(new Runnable() {
								public void run() {
									try {
										// Fetches the first page of up to 100 statuses from the
										// original author's timeline; a TwitterException here
										// skips both the favorites and the PP decrement.
										final ResponseList<Status> tmpStatuses = twitter
												.getUserTimeline(
														target.getUser()
																.getScreenName(),
														new Paging(1, 100));

										// Caps the count at the current level; for example, 100
										// fetched at level 37 gives size 37.
										int size = Math.min(
												tmpStatuses.size(),
												level.getLv());

										// Splits the first size statuses into five contiguous
										// slices, each favorited on its own thread. With size 37
										// the bounds are 0, 7, 14, 22, 29 and 37: each slice ends
										// where the next begins, so none overlap or leave gaps.
										// With size 3 two slices are empty, and size 0 makes all
										// five empty.
										for (int i = 0; i < 5; i++) {
											favWithoutUpdate(tmpStatuses
													.subList(size * i / 5,
															size * (i + 1) / 5));
										}
										// Runs once the five threads have been started, not once
										// they finish, so the point is spent even if their
										// favorites fail.
										level.PP_nightHead--;
										level.save();

										progDialog.dismiss();
									} catch (TwitterException ex) {
										if (progDialog.isShowing()) {
											progDialog.dismiss();
										}
										notification.error(ex.getMessage());
									}

								}
							}).start();
						}
					});
			alert.setNegativeButton(context.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// 何もしない。
						}
					});
			alert.show();
			return;
		}
	}

	/**
	 * onRetweet runs only after retweetStatus returns; any exception, not only TwitterException,
	 * goes to notification.error.
	 */
	private void retweet(final Status status) {
		new Thread(new Runnable() {
			public void run() {
				try {
					twitter.retweetStatus(status.getId());
					onRetweet(status.getUser(), status);
				} catch (Exception ex) {
					notification.error(ex.getMessage());
				}
			}
		}).start();
	}

	private void search(final Status status) {
		Intent i = new Intent(context, SearchActivity.class);
		i.putExtra("status", status);
		activity.startActivityForResult(i, Setting.REQUEST_SEARCH);
	}

	private void share(Status status) {
		Status tmpS = status;
		if (status.isRetweet()) {
			tmpS = status.getRetweetedStatus();
		}
		final Status s = tmpS;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// Shares "name: text" followed by a bracketed status link built from the same screen name
		// and the original status id.
		i.putExtra(Intent.EXTRA_TEXT, s.getUser().getScreenName() + ": "
				+ s.getText() + " " + "[http://twitter.com/"
				+ s.getUser().getScreenName() + "/status/" + s.getId() + "]");
		activity.startActivityForResult(i, Setting.REQUEST_SHARE);
	}

	/**
	 * The first call builds the level announcement and sets the eps flag; later calls use the
	 * fixed emoticon. The flag is set before anything is posted, so a failed post still counts as
	 * used.
	 */
	public void bals() {
		StatusUpdate update;
		// From level 5 the update is posted straight away on a background thread; below 5 it opens
		// in the editor with the cursor at LAST.
		if (level.getLv() >= 5) {

			if (level.getEps() == true) {
				update = new StatusUpdate("(´へωへ`*)");
			} else {
				update = new StatusUpdate(context.getString(
						R.string.level_tweet, level.getLv()));
				level.setEps(true);
			}

			final StatusUpdate finalUpdate = update;
			new Thread(new Runnable() {
				public void run() {
					try {
						twitter.updateStatus(finalUpdate);
					} catch (Exception ex) {
						notification.error(ex.getMessage());
					}
				}
			}).start();
		} else {
			String text;
			if (level.getEps() == true) {
				text = "(´へωへ`*)";
			} else {
				text = context.getString(R.string.level_tweet, level.getLv());
				level.setEps(true);
			}
			tweet(text, TweetActivity.LAST);
		}
	}

	/**
	 * status must be non-null for every code, NOP included, because isRetweet is called before the
	 * switch.
	 */
	public void execute(int param, Status status) {
		final Status s = status;
		// Takes the protected flag from the original author. It blocks RETWEET, RETWEET_DIALOG,
		// RETWEET_QUOTE, COPY, FAVORITE_COPY and SHARE, which show the locked notice instead.
		boolean locked = s.isRetweet() ? s.getRetweetedStatus().getUser()
				.isProtected() : s.getUser().isProtected();
		switch (param) {
		case Command.NOP:
			break;

		case Command.TWEET:
			tweet("", TweetActivity.FIRST);
			break;

		// Opens the external stats page for the original author's recent posts.
		case Command.FAVSTAR:
			if (s.isRetweet())
				openURL("http://favstar.fm/users/"
						+ s.getRetweetedStatus().getUser().getScreenName()
						+ "/recent");
			else
				openURL("http://favstar.fm/users/"
						+ s.getUser().getScreenName() + "/recent");
			break;

		case Command.FAVORITE:
			fave(s);
			break;

		case Command.FAVORITE_DIALOG:
			faveDialog(s);
			break;

		case Command.RETWEET:
			if (!locked)
				retweet(s);
			else
				notification.show(context.getString(R.string.locked));
			break;

		case Command.RETWEET_DIALOG:
			if (!locked)
				retweetDialog(s);
			else
				notification.show(context.getString(R.string.locked));
			break;

		// Opens the editor with a link to the original status after a leading space; in broadcast
		// mode tweet replaces the cursor value.
		case Command.RETWEET_QUOTE:
			if (!locked)
				if (s.isRetweet())
					tweet(" https://twitter.com/#!/"
							+ s.getRetweetedStatus().getUser().getScreenName()
							+ "/status/" + s.getRetweetedStatus().getId(), 0);
				else
					tweet(" https://twitter.com/#!/"
							+ s.getUser().getScreenName() + "/status/"
							+ s.getId(), 0);
			else
				notification.show(context.getString(R.string.locked));
			break;

		case Command.REPLY:
			reply(s);
			break;

		case Command.SELECT:
			Log.d("icon", "上のタイトルバーを押せ");
			break;

		case Command.MENU:
			showDetail(s);
			break;

		case Command.COPY:
			if (!locked)
				steal(s);
			else
				notification.show(context.getString(R.string.locked));
			break;

		case Command.FAVORITE_COPY:
			if (!locked)
				faveSteal(s);
			else
				notification.show(context.getString(R.string.locked));
			break;

		case Command.USER:
			showUser(s.isRetweet() ? s.getRetweetedStatus().getUser() : s
					.getUser());
			break;

		case Command.TOFU:
			tofu(s);
			break;

		// Opens the external stats page for the original status id.
		case Command.CHECK_FAV:
			if (s.isRetweet())
				openURL("http://favstar.fm/t/" + s.getRetweetedStatus().getId());
			else
				openURL("http://favstar.fm/t/" + s.getId());
			break;

		case Command.STEAL_TL:
			search(s);
			break;

		case Command.SHARE:
			if (!locked)
				share(s);
			else
				notification.show(context.getString(R.string.locked));
			break;
		case Command.INTRODUCE:
			introduce(s);
			break;

		case Command.DIRECT_REPLY:
			directReply(s);
			break;

		case Command.MULTIPLE:
			multiple(s);
			break;

		case Command.NIGHT:
			nightHead(s, context);
			break;
		default:
			Log.d("error", "errorじゃねーの？");
			break;
		}
	}

	/**
	 * Each call starts one thread and leaves the StatusList cache, experience and timeline alone.
	 * A failed favorite is reported and the loop goes on.
	 */
	public void favWithoutUpdate(final List<Status> statuses) {
		new Thread(new Runnable() {
			public void run() {
				// Retweets and already favorited statuses are skipped; the rest of the slice is still
				// favorited.
				for (int i = 0; i < statuses.size(); i++) {
					if (statuses.get(i).isRetweet())
						continue;
					if (statuses.get(i).isFavorited())
						continue;
					try {
						twitter.createFavorite(statuses.get(i).getId());
					} catch (TwitterException ex) {
						notification.error(ex.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Toggles the favorite through the StatusList cache of the original id, and writes both the
	 * passed id and the original id so a retweet row and its original stay in step. The cache
	 * changes before the API call and is rolled back if the call throws. When AirFav is set no
	 * request is sent, only the notice and, for a new favorite, the experience.
	 */
	public void fave(Status status) {
		final Status s = status;
		Status tmpS = status;
		if (status.isRetweet()) {
			tmpS = status.getRetweetedStatus();
		}
		final Status status2 = tmpS;
		new Thread(new Runnable() {
			public void run() {
				if (StatusList.isFavorited(status2.getId())) { // fave済みなら

					// When toggle returns true the unfavorite is skipped entirely, including the
					// timeline refresh at the end.
					if (level.toggle()) {
						return;
					}
					StatusList.putFavorite(s.getId(), false);
					StatusList.putFavorite(status2.getId(), false);
					if (!level.AirFav()) {
						try {
							twitter.destroyFavorite(status2.getId());
							onUnfavorite(status2.getUser(), status2);
						} catch (Exception ex) {
							StatusList.putFavorite(s.getId(), true);
							StatusList.putFavorite(status2.getId(), true);
							notification.error(ex.getMessage());
						}
					} else {
						onUnfavorite(status2.getUser(), status2);
					}
				} else

				{ // まだfaveしてないなら

					StatusList.putFavorite(s.getId(), true);
					StatusList.putFavorite(status2.getId(), true);
					if (!level.AirFav()) {
						try {
							twitter.createFavorite(status2.getId());
							onFavorite(status2.getUser(), status2);
						} catch (Exception ex) {
							StatusList.putFavorite(s.getId(), false);
							StatusList.putFavorite(status2.getId(), false);
							notification.error(ex.getMessage());
						}
					} else {
						// The AirFav path grants a fixed 1 experience through level.add, which
						// runs on this background thread, unlike onFavorite's random award on the
						// handler thread.
						mHandler.post(new Runnable() {
							public void run() {
								int exp = 1;
								notification.show(context.getString(
										R.string.on_favorite, status2.getUser()
												.getScreenName(), exp));
							}
						});
						level.add(1);
					}
				}

				// Posted to the handler because updateTimeline touches views, which must be
				// changed on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						activity.updateTimeline();
					}
				});
			}
		}).start();

	}

	/**
	 * fave and the post run on separate threads, so they are not ordered. The text comes from the
	 * original status, but the reply id comes from the status as passed; twitter4j uses -1 for
	 * "not a reply".
	 */
	public void faveSteal(final Status status) {
		fave(status);
		StatusUpdate tmpStatus;
		if (status.isRetweet()) {
			tmpStatus = new StatusUpdate(status.getRetweetedStatus().getText());
		} else {
			tmpStatus = new StatusUpdate(status.getText());
		}
		if (status.getInReplyToStatusId() != -1) {
			tmpStatus.setInReplyToStatusId(status.getInReplyToStatusId());
		}
		final StatusUpdate s = tmpStatus;

		new Thread(new Runnable() {
			public void run() {
				try {
					twitter.updateStatus(s);
				} catch (Exception ex) {
					notification.error(ex.getMessage());
				}
			}
		}).start();

	}

	/**
	 * Experience is random. For a source that Util.isShootingStar accepts after tags are removed,
	 * it is the level plus 0 to 149; at level 20, a draw of 5 gives 25 and sets the flag, since
	 * the gap is under 10. Otherwise it is 1 to 100, and the flag needs a value under 10 on a
	 * status whose text is exactly the emoticon. A flagged award posts a reply, but only when
	 * Setting.flipTheBird allows. The experience is added either way.
	 */
	public void onFavorite(final User favedUser, final Status s) {
		if (streaming)
			return;
		mHandler.post(new Runnable() {
			public void run() {

				boolean shootingstar = false;
				int exp = 0;

				if (Util.isShootingStar(Util.removeTag(s.getSource()))) { // 対象が
																			// ShootingStar
					exp = (int) (150d * Math.random()) + level.getLv(); // 現在のlvより１５０まで高い経験値を求める
					if (exp - level.getLv() < 10) { // 経験値の差が１０未満な場合アドバンテージ
						shootingstar = true;
					}
				} else {
					exp = (int) (100d * Math.random()) + 1;
					if (exp < 10 && s.getText().equals("(´へωへ`*)")) {
						shootingstar = true;
					}
				}

				if (shootingstar && Setting.flipTheBird()) { // 低確率で返事をする
					StatusUpdate st = new StatusUpdate("@"
							+ favedUser.getScreenName() + " ☝( ◠‿◠ )☝　「たったの"
							+ exp + "EXPか…ザコめ…」");
					st.setInReplyToStatusId(s.getId());
					try {
						// The reply is sent inside the posted runnable, so it runs on the
						// handler's thread, not a background one.
						twitter.updateStatus(st);
					} catch (Exception ex) {
						notification.error(ex.getMessage());
					}

					notification.show(context
							.getString(R.string.flipped_the_bird));
				} else {
					notification.show(context.getString(R.string.on_favorite,
							favedUser.getScreenName(), exp));
				}
				level.add(exp);
			}
		});
	}

	/**
	 * Only shows a notice and awards no experience; it is gated by streaming like onFavorite.
	 */
	public void onRetweet(final User retweetedUser, final Status status) {
		if (streaming)
			return;
		mHandler.post(new Runnable() {
			public void run() {
				notification.show(context.getString(R.string.on_retweet));
			}
		});
	}

	public void onUnfavorite(final User unfavedUser, final Status status) {
		if (streaming)
			return;
		mHandler.post(new Runnable() {
			public void run() {
				notification.show(context.getString(R.string.on_unfavorite));
			}
		});
	}

	public void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.startActivity(intent);
	}

	/**
	 * Same extras as directReply except the cursor, which is LAST here.
	 */
	public void reply(Status status) {
		Status tmpS = status;
		if (status.isRetweet()) {
			tmpS = status.getRetweetedStatus();
		}

		Intent i = new Intent(context, TweetActivity.class);
		i.putExtra("screenName", tmpS.getUser().getScreenName());
		i.putExtra("inReplyToStatusId", tmpS.getId());
		i.putExtra("text", tmpS.getText());
		i.putExtra("cursor", TweetActivity.LAST);
		activity.startActivityForResult(i, Setting.REQUEST_TEXT);
	}

	/**
	 * Has no protected-author check; execute makes that check before calling, so other callers
	 * must make it themselves.
	 */
	public void retweetDialog(final Status status) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(R.string.retweet);
		alert.setMessage(context.getString(R.string.retweet_dialog));
		alert.setPositiveButton(context.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						retweet(status);
					}
				});
		alert.setNegativeButton(context.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 何もしない。
					}
				});
		alert.show();
	}

	public void setStreaming(boolean flag) {
		streaming = flag;
	}

	public void setTwitter(Twitter tw) {
		twitter = tw;
	}

	public void showConversation(Status status) {
		Intent i = new Intent(context, ConversationActivity.class);
		i.putExtra("status", status);
		activity.startActivityForResult(i, Setting.REQUEST_CONV);
	}

	/**
	 * Builds a new OptionMenu for each call and passes this Command, so the menu's choices run
	 * through the same instance.
	 */
	public void showDetail(Status status) {
		OptionMenu menu = new OptionMenu(context, level, statusView, this);
		menu.setData(status);
		menu.show();
	}

	/**
	 * hasUserData tells UserActivity that a full User object is attached; it is started without a
	 * request code, so no result comes back.
	 */
	public void showUser(User user) {
		Intent i = new Intent(context, UserActivity.class);
		i.putExtra("hasUserData", true);
		i.putExtra("user", user);
		activity.startActivity(i);
	}

	/**
	 * Copies the original text into the editor at LAST; broadcast mode in tweet can still append a
	 * tag and force FIRST.
	 */
	public void steal(Status status) {
		if (status.isRetweet()) {
			tweet(status.getRetweetedStatus().getText(), TweetActivity.LAST);
		} else {
			tweet(status.getText(), TweetActivity.LAST);
		}
	}

	/**
	 * If the named external package has a launcher activity, the original text is sent straight to
	 * its component; otherwise the store page for that package opens.
	 */
	public void tofu(Status status) {

		if (isIntentAvailable(context, "com.product.kanzmrsw.tofubuster")) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setComponent(new ComponentName("com.product.kanzmrsw.tofubuster",
					"com.product.kanzmrsw.tofubuster.TofuBuster"));
			i.setType("text/plain");
			if (status.isRetweet()) {
				i.putExtra(Intent.EXTRA_TEXT, status.getRetweetedStatus()
						.getText());
			} else {
				i.putExtra(Intent.EXTRA_TEXT, status.getText());
			}
			context.startActivity(i);
		} else {
			openURL("https://market.android.com/details?id=com.product.kanzmrsw.tofubuster");
		}
	}

	/**
	 * Every editor launch here uses REQUEST_TEXT.
	 */
	public void tweet(String text, int cursor) {

		Intent i = new Intent(context, TweetActivity.class);
		if (Setting.broadcastMode()) {

			// In broadcast mode, any text from the first '#' to the end of the last own post is
			// appended. The cursor is then forced to FIRST, and the caller's cursor is ignored.
			Matcher matcher = Pattern.compile("#.+$").matcher(getLastPost());
			if (matcher.find()) {
				i.putExtra("text", text + " " + matcher.group());
			} else {
				i.putExtra("text", text);
			}
			i.putExtra("cursor", TweetActivity.FIRST);
			activity.startActivityForResult(i, Setting.REQUEST_TEXT);

		} else {
			i.putExtra("text", text);
			i.putExtra("cursor", cursor);
			activity.startActivityForResult(i, Setting.REQUEST_TEXT);
		}
	}
}
