/*
 * Keeps the accounts, the default account id and the consumer keys as JSON in the "account"
 * preferences. Every read goes through load(), which builds new Account objects from the stored
 * string each time. A returned Account is therefore detached: changing it stores nothing until it
 * is passed to addAccount, update or the blocking methods. Each write of the account list loads,
 * changes and saves the whole list while holding one static lock, so these steps never interleave
 * across instances.
 */
package nu.welriza.moonstrike;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.User;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored accounts, the default account and the consumer keys, kept as JSON strings in the
 * "account" preferences so that every instance sees what another one saved.
 */
public class AccountManager {

	/**
	 * Static so that every AccountManager shares it; a lock per instance would let two instances
	 * interleave their load and save.
	 */
	private static final Object LOCK = new Object();

	private SharedPreferences pref;

	public AccountManager(Context context) {
		pref = context.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	/**
	 * Each call parses the stored string again, so the count and the indexes follow the stored
	 * order.
	 */
	public int getAccountsCount() {
		return load().size();
	}

	public Account getAccount(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
		return load().get(index);
	}

	/**
	 * null when no default is set or the default account was deleted.
	 */
	public Account getDefaultAccount() {
		// -1 is what comes back when no default is stored.
		long id = pref.getLong("default", -1);
		for (Account account : load()) {
			if (account.getId() == id) {
				return account;
			}
		}
		return null;
	}

	public void setDefaultAccount(long userId) {
		pref.edit().putLong("default", userId).commit();
	}

	public void setDefaultAccount(int index) {
		// The index is into the current stored order, the same order getAccount uses.
		setDefaultAccount(getAccount(index).getId());
	}

	/**
	 * Builds an account with a single key but does not store it; pass the result to addAccount to
	 * keep it.
	 */
	public Account parseAccount(User user, String name, String consumerKey,
			String consumerSecret, String token, String tokenSecret) {
		AccountKey key = new AccountKey();
		key.setName(name);
		key.setConsumerKey(consumerKey);
		key.setConsumerSecret(consumerSecret);
		key.setToken(token);
		key.setTokenSecret(tokenSecret);

		Account account = new Account();
		account.setId(user.getId());
		account.setScreenName(user.getScreenName());
		account.getKeys().add(key);
		return account;
	}

	/**
	 * A user already stored gets the new keys added (a key of the same consumer key is renewed in
	 * place, so the key in use stays first); another user is added at the end.
	 */
	public void addAccount(Account account) {
		synchronized (LOCK) {
			List<Account> accounts = load();
			for (Account a : accounts) {
				if (a.getId() == account.getId()) {
					a.setScreenName(account.getScreenName());
					for (AccountKey key : account.getKeys()) {
						boolean found = false;
						// The loop does not stop at the first match, so every stored key with that
						// consumer key is replaced. Example: stored keys [A, B] and new keys [B',
						// C] give [A, B', C].
						for (int i = 0; i < a.getKeys().size(); i++) {
							if (a.getKeys().get(i).getConsumerKey().equals(key.getConsumerKey())) {
								a.getKeys().set(i, key);
								found = true;
							}
						}
						if (!found) {
							a.getKeys().add(key);
						}
					}
					// Returns right after saving the matched account, so the incoming account is
					// not also appended.
					save(accounts);
					return;
				}
			}
			accounts.add(account);
			save(accounts);
		}
	}

	public void update(Account account) {
		synchronized (LOCK) {
			List<Account> accounts = load();
			// Every entry with this id is replaced; when none matches, nothing is added, though
			// the list is still saved.
			for (int i = 0; i < accounts.size(); i++) {
				if (accounts.get(i).getId() == account.getId()) {
					accounts.set(i, account);
				}
			}
			save(accounts);
		}
	}

	public void delete(Account account) {
		synchronized (LOCK) {
			List<Account> accounts = load();
			// Runs backwards so that removing an entry does not shift the entries still to be
			// checked.
			for (int i = accounts.size() - 1; i >= 0; i--) {
				if (accounts.get(i).getId() == account.getId()) {
					accounts.remove(i);
				}
			}
			// The stored default id is left as it is, so getDefaultAccount returns null afterwards
			// if this account was the default.
			save(accounts);
		}
	}

	/**
	 * Removes every account and the default; the consumer keys stay.
	 */
	public void deleteAll() {
		synchronized (LOCK) {
			// The "consumerKeys" entry is not touched.
			pref.edit().remove("accounts").remove("default").commit();
		}
	}

	/**
	 * Whether the default account blocks the user.
	 */
	public boolean isBlocking(long userId) {
		Account account = getDefaultAccount();
		// contains boxes userId into a Long, and Long.equals compares the values.
		return account != null && account.getBlockingUsers().contains(userId);
	}

	public void addBlockingUser(long userId, Account account) {
		setBlocking(userId, account, true);
	}

	public void removeBlockingUser(long userId, Account account) {
		setBlocking(userId, account, false);
	}

	private void setBlocking(long userId, Account account, boolean blocking) {
		synchronized (LOCK) {
			List<Account> accounts = load();
			for (Account a : accounts) {
				if (a.getId() == account.getId()) {
					// Removing before adding keeps each id at most once and moves a re-blocked id
					// to the end. Example: [5, 7] blocking 5 gives [7, 5]; unblocking 9 leaves [5,
					// 7].
					a.getBlockingUsers().remove(Long.valueOf(userId));
					if (blocking) {
						a.getBlockingUsers().add(userId);
					}
				}
			}
			save(accounts);
		}
	}

	public List<ConsumerKey> getConsumerKeyList() {
		List<ConsumerKey> list = new ArrayList<ConsumerKey>();
		try {
			// "[]" when nothing is stored; on a parse error, the keys read before it are returned.
			JSONArray array = new JSONArray(pref.getString("consumerKeys", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				list.add(readKey(o, new ConsumerKey()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void setConsumerKeyList(List<ConsumerKey> list) {
		synchronized (LOCK) {
			try {
				JSONArray array = new JSONArray();
				for (ConsumerKey key : new ArrayList<ConsumerKey>(list)) {
					array.put(putKey(new JSONObject(), key));
				}
				// commit writes synchronously before returning.
				pref.edit().putString("consumerKeys", array.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the same object typed as the caller's subclass, so load can fill an AccountKey's
	 * shared fields here and its token fields afterwards. A missing field reads as an empty string
	 * through optString.
	 */
	private static <K extends ConsumerKey> K readKey(JSONObject o, K key) {
		key.setName(o.optString("name"));
		key.setConsumerKey(o.optString("consumerKey"));
		key.setConsumerSecret(o.optString("consumerSecret"));
		return key;
	}

	private static JSONObject putKey(JSONObject o, ConsumerKey key) throws JSONException {
		// org.json drops a key whose value is null, so a null field comes back from readKey as an
		// empty string.
		o.put("name", key.getName());
		o.put("consumerKey", key.getConsumerKey());
		o.put("consumerSecret", key.getConsumerSecret());
		return o;
	}

	private List<Account> load() {
		List<Account> accounts = new ArrayList<Account>();
		try {
			// A JSONException stops the whole parse, and the accounts completed before it are
			// returned. An entry needs "id" and the "keys", "lists" and "blocking" arrays; the
			// screen name and the key fields may be missing.
			JSONArray array = new JSONArray(pref.getString("accounts", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Account account = new Account();
				account.setId(o.getLong("id"));
				account.setScreenName(o.optString("screenName"));
				JSONArray keys = o.getJSONArray("keys");
				for (int j = 0; j < keys.length(); j++) {
					JSONObject k = keys.getJSONObject(j);
					AccountKey key = readKey(k, new AccountKey());
					key.setToken(k.optString("token"));
					key.setTokenSecret(k.optString("tokenSecret"));
					account.getKeys().add(key);
				}
				JSONArray lists = o.getJSONArray("lists");
				for (int j = 0; j < lists.length(); j++) {
					JSONObject l = lists.getJSONObject(j);
					AccountUserList list = new AccountUserList();
					list.setId(l.getInt("id"));
					list.setName(l.optString("name"));
					account.getUserLists().add(list);
				}
				JSONArray blocking = o.getJSONArray("blocking");
				for (int j = 0; j < blocking.length(); j++) {
					account.getBlockingUsers().add(blocking.getLong(j));
				}
				accounts.add(account);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return accounts;
	}

	/**
	 * Writes the same field names that load reads; a change in one must be matched in the other.
	 */
	private void save(List<Account> accounts) {
		try {
			JSONArray array = new JSONArray();
			for (Account account : accounts) {
				JSONObject o = new JSONObject();
				o.put("id", account.getId());
				o.put("screenName", account.getScreenName());
				JSONArray keys = new JSONArray();
				for (AccountKey key : account.getKeys()) {
					JSONObject k = putKey(new JSONObject(), key);
					k.put("token", key.getToken());
					k.put("tokenSecret", key.getTokenSecret());
					keys.put(k);
				}
				o.put("keys", keys);
				JSONArray lists = new JSONArray();
				for (AccountUserList list : account.getUserLists()) {
					JSONObject l = new JSONObject();
					l.put("id", list.getId());
					l.put("name", list.getName());
					lists.put(l);
				}
				o.put("lists", lists);
				JSONArray blocking = new JSONArray();
				for (Long id : account.getBlockingUsers()) {
					blocking.put(id.longValue());
				}
				o.put("blocking", blocking);
				array.put(o);
			}
			// The whole list replaces the stored string in one commit.
			pref.edit().putString("accounts", array.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
