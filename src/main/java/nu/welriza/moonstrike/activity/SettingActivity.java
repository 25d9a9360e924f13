/*
 * Main settings screen built from R.xml.pref; onCreate hides entries that do not apply and
 * attaches click handlers that open dialogs or other screens. Every account change goes through
 * the one AccountManager created in onCreate, and each dialog edits the default account and saves
 * it back with update. Adding an account takes two steps: addAccount starts KeySelectActivity for
 * a result, and onActivityResult checks the returned OAuth credentials with a twitter4j user
 * lookup before storing the account. Repeated taps on the version entry are counted and eventually
 * open a web page.
 */
package nu.welriza.moonstrike.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nu.welriza.moonstrike.Account;
import nu.welriza.moonstrike.AccountKey;
import nu.welriza.moonstrike.AccountManager;
import nu.welriza.moonstrike.AccountUserList;
import nu.welriza.moonstrike.Setting;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.ThreadPolicy;
import nu.welriza.moonstrike.util.Util;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class SettingActivity extends PreferenceActivity {
	/**
	 * Created once in onCreate and shared by all the dialog callbacks below.
	 */
	private AccountManager mAccountManager;
	/**
	 * Tap counter for the version entry; onCreate resets it to 0.
	 */
	private int mEgg;
	static final ThreadPolicy threadPolicy = new ThreadPolicy();

	private void addAccount() {
		Intent intent = new Intent(this, KeySelectActivity.class);
		// The result arrives in onActivityResult under REQUEST_OAUTH.
		startActivityForResult(intent, Setting.REQUEST_OAUTH);
	}

	private void callEfbSetting() {
		Intent intent = new Intent(getApplicationContext(), KeywordSettingActivity.class);
		// The efb and ego handlers differ only in the "name" extra they pass to
		// KeywordSettingActivity.
		intent.putExtra("name", "efb");
		startActivity(intent);
	}

	private void callEgoSetting() {
		Intent intent = new Intent(getApplicationContext(), KeywordSettingActivity.class);
		intent.putExtra("name", "ego");
		startActivity(intent);
	}

	private void deleteAccount() {
		AlertDialog.Builder alert;
		int accountCount = mAccountManager.getAccountsCount();
		Account defaultAccount = mAccountManager.getDefaultAccount();
		// Stays -1 if no listed account has the default account's id.
		int def = -1;

		String[] array = new String[accountCount];
		for (int i = 0; i < accountCount; i++) {
			array[i] = "@" + mAccountManager.getAccount(i).getScreenName();
			if (defaultAccount.getId() == mAccountManager.getAccount(i).getId()) {
				def = i;
			}
		}
		final int defaultAccountIndex = def;

		alert = new AlertDialog.Builder(this);
		alert.setTitle(getText(R.string.dialog_change_account));
		// -1 preselects no item, and a tap deletes that account at once, with no second
		// confirmation.
		alert.setSingleChoiceItems(array, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				mAccountManager.delete(mAccountManager.getAccount(which));
				// Only when the default account itself is deleted and others remain does the first
				// account become the default. Example: with three accounts and the default at
				// index 1, deleting index 1 sets index 0 as default, while deleting index 2 leaves
				// the default unchanged.
				if (which == defaultAccountIndex && mAccountManager.getAccountsCount() > 0) {
					mAccountManager.setDefaultAccount(0);
				}
			}
		});
		alert.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void easterEgg() {
		// Post-increment compares the old value: taps one to eleven see 0 through 10 and do
		// nothing, and the twelfth tap sees 11 and opens the page.
		if (mEgg++ > 10) {
			// Webページに飛ぶ
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://moonlight.example/"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Reorders the default account's keys so the chosen key comes first, keeping the others in
	 * their previous order. Example: keys [A, B, C] with C picked become [C, A, B].
	 */
	private void selectKey() {
		final List<AccountKey> keyList;
		final Account account;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getText(R.string.select_key));
		account = mAccountManager.getDefaultAccount();
		keyList = account.getKeys();

		String[] keyNames = new String[keyList.size()];
		for (int i = 0; i < keyList.size(); i++) {
			keyNames[i] = keyList.get(i).getName();
		}
		alert.setItems(keyNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AccountKey selected = keyList.get(which), key;
				List<AccountKey> newKeyList = new ArrayList<AccountKey>();

				newKeyList.add(selected);
				Iterator<AccountKey> ite = keyList.iterator();
				while (ite.hasNext()) {
					key = ite.next();
					// The comparison is by reference, so only the picked instance is skipped and
					// equal-valued keys are kept.
					if (key != selected) {
						newKeyList.add(key);
					}
				}

				// The reordered list replaces the old one and update persists it.
				account.setKeys(newKeyList);
				mAccountManager.update(account);
			}

		});

		alert.show();
	}

	private void editList() {
		final Account account = mAccountManager.getDefaultAccount();
		// With no account yet there are no lists to edit.
		if (account == null) {
			Toast.makeText(getApplicationContext(), getText(R.string.error), Toast.LENGTH_SHORT).show();
			return;
		}
		Twitter twitter = Util.createAccountTwitter(account);
		ResponseList<UserList> lists;

		try {
			// Fetches the account's lists over the network in the handler's thread; a failure
			// shows the error toast and no dialog appears.
			lists = twitter.getUserLists(account.getId());
		} catch (TwitterException e) {
			Toast.makeText(getApplicationContext(), getText(R.string.error), Toast.LENGTH_SHORT).show();
			e.printStackTrace();

			return;
		}

		final int count = lists.size();
		final String[] listNames = new String[count];
		final int[] listIds = new int[count];
		final boolean[] checked = new boolean[count];

		for (int i = 0; i < lists.size(); i++) {
			listNames[i] = lists.get(i).getName();
			listIds[i] = lists.get(i).getId();
			// Every list starts unchecked, so any earlier selection is not shown in the dialog.
			checked[i] = false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getText(R.string.dialog_title));
		builder.setMultiChoiceItems(listNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Writes into the same array that the OK handler reads, which keeps the ticks in
				// step with the saved result.
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<AccountUserList> userLists = new ArrayList<AccountUserList>();
				for (int i = 0; i < count; i++) {
					if (checked[i]) {
						AccountUserList list = new AccountUserList();
						list.setName(listNames[i]);
						list.setId(listIds[i]);
						userLists.add(list);
					}
				}
				// The checked lists replace the account's stored lists entirely; pressing OK with
				// nothing checked stores an empty list.
				account.setUserLists(userLists);
				mAccountManager.update(account);
			}
		});
		builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// REQUEST_OAUTH matches addAccount; other results are ignored.
			if (requestCode == Setting.REQUEST_OAUTH) {
				String name = intent.getStringExtra("consumer_key_name");
				String consumerKey = intent.getStringExtra("consumer_key");
				String consumerSecret = intent.getStringExtra("consumer_secret");
				String token = intent.getStringExtra("token");
				String tokenSecret = intent.getStringExtra("token_secret");

				// Builds a twitter4j configuration from the key and token pairs returned by
				// KeySelectActivity.
				ConfigurationBuilder cb = new ConfigurationBuilder()
						.setOAuthAccessToken(token)
						.setOAuthAccessTokenSecret(tokenSecret)
						.setOAuthConsumerKey(consumerKey)
						.setOAuthConsumerSecret(consumerSecret);
				// SSL is switched on only when the app setting asks for it.
				if (Setting.useSSL()) {
					cb.setUseSSL(true);
				}
				Configuration conf = cb.build();

				TwitterFactory tf = new TwitterFactory(conf);
				Twitter twitter = tf.getInstance();

				try {
					// Verifies the returned credentials by fetching the user; on failure the
					// account is not added and the error toast is shown.
					User user = twitter.showUser(twitter.getId());
					// The name of the chosen consumer key is saved with the account along with the
					// credentials.
					Account account = mAccountManager.parseAccount(user, name, consumerKey, consumerSecret, token, tokenSecret);
					mAccountManager.addAccount(account);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getText(R.string.error), Toast.LENGTH_SHORT).show();
				} catch (TwitterException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getText(R.string.error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		addPreferencesFromResource(R.xml.pref);

		mAccountManager = new AccountManager(this);
		mEgg = 0;

		// The useGPU entry is removed on API levels below 14, leaving the rest of the "visual"
		// category.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			PreferenceCategory visualPref = (PreferenceCategory) findPreference("visual");
			visualPref.removePreference(findPreference("useGPU"));
		}

		// The key picker is offered only when the default account exists and has more than one
		// key; otherwise the entry is removed from the "account" category.
		if (mAccountManager.getDefaultAccount() != null && mAccountManager.getDefaultAccount().getKeys() != null
				&& mAccountManager.getDefaultAccount().getKeys().size() > 1) {
			PreferenceScreen selectKey = (PreferenceScreen) findPreference("select_key");
			selectKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					selectKey();
					return true;
				}
			});
		} else {
			PreferenceCategory accountPref = (PreferenceCategory) findPreference("account");
			accountPref.removePreference(findPreference("select_key"));
		}

		PreferenceScreen addAccountPref = (PreferenceScreen) findPreference("add_account");
		// Each remaining entry calls one method, and returning true marks the click as handled.
		addAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				addAccount();
				return true;
			}
		});

		PreferenceScreen deleteAccountPref = (PreferenceScreen) findPreference("delete_account");
		deleteAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				deleteAccount();
				return true;
			}
		});

		PreferenceScreen editListPref = (PreferenceScreen) findPreference("edit_lists");
		editListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				editList();
				return true;
			}
		});

		PreferenceScreen easterPref = (PreferenceScreen) findPreference("version");
		easterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				easterEgg();
				return true;
			}
		});

		PreferenceScreen efbPref = (PreferenceScreen) findPreference("efbMode");
		efbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callEfbSetting();
				return true;
			}
		});

		PreferenceScreen egoPref = (PreferenceScreen) findPreference("egoWord");
		egoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callEgoSetting();
				return true;
			}
		});
	}

}
