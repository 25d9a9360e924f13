/*
 * Composes a status, posts it from each selected account and shows the newest non-retweet from the
 * user stream above the editor. onCreate builds the editor from the intent extras and preferences,
 * then registers with the shared UserStreamListenerImpl, and onDestroy detaches from it. onClick
 * is the hub: the post button hands the text to tweet or tweetWithImage, the upload button starts
 * an image pick that returns through onActivityResult, and the account button edits the
 * per-account selection flags. Posting and external uploads run on new threads, and their results
 * come back through mHandler as toasts or text changes.
 */
package nu.welriza.moonstrike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.Level;
import nu.welriza.moonstrike.MyUserStreamInterface;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.UserStreamListenerImpl;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.MorseCode;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TweetActivity extends Activity implements View.OnClickListener,
		TextWatcher, MyUserStreamInterface {

	/**
	 * Set to -1 when the activity starts without extras, otherwise to the "inReplyToStatusId"
	 * extra; both post methods add it as the reply target whenever it is not -1.
	 */
	private long replyId;
	/**
	 * Read once in onCreate from Level.vuvuzela(); when true, pasteButton appends a fixed string
	 * instead of repeating text.
	 */
	private boolean mVuvuzela;
	private EditText editText;
	private TextView remainingCountView, mTweetView;
	private Button uploadButton, postButton, accountButton, pasteButton;
	private String text;
	/**
	 * Set in onActivityResult only after a picked file exists; hasImage then joins the
	 * uploadService preference in choosing the post path.
	 */
	private File imageFile;
	private boolean hasImage;
	private SharedPreferences setting;
	private AccountManager mAccountManager;
	/**
	 * Indexed like AccountManager's accounts and sized to their count in onCreate; only the
	 * default account starts checked, and the account dialog is the only other writer.
	 */
	private boolean[] mTweetAccounts;
	/**
	 * Created on the UI thread with the activity, so worker threads use it to run toasts and view
	 * changes there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Values of the "cursor" extra: they pick the starting text, the title and where the caret
	 * lands.
	 */
	public static final int FIRST = 0, LAST = 1, BRAIN = 2;

	static final ThreadPolicy threadPolicy = new ThreadPolicy();

	/**
	 * Callable from worker threads: the toast goes through mHandler and shows only a generic error
	 * string, while the message itself goes to the log under the tag "error".
	 */
	private void error(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), getText(R.string.error), Toast.LENGTH_SHORT).show();
			}
		});
		Log.d("error", message);
	}

	/**
	 * One StatusUpdate is shared by all the threads. Each checked account gets its own Twitter and
	 * thread, so two checked accounts give two toasts, and one account failing does not stop the
	 * others.
	 */
	private void tweet(String text, long replyId) {
		final StatusUpdate statusUpdate = new StatusUpdate(text);
		if (replyId != -1)
			statusUpdate.setInReplyToStatusId(replyId);

		// If no account is checked, the loop starts no thread and nothing is posted.
		for (int i = 0; i < mTweetAccounts.length; i++) {
			if (mTweetAccounts[i]) {
				final Twitter twitter = Util.createAccountTwitter(mAccountManager.getAccount(i));

				Thread t = new Thread(new Runnable() {

					public void run() {
						try {
							twitter.updateStatus(statusUpdate);
							mHandler.post(new Runnable() {
								public void run() {
									if (Setting.sounds()) {
										Util.playSound(getApplicationContext(), R.raw.posted);
									}
									Toast.makeText(getApplicationContext(), getText(R.string.posted), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							error(e.getMessage());
						}
					}
				});
				t.start();
			}
		}
	}

	private void tweetWithImage(final String message, long replyId) {

		// Used only when uploadService is 0. Each selected account posts the message with the
		// image attached, as a reply to replyId in the same way as tweet().
		for (int i = 0; i < mTweetAccounts.length; i++) {
			if (mTweetAccounts[i]) {
				// Tweet with Image
				final Twitter twitter = Util.createAccountTwitter(mAccountManager.getAccount(i));
				// Unlike tweet, a separate StatusUpdate carrying imageFile is built for each
				// account.
				final StatusUpdate statusUpdate = new StatusUpdate(message);
				statusUpdate.setMedia(imageFile);
				if (replyId != -1) {
					statusUpdate.setInReplyToStatusId(replyId);
				}

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							twitter.updateStatus(statusUpdate);
							mHandler.post(new Runnable() {
								public void run() {
									if (Setting.sounds()) {
										Util.playSound(getApplicationContext(), R.raw.posted);
									}
									Toast.makeText(getApplicationContext(), getText(R.string.posted), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (final Exception ex) {
							error(ex.getMessage());
						}
					}
				});
				t.start();
			}
		}
	}

	public void onBlock(User source, User blocked) {
	}

	/**
	 * Routes the click by comparing the view with the four button fields; other views are ignored.
	 */
	public void onClick(View view) {

		if (view == postButton) {
			final String message = editText.getText().toString();

			// This fixed string opens SecretActivity and closes the screen without posting.
			if (message.equals("\u4e0a\u4e0a\u4e0b\u4e0b\u5de6\u53f3\u5de6\u53f3BA")) {
				Intent intent = new Intent(this, SecretActivity.class);
				startActivityForResult(intent, Setting.REQUEST_SECRET);
				finish();
			} else if (MorseCode.isMorseCommand(message)) {

				// The text after the first three characters is decoded and replaces the editor
				// contents; nothing is posted and the screen stays open.
				editText.setText(MorseCode.parseMorseCode(message.substring(3,
						message.length())));

			} else {
				// Set before the threads start, so RESULT_OK means a post was started, not that it
				// succeeded.
				setResult(RESULT_OK, new Intent());

				// The preference is stored as a string and parsed here, with "0" as the default.
				// With service 0 the image is attached directly; with any other service,
				// onActivityResult has already added the upload URL to the text, so a plain tweet
				// is sent.
				if (hasImage
						&& Integer.parseInt(setting.getString("uploadService",
								"0")) == 0) {
					tweetWithImage(message, replyId);
				} else {
					tweet(message, replyId);
				}

				// onDestroy detaches this activity from the shared stream listener.
				finish();
			}

		} else if (view == uploadButton) {

			Intent i = new Intent(Intent.ACTION_PICK);

			i.setType("image/*");
			startActivityForResult(i, Setting.REQUEST_PICK);

		} else if (view == accountButton) {
			// The choices are copied into checked, so Cancel leaves mTweetAccounts unchanged and
			// only OK copies them back.
			final int accountsCount = mAccountManager.getAccountsCount();
			final String[] names = new String[accountsCount];
			final boolean[] checked = new boolean[accountsCount];

			for (int i = 0; i < accountsCount; i++) {
				names[i] = "@" + mAccountManager.getAccount(i).getScreenName();
				checked[i] = mTweetAccounts[i];
			}

			// ダイアログのビルダー
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// それぞれ設定
			builder.setTitle(getText(R.string.dialog_title));
			builder.setMultiChoiceItems(names, checked,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							checked[which] = isChecked;
						}
					});
			builder.setPositiveButton(getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							for (int i = 0; i < accountsCount; i++) {
								mTweetAccounts[i] = checked[i];
							}
						}
					});
			builder.setNegativeButton(getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// ダイアログの作成と描画
			builder.show();

		} else if (view == pasteButton) {
			if (mVuvuzela) {
				editText.getText().append("\u30d6\u30a9\u30aa\u30aa\u30aa\u30aa\u30aa\u30aa\u30aa\u30aa\u30aa\u30aa");
			} else {
				// With the caret at the end, the last character is doubled ("abc" becomes "abcc").
				// Otherwise the text from the caret to the end is inserted at the caret ("abcd"
				// with caret 1 becomes "abcdbcd"). Empty text is left alone.
				int length = editText.getText().length();
				if (length >= 1) {
					int pos = editText.getSelectionStart();
					if (length == pos) {
						editText.getText().append(
								editText.getText().charAt(
										editText.getText().length() - 1));
					} else {
						editText.getText().insert(
								pos,
								editText.getText().subSequence(pos,
										editText.getText().length()));
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard showing and resizes the window around it.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Stays the result unless the post button replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Dip.set(metrics.scaledDensity);
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		// The "horizon" preference defaults to true, which picks the horizontal layout.
		if (setting.getBoolean("horizon", true)) {
			setContentView(R.layout.tweet_horizontal);
		} else {
			setContentView(R.layout.tweet);
		}

		mAccountManager = new AccountManager(this);

		int accountCount = mAccountManager.getAccountsCount();
		mTweetAccounts = new boolean[accountCount];
		// Only accounts whose id matches the default account's id start checked.
		for (int i = 0; i < accountCount; i++) {
			if (mAccountManager.getAccount(i).getId() == mAccountManager
					.getDefaultAccount().getId())
				mTweetAccounts[i] = true;
			else
				mTweetAccounts[i] = false;
		}
		hasImage = false;
		mVuvuzela = new Level(this).vuvuzela();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			replyId = bundle.getLong("inReplyToStatusId");
			// A zero id, which is also what getLong returns when the extra is absent, takes the
			// plain branch with the "text" extra as the body.
			if (replyId == 0) {
				text = bundle.getString("text");
				setTitle(getText(R.string.tweet));
			} else {
				if (bundle.getInt("cursor", FIRST) == BRAIN) {
					// A BRAIN reply ends with two fixed characters, and the caret is later placed
					// between them.
					text = "@" + bundle.getString("screenName") + "\uff08\uff09";
					setTitle(getString(R.string.to_brain,
							bundle.getString("screenName")));
				} else {
					text = "@" + bundle.getString("screenName") + " ";
					setTitle(bundle.getString("screenName") + ": "
							+ bundle.getString("text"));
				}
			}
		} else {
			// Without extras this is a new status: -1 turns reply tagging off, and the text starts
			// empty.
			replyId = -1;
			text = "";
			setTitle("\u30c4\u30a4\u30fc\u30c8");
		}
		// When the "choco" preference is on, a fixed sentence is appended to every starting text.
		if (setting.getBoolean("choco", false)) {
			text += " \u305d\u306e\u70b9\u30c8\u30c3\u30dd\u3063\u3066\u3059\u3052\u3047\u3088\u306a\u3001\u6700\u5f8c\u307e\u3067\u30c1\u30e7\u30b3\u305f\u3063\u3077\u308a\u3060\u3082\u3093\u3002";
		}
		editText = (EditText) findViewById(R.id.TweetContent);
		editText.setText(text);
		// The net effect of the two calls is a caret at the start with nothing selected.
		if (bundle == null || bundle.getInt("cursor", FIRST) == FIRST) {
			editText.setSelection(0, editText.getText().length());
			editText.setSelection(0);
		} else {
			if (bundle.getInt("cursor", FIRST) == BRAIN) {
				// length-1 puts the caret before the last character; LAST and any other value put
				// it at the end.
				editText.setSelection(editText.length() - 1);
			} else {
				editText.setSelection(editText.length());
			}
		}
		// The listener is added after setText, so the initial text does not reach
		// afterTextChanged; the count and the button state are set by hand below.
		editText.addTextChangedListener(this);

		postButton = (Button) findViewById(R.id.TweetButton);
		uploadButton = (Button) findViewById(R.id.UploadButton);
		accountButton = (Button) findViewById(R.id.AccountButton);
		pasteButton = (Button) findViewById(R.id.PasteButton);

		postButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		pasteButton.setOnClickListener(this);

		remainingCountView = (TextView) findViewById(R.id.textSize);
		mTweetView = (TextView) findViewById(R.id.TweetView);
		// The limit is 140 characters: 150 characters show -10 and disable posting, and empty text
		// also disables it.
		remainingCountView.setText(String.valueOf(140 - editText.length()));
		if (140 - editText.length() < 0 || editText.length() == 0)
			postButton.setEnabled(false);

		// Registers with the singleton so stream statuses reach onStatus until onDestroy detaches
		// this screen.
		UserStreamListenerImpl.getInstance().setActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving without posting (back, or the secret code) detaches this screen as well.
		UserStreamListenerImpl.getInstance().finishActivity();
	}

	public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
	}

	public void onFavorite(User source, User target, Status status) {
	}

	public void onFollow(User source, User followedUser) {
	}

	public void onReply(final User source, final Status status) {
	}

	public void onRetweet(User source, User target, Status retweetedStatus) {
	}

	/**
	 * Retweets are skipped. The name and text pass through Util.encodeTag before Html.fromHtml,
	 * only the name is bold, and the view is updated on the UI thread through mHandler.
	 */
	public void onStatus(final Status status) {
		if (!status.isRetweet())
			mHandler.post(new Runnable() {
				public void run() {
					mTweetView.setText(Html.fromHtml("<b>"
							+ Util.encodeTag(status.getUser().getScreenName())
							+ "</b>: "
							+ Util.encodeTag(status.getText())));
				}
			});
	}

	public void onSteal(User source, Status stolen) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Same rule as onCreate: 140 characters show 0 and enable posting, 141 show -1 and disable
		// it.
		if (140 - s.length() >= 0 && s.length() != 0)
			postButton.setEnabled(true);
		else
			postButton.setEnabled(false);
		remainingCountView.setText(String.valueOf(140 - s.length()));

		if (editText != null && mTweetView != null) {
			// Hides the stream preview when the bottom extended padding plus one line height is
			// greater than the total bottom padding; otherwise it is shown.
			if (editText.getExtendedPaddingBottom() + editText.getLineHeight() > editText
					.getTotalPaddingBottom()) {
				mTweetView.setVisibility(View.INVISIBLE);
			} else {
				mTweetView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// REQUEST_PICK is the image picker started by uploadButton. The picked URI is resolved to a
		// file path through MediaStore's DATA column, read from the first row.
		if (requestCode == Setting.REQUEST_PICK) {
			// On cancel, data is not read and any earlier image state is kept.
			if (resultCode == RESULT_OK) {
				Uri mediaUri = data.getData();
				String[] proj = new String[] { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(mediaUri, proj,
						null, null, null);
				cursor.moveToFirst();
				String path = cursor.getString(0);
				cursor.close();
				// A provider that gives no file path leaves nothing to attach.
				if (path == null) {
					error("no file path for " + mediaUri);
					return;
				}
				imageFile = new File(path);

				// A path whose file does not exist changes nothing and gives no toast.
				if (imageFile.exists()) {
					hasImage = true;
					// With service 0 nothing is sent yet; the file is attached only when the post
					// button is pressed.
					if (Integer.parseInt(setting.getString("uploadService", "0")) == 0) {
						Toast.makeText(getApplicationContext(),
								getText(R.string.uploaded), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(),
								getText(R.string.uploading), Toast.LENGTH_SHORT)
								.show();

						// create image uploader
						ConfigurationBuilder cb = Util.createAccountConfigurationBuilder(mAccountManager.getDefaultAccount());
						// Other services upload through YFROG with the default account's
						// configuration, whatever accounts are checked.
						cb.setMediaProvider(MediaProvider.YFROG.name());
						twitter4j.conf.Configuration conf = cb.build();

						final ImageUpload imageUpload = new ImageUploadFactory(conf).getInstance();

						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									final String url = imageUpload.upload(imageFile);
									mHandler.post(new Runnable() {
										public void run() {
											// The URL is added after a space, so it counts toward
											// the 140 limit through afterTextChanged.
											editText.setText(editText.getText().toString() + " " + url);
										}
									});
								} catch (final Exception e) {
									error(e.getMessage());
								}
							}
						});
						t.start();
					}
				}
			}
		}
	}
}
