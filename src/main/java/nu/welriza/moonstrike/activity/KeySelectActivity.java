/*
 * Lets the user pick, add or delete the consumer keys that AccountManager stores, and starts
 * authorization with the chosen key. The list from getConsumerKeyList is shared by the adapter,
 * the click listener and the save calls, and it is changed only on the UI thread. Each change is
 * followed by notifyDataSetChanged and then by a save of the whole list on a new thread. Tapping a
 * key opens OAuthActivity, and its result is passed back to this activity's caller. Tapping the
 * footer row opens an input dialog, and the new key is added only after a request token has been
 * obtained with it on a worker thread.
 */
package nu.welriza.moonstrike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.ConsumerKey;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.TwitterNotification;
import nu.welriza.moonstrike.sub.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class KeySelectActivity extends Activity {
	protected AccountManager accountManager;
	protected BaseAdapter keyListAdapter;
	protected ListView keyListView;
	TwitterNotification twitterNotification;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancel is the default result, so backing out reports RESULT_CANCELED; only
		// onActivityResult replaces it.
		setResult(RESULT_CANCELED);
		// arguments validation
		final Intent intent = getIntent();
		if (intent == null) {
			finish();
		}

		setContentView(R.layout.key_select);
		keyListView = (ListView) findViewById(R.id.keyList);

		final LayoutInflater inflater = getLayoutInflater();
		// The footer adds one row after the keys, so its position equals keyList.size(), and the
		// item click listener relies on that.
		keyListView.addFooterView(inflater.inflate(
				R.layout.key_select_footer, null));

		twitterNotification = TwitterNotification.getInstance(this);

		accountManager = new AccountManager(this);
		final List<ConsumerKey> keyList = accountManager
				.getConsumerKeyList();

		final Activity activity = this;

		keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// With three keys the keys sit at positions 0 to 2, and position 3 is the footer
				// that opens the add dialog.
				if (keyList.size() == position) {
					// last line
					// create consumerKey
					final AlertDialog.Builder alert = new AlertDialog.Builder(
							KeySelectActivity.this);

					alert.setTitle(R.string.key_add);
					final View keyInputView = inflater.inflate(
							R.layout.key_select_dialog_keyinput, null);
					alert.setView(keyInputView);
					final EditText editName = (EditText) keyInputView.findViewById(R.id.editName);
					final EditText editConsumerKey = (EditText) keyInputView.findViewById(R.id.editConsumerKey);
					final EditText editConsumerSecret = (EditText) keyInputView.findViewById(R.id.editConsumerSecret);

					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							String name = editName.getText()
									.toString();
							String consumerKey = editConsumerKey.getText().toString();
							String consumerSecret = editConsumerSecret.getText().toString();

							// An empty secret with a slash in the key field is read as
							// "key/secret", split at the first slash: "abc/def/gh" gives key "abc"
							// and secret "def/gh".
							if ((consumerSecret == null || ""
									.equals(consumerSecret))
									&& consumerKey != null
									&& consumerKey.indexOf("/") >= 0) {
								int slashIndex = consumerKey
										.indexOf("/");
								consumerSecret = consumerKey
										.substring(slashIndex + 1);
								consumerKey = consumerKey
										.substring(0, slashIndex);
							}
							// All three fields must be non-empty after the split; otherwise only
							// the generic error is shown and nothing is stored.
							if (name != null && !("".equals(name))
									&& consumerKey != null
									&& !("".equals(consumerKey))
									&& consumerSecret != null
									&& !("".equals(consumerSecret))) {
								final ConsumerKey key = new ConsumerKey();
								key.setName(name);
								key.setConsumerKey(consumerKey);
								key.setConsumerSecret(consumerSecret);
								// verify the key by requesting a request token
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											final ConfigurationBuilder builder = new ConfigurationBuilder();
											// The connection uses SSL only when the setting asks
											// for it; otherwise the builder's default is kept.
											if (Setting.useSSL()) {
												builder.setUseSSL(true);
											}
											Twitter twitter = new TwitterFactory(
													builder.build())
													.getInstance();
											twitter
													.setOAuthConsumer(
															key
																	.getConsumerKey(),
															key
																	.getConsumerSecret());
											// This network call fails unless the service accepts
											// the key and secret, so a returned token serves as
											// the check; a TwitterException or
											// IllegalStateException shows the same key_add_error
											// message.
											final RequestToken requestToken = twitter
													.getOAuthRequestToken(Setting.CALLBACKURL);
											if (requestToken == null) {
												twitterNotification
														.show(activity.getText(R.string.key_add_error));
											} else {
												// add to consumerList
												keyListView.post(new Runnable() {

													@Override
													public void run() {
														// The list is changed inside keyListView.post
														// because the adapter reads keyList on the UI
														// thread.
														keyList
																.add(key);
														keyListAdapter
																.notifyDataSetChanged();

														// The whole list is saved off the UI thread so that
														// storage work does not block the screen.
														new Thread(
																new Runnable() {

																	@Override
																	public void run() {
																		accountManager
																				.setConsumerKeyList(keyList);
																	}
																})
																.start();
													}
												});
											}
										} catch (TwitterException e) {
											twitterNotification
													.show(activity.getText(R.string.key_add_error));
										} catch (IllegalStateException e) {
											twitterNotification
													.show(activity.getText(R.string.key_add_error));
										}
									}
								}).start();
							} else {
								twitterNotification
										.show(activity.getText(R.string.error));
							}
						}
					});

					alert
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
										}
									});
					alert.show();
				} else {
					// getItemAtPosition goes through the ListView to the adapter's getItem, which
					// indexes keyList directly.
					final ConsumerKey key = (ConsumerKey) keyListView
							.getItemAtPosition(position);
					Intent intent = new Intent(KeySelectActivity.this,
							OAuthActivity.class);
					// OAuthActivity receives the callback URL and the key's name, key and secret
					// as extras under these names.
					intent.putExtra("callback", Setting.CALLBACKURL);
					intent.putExtra("consumer_key_name", key.getName());
					intent.putExtra("consumer_key", key.getConsumerKey());
					intent.putExtra("consumer_secret", key
							.getConsumerSecret());
					// REQUEST_OAUTH is the request code onActivityResult waits for.
					KeySelectActivity.this.startActivityForResult(intent, Setting.REQUEST_OAUTH);
				}
			}
		});

		// Backed directly by keyList, so a row's position is its list index and also its item id.
		keyListAdapter = new BaseAdapter() {

			@Override
			public View getView(final int position, final View view,
					final ViewGroup viewgroup) {
				final ConsumerKey key = (ConsumerKey) getItem(position);
				ViewHolder tmpHolder;
				View v = null;
				// A recycled row already carries its ViewHolder as a tag, so the subview lookups
				// happen only when a row is first inflated.
				if (view != null) {
					v = view;
					tmpHolder = (ViewHolder) v.getTag();
				} else {
					tmpHolder = new ViewHolder();
					v = inflater.inflate(R.layout.key_select_item, null);
					tmpHolder.text = (TextView) v
							.findViewById(R.id.text);
					tmpHolder.deleteButton = (Button) v
							.findViewById(R.id.delete);
					v.setTag(tmpHolder);
				}
				final ViewHolder holder = tmpHolder;
				holder.text.setText(key.getName());

				// The listener is set again on every bind because a recycled row may now show a
				// different key.
				holder.deleteButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										activity);
								alert
										.setTitle(R.string.key_delete);
								alert
										.setMessage(activity
												.getString(
														R.string.key_delete_message,
														key
																.getName()));
								alert
										.setPositiveButton(
												R.string.yes,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															final DialogInterface dialog,
															final int which) {
														// List.remove(Object) drops the first entry equal to
														// this row's key, and the list is then saved in
														// full.
														keyList
																.remove(key);
														keyListAdapter
																.notifyDataSetChanged();
														new Thread(
																new Runnable() {

																	@Override
																	public void run() {
																		accountManager
																				.setConsumerKeyList(keyList);
																	}
																})
																.start();
													}
												});
								alert
										.setNegativeButton(
												R.string.no,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															final DialogInterface dialog,
															final int which) {
													}
												});
								alert.show();
							}
						});

				return v;
			}

			@Override
			public long getItemId(final int position) {
				return position;
			}

			@Override
			public Object getItem(final int position) {
				return keyList.get(position);
			}

			@Override
			public int getCount() {
				return keyList.size();
			}
		};

		keyListView.setAdapter(keyListAdapter);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		// Only the OAuth request is handled: its result code and data go to this activity's
		// caller, and the screen closes. Other request codes are ignored.
		if (requestCode == Setting.REQUEST_OAUTH) {
			setResult(resultCode, intent);
			finish();
		}
	}

	/**
	 * Holds a row's text and delete button so that getView can reuse them.
	 */
	private static class ViewHolder {
		public TextView text = null;
		public Button deleteButton = null;
	}
}
