/*
 * Receives view and share intents and routes them. Custom-scheme URIs with host "account" add a
 * consumer key or an account after checking them against the Twitter API. Share, status and
 * profile URLs on twitter.com open TweetActivity, StatusActivity or UserActivity with extras taken
 * from the URI, and ACTION_SEND text opens TweetActivity. Input that is not handled gets a short
 * toast. The custom-scheme branch and every branch that starts one of the app's own activities
 * call finish.
 */
package nu.welriza.moonstrike.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import nu.welriza.moonstrike.Account;
import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.ConsumerKey;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.TwitterNotification;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

// 主にURLスキームを受け取るためのアクティビティ

public class IntentActivity extends Activity {
	static final ThreadPolicy threadPolicy = new ThreadPolicy();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri uri = intent.getData();

		// With no data URI, only a send action is handled.
		if (uri != null) {
			if ("moonstrike".equals(uri.getScheme())) {
				// moonstrikeスキームの場合
				if (! processInternalUri(uri)) {
					Toast.makeText(this, getText(R.string.cannot), Toast.LENGTH_SHORT)
					.show();
				}

				finish();
			} else if (uri.getHost().equals("twitter.com")
					&& uri.getPath().equals("/share")) {
				// Example: text "a+b" and url "u" give "a b u"; without a url the text is used
				// alone.
				String text = uri.getQueryParameter("text").replaceAll("\\+", " ");
				String url = uri.getQueryParameter("url");
				String sharedText = url == null ? text : text + " " + url;
				intent = new Intent(this, TweetActivity.class);
				intent.putExtra("text", sharedText);
				intent.putExtra("cursor", TweetActivity.FIRST);
				startActivityForResult(intent, Setting.REQUEST_TEXT);
				finish();
			} else if (uri.getHost().equals("twitter.com") && Util.isStatusUrl(uri)) {
				intent = new Intent(this, StatusActivity.class);
				intent.putExtra("id", Util.getStatusId(uri));
				startActivityForResult(intent, Setting.REQUEST_STATUS);
				finish();
			} else if (uri.getHost().equals("twitter.com") && Util.isUserUrl(uri)) {
				// The last path segment is taken as the screen name, so ".../someone" yields
				// "someone".
				String[] segments = uri.toString().split("/");
				intent = new Intent(this, UserActivity.class);
				intent.putExtra("screenName", segments[segments.length - 1]);
				startActivity(intent);
				finish();
			} else if (uri.toString().equals("https://twitter.com/")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-home.example/bird.html"));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
			} else {
				Toast.makeText(this, getText(R.string.cannot), Toast.LENGTH_SHORT)
				.show();
			}
		} else if (intent.getAction().equals(Intent.ACTION_SEND)) {
			String sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
			intent = new Intent(this, TweetActivity.class);
			intent.putExtra("text", sharedText);
			intent.putExtra("cursor", TweetActivity.FIRST);
			startActivityForResult(intent, Setting.REQUEST_TEXT);
			finish();
		} else {
			Toast.makeText(this, getText(R.string.cannot), Toast.LENGTH_SHORT)
			.show();
		}
	}

	/**
	 * Returns true only when a key or account was saved. Any other host or path, a missing or
	 * empty parameter, or a failed API check returns false, so the caller also shows its own toast
	 * after any error notification.
	 */
	private boolean processInternalUri(Uri uri) {

		if (!"account".equals(uri.getHost())) {
			return false;
		} else if ("/addKey".equals(uri.getPath())) {
			// ここにキーの追加の処理
			String consumerKeyName = uri.getQueryParameter("name");
			String consumerKey = uri.getQueryParameter("consumerKey");
			String consumerSecret= uri.getQueryParameter("consumerSecret");

			if (consumerKeyName != null && consumerKey != null
					&& consumerSecret != null) {
				// Plus signs in every value become spaces before the empty checks, matching how
				// the share text is decoded.
				consumerKeyName = consumerKeyName.replaceAll("\\+", " ");
				consumerKey = consumerKey.replaceAll("\\+", " ");
				consumerSecret = consumerSecret.replaceAll("\\+", " ");

				if (!"".equals(consumerKeyName) && !"".equals(consumerKey)
						&& !"".equals(consumerSecret)) {
					ConsumerKey ck = new ConsumerKey();
					ck.setName(consumerKeyName);
					ck.setConsumerKey(consumerKey);
					ck.setConsumerSecret(consumerSecret);

					//ここでコンシューマ情報が正しいか確認
					RequestToken reqToken;
					// The consumer pair is tested by requesting an OAuth request token; only a
					// non-null token lets it be saved.
					try {
						ConfigurationBuilder builder = new ConfigurationBuilder();
						if (Setting.useSSL()) {
							builder.setUseSSL(true);
						}
						Twitter twitter = new TwitterFactory(builder.build()).getInstance();
						twitter.setOAuthConsumer(ck.getConsumerKey(), ck.getConsumerSecret());
						reqToken = twitter.getOAuthRequestToken(Setting.CALLBACKURL);
						if (reqToken != null) {
							// コンシューマ情報が正しいときのみ保存
							AccountManager accountManager = new AccountManager(this);
							List<ConsumerKey> ckList = accountManager.getConsumerKeyList();

							// 既出のコンシューマ情報ならば上書きとして扱う
							Iterator<ConsumerKey> it = ckList.iterator();
							// The iterator's remove avoids a ConcurrentModificationException;
							// every entry with the same consumer key is dropped, so the new key
							// ends up once, at the end.
							while(it.hasNext()) {
								ConsumerKey c = it.next();
								if (c.getConsumerKey().equals(ck.getConsumerKey())) {
									it.remove();
								}
							}

							ckList.add(ck);
							// The whole list is written back, which replaces the stored list.
							accountManager.setConsumerKeyList(ckList);

							TwitterNotification.getInstance(this).show(getString(R.string.key_added, consumerKeyName));
							return true;
						} else {
							TwitterNotification.getInstance(this).show(
									getText(R.string.key_add_error));
						}
					} catch (TwitterException e) {
						TwitterNotification.getInstance(this).show(
								getText(R.string.key_add_error));
					} catch (IllegalStateException e) {
						TwitterNotification.getInstance(this).show(
								getText(R.string.key_add_error));
					}
				}
			}
		} else if ("/addAccount".equals(uri.getPath())) {
			// ここにアカウントの追加の処理
			String accountName = uri.getQueryParameter("name");
			String consumerKey = uri.getQueryParameter("consumerKey");
			String consumerSecret = uri.getQueryParameter("consumerSecret");
			String accessToken = uri.getQueryParameter("token");
			String accessTokenSecret = uri.getQueryParameter("tokenSecret");

			if (accountName != null && consumerKey != null && consumerSecret != null
					&& accessToken != null && accessTokenSecret != null) {
				accountName = accountName.replaceAll("\\+", " ");
				consumerKey = consumerKey.replaceAll("\\+", " ");
				consumerSecret = consumerSecret.replaceAll("\\+", " ");
				accessToken = accessToken.replaceAll("\\+", " ");
				accessTokenSecret = accessTokenSecret.replaceAll("\\+", " ");

				if ( !"".equals(accountName) && !"".equals(consumerKey) 
						&& !"".equals(consumerSecret) && !"".equals(accessToken) 
						&& !"".equals(accessTokenSecret)) {

					// getId followed by showUser tests the access token and gets the user object
					// that parseAccount needs; a TwitterException from either leaves no account
					// saved.
					try {
						ConfigurationBuilder builder = new ConfigurationBuilder()
						.setOAuthAccessToken(accessToken)
						.setOAuthAccessTokenSecret(accessTokenSecret)
						.setOAuthConsumerKey(consumerKey)
						.setOAuthConsumerSecret(consumerSecret);	
						if (Setting.useSSL()) {
							builder.setUseSSL(true);
						}
						Twitter twitter = new TwitterFactory(builder.build()).getInstance();

						long userId = twitter.getId();
						User user = twitter.showUser(userId);

						AccountManager accountManager = new AccountManager(this);
						// Combines the fetched user with the name and the four credentials from
						// the URI into one stored account.
						Account account = accountManager.parseAccount(user, accountName,
								consumerKey, consumerSecret, accessToken,
								accessTokenSecret);
						accountManager.addAccount(account);

						TwitterNotification.getInstance(this).show(
								getString(R.string.account_added, user.getScreenName(),
										accountName));
						return true;
					} catch (TwitterException e) {
						TwitterNotification.getInstance(this).show(
								getText(R.string.key_add_error));
					} catch (IllegalStateException e) {
						TwitterNotification.getInstance(this).show(
								getText(R.string.key_add_error));
					}
				}
			}
		}
		return false;
	}
}
