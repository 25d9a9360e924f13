/*
 * Runs OAuth in steps. onCreate builds a twitter4j client from the key and secret in the intent,
 * asks for a request token bound to the callback, and loads its authorization page in a WebView.
 * The WebView client passes each URL to callback(), which trades the oauth_verifier for an access
 * token on the first URL that starts with the callback. Any failure shows the error toast and
 * finishes with RESULT_CANCELED.
 */
package nu.welriza.moonstrike.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.ThreadPolicy;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * OAuth 1.0a sign-in for the consumer key given in the extras: the authorization page is shown in
 * a WebView, and the redirect to the callback URL carries the verifier. Answers RESULT_OK with
 * the key and the access token, or RESULT_CANCELED.
 */
public class OAuthActivity extends Activity {
	/**
	 * Built when the class loads and permits network calls on the main thread, where onCreate and
	 * callback() make their token requests.
	 */
	static final ThreadPolicy threadPolicy = new ThreadPolicy();

	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private String mCallback;
	/**
	 * Set by the first callback match, so a redirect seen by both shouldOverrideUrlLoading and
	 * onPageStarted exchanges the verifier only once.
	 */
	private boolean mDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelled is the answer unless callback() succeeds, including when the user backs out of
		// the page.
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		mCallback = intent.getStringExtra("callback");
		try {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			if (Setting.useSSL()) {
				builder.setUseSSL(true);
			}
			mTwitter = new TwitterFactory(builder.build()).getInstance();
			mTwitter.setOAuthConsumer(intent.getStringExtra("consumer_key"),
					intent.getStringExtra("consumer_secret"));
			mRequestToken = mTwitter.getOAuthRequestToken(mCallback);
		} catch (Exception e) {
			fail(e);
			return;
		}

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return callback(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Redirects that bypass shouldOverrideUrlLoading are caught here instead, and the
				// callback page itself is never loaded.
				if (callback(url)) {
					view.stopLoading();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(mRequestToken.getAuthorizationURL());
	}

	/**
	 * Returns true when the url is the callback; then the access token is fetched and this
	 * activity answers and finishes.
	 */
	private boolean callback(String url) {
		// Without a callback extra no URL ever matches, so the WebView simply keeps browsing.
		if (url == null || mCallback == null || !url.startsWith(mCallback)) {
			return false;
		}
		if (mDone) {
			return true;
		}
		mDone = true;
		String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		try {
			if (verifier == null) {
				throw new IllegalStateException("no oauth_verifier: " + url);
			}
			AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
			Intent intent = getIntent();
			Intent result = new Intent();
			result.putExtra("consumer_key_name", intent.getStringExtra("consumer_key_name"));
			result.putExtra("consumer_key", intent.getStringExtra("consumer_key"));
			result.putExtra("consumer_secret", intent.getStringExtra("consumer_secret"));
			result.putExtra("token", accessToken.getToken());
			result.putExtra("token_secret", accessToken.getTokenSecret());
			setResult(RESULT_OK, result);
			finish();
		} catch (Exception e) {
			fail(e);
		}
		return true;
	}

	private void fail(Exception e) {
		e.printStackTrace();
		Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
