/*
 * A hidden screen of maintenance and joke actions, one per button, each registered in onCreate and
 * dispatched in onClick by comparing the clicked view with the stored button fields. Some actions
 * wipe stored login state and close the screen. Others pass data to another activity through an
 * Intent, or open the posting screen with preset text. The once-a-day random post fetches JSON
 * through getJson and stores its last-use time in the default preferences. Cache deletion asks for
 * confirmation, then removes the external cache directory on a worker thread while a progress
 * dialog is shown.
 */
package nu.welriza.moonstrike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretActivity extends Activity implements View.OnClickListener {
	private Button mDeleteButton;
	private Button mExportButton;
	private Button mOAuthButton;
	private Button mDeleteCacheButton;
	private Button mLotionButton;
	private Button mSiromaruButton;
	private Button mSettingButton;
	private Button mSkypeButton;
	/**
	 * Captured by the anonymous dialog listener and Runnable, where a bare this would refer to the
	 * listener rather than the activity.
	 */
	private Context mContext = this;
	static final ThreadPolicy threadPolicy = new ThreadPolicy();

	/**
	 * Fetches the body at url synchronously; returns "" on a failed request, a non-200 status
	 * or an unreadable body, so callers must treat "" as failure.
	 */
	private String getJson(String url) {
		String json = "";

		// A new client is built on every call, and the request runs on the calling thread until
		// the response arrives.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		HttpResponse response;
		try {
			response = httpClient.execute(request);
		} catch (Exception e) {
			Log.d("JSONSampleActivity", "Error Execute");
			return json;
		}
		int status = response.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK == status) {
			// レスポンス文字列を取得し、返却する
			try {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				response.getEntity().writeTo(bo);
				// ByteArrayOutputStream.toString() decodes the bytes with the platform default
				// charset.
				json = bo.toString();
			} catch (Exception e) {
				Log.d("JSONSampleActivity", "Error");
			}
		} else {
			// 通信エラー
			Log.d("JSONSampleActivity", "Status" + status);
		}
		return json;
	}

	/**
	 * Each branch matches by object identity against the fields set in onCreate; a view that
	 * matches none does nothing.
	 */
	public void onClick(View v) {
		if (v == mOAuthButton) {
			// commit() writes synchronously, so both preference files are already empty when the
			// account records are removed and the screen closes.
			SharedPreferences prefs = getSharedPreferences("token", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();

			prefs = getSharedPreferences("subAccount", Context.MODE_PRIVATE);
			editor = prefs.edit();
			editor.clear();
			editor.commit();

			new AccountManager(this).deleteAll();

			finish();
		} else if (v == mSettingButton) {
			Intent intent = new Intent(this, SecretSettingActivity.class);
			startActivityForResult(intent, Setting.REQUEST_PREF);
		} else if (v == mExportButton) {
			SharedPreferences prefs = getSharedPreferences("lvSystem", Context.MODE_PRIVATE);

			// The defaults 1 and 7 are sent when the "lvSystem" file has no stored values.
			int level = prefs.getInt("level", 1);
			int experience = prefs.getInt("experience", 7);

			// インテント作成
			Intent intent = new Intent();
			intent.setAction("com.example.skyline.EXP");
			intent.putExtra("level", level);
			intent.putExtra("experience", experience);

			// An implicit Intent with no matching handler makes startActivity throw, so the
			// failure is caught here and reported with a toast.
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, "対応するアプリケーションがありましぇ～～ん", Toast.LENGTH_SHORT).show();
			}
		} else if (v == mDeleteButton) {
			// アカウント削除ページを開く
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://twitter.com/settings/accounts/confirm_deactivation"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			finish();
		} else if (v == mLotionButton) {
			Intent intent = new Intent(this, TweetActivity.class);
			intent.putExtra("text", "(´ぺεぺ`*)＜ローション");
			intent.putExtra("cursor", TweetActivity.LAST);
			// The screen finishes right after launching the posting screen, so the user lands
			// there and this activity does not stay behind it.
			startActivityForResult(intent, Setting.REQUEST_TEXT);
			finish();
		} else if (v == mSiromaruButton) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// -1 means the action has never been used; then -1 + 86,400,000 is far below the
			// current time, so the first use always passes the check.
			long time = prefs.getLong("siromaruAA", -1);

			// 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is added to the long.
			// Example: a last use at T and a click at T+3,600,000 fails this test.
			if (System.currentTimeMillis() > time + 24 * 60 * 60 * 1000) {
				try {
					// When getJson returns "" on failure, the JSONObject constructor throws
					// JSONException, so execution jumps to the catch block.
					JSONArray json = new JSONObject(getJson("http://siromaru.herokuapp.com/random?"))
							.getJSONArray("creatures");
					String text = "出たー！ " + json.getString(0) + " #siromaruAA";

					// The timestamp is written only after a successful parse, so a failed fetch
					// does not use up the day's allowance.
					SharedPreferences.Editor ed = prefs.edit();
					ed.putLong("siromaruAA", System.currentTimeMillis());
					ed.commit();

					Intent intent = new Intent(this, TweetActivity.class);
					intent.putExtra("text", text);
					intent.putExtra("cursor", TweetActivity.FIRST);
					startActivityForResult(intent, Setting.REQUEST_TEXT);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Seconds left until the next allowed use, truncated. For the example above:
				// (86,400,000 - 3,600,000) / 1000 = 82,800.
				long diff = (time + 24 * 60 * 60 * 1000 - System.currentTimeMillis()) / 1000;
				Toast.makeText(this, "一日一回までです！あと" + diff + "秒待ってね。", Toast.LENGTH_SHORT).show();
			}
		} else if (v == mDeleteCacheButton) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.cache_deletion_alert);
			CharSequence positive = getText(R.string.yes);
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// An indeterminate progress dialog that the user cannot cancel; the worker
					// thread dismisses it once deletion ends.
					final ProgressDialog progDialog = ProgressDialog.show(mContext, "", "Please wait...", true);

					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							File cacheDir = mContext.getExternalCacheDir();
							// getExternalCacheDir returns null when external storage is
							// unavailable, in which case nothing is deleted.
							if (cacheDir != null && cacheDir.exists()) {
								Util.deleteFile(cacheDir);
							}
							progDialog.dismiss();
						}
					});
					thread.start();
				}
			};
			alertDialog.setPositiveButton(positive, positiveListener);
			CharSequence negative = getText(R.string.no);
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			alertDialog.setNegativeButton(negative, negativeListener);

			alertDialog.show();
		} else if (v == mSkypeButton) {
			// Same flow as the lotion button: fixed text, cursor at the end, and this screen
			// finishes.
			Intent intent = new Intent(this, TweetActivity.class);
			intent.putExtra("text", "\u30b7\u30e5\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30a4\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\u30f3\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff57\uff7c\uff6d\uff8e\uff9f");
			intent.putExtra("cursor", TweetActivity.LAST);
			startActivityForResult(intent, Setting.REQUEST_TEXT);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret);

		// The lookups must come after setContentView, because findViewById searches only the
		// inflated layout.
		mExportButton = (Button) findViewById(R.id.exportButton);
		mOAuthButton = (Button) findViewById(R.id.ReOAuth);
		mDeleteButton = (Button) findViewById(R.id.deleteButton);
		mSettingButton = (Button) findViewById(R.id.SecretSetting);
		mLotionButton = (Button) findViewById(R.id.lotionButton);
		mSiromaruButton = (Button) findViewById(R.id.siromaruButton);
		mDeleteCacheButton = (Button) findViewById(R.id.deleteChacheButton);
		mSkypeButton = (Button) findViewById(R.id.skypeButton);
		mOAuthButton.setOnClickListener(this);
		mSettingButton.setOnClickListener(this);
		mExportButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mLotionButton.setOnClickListener(this);
		mSiromaruButton.setOnClickListener(this);
		mDeleteCacheButton.setOnClickListener(this);
		mSkypeButton.setOnClickListener(this);
	}
}
