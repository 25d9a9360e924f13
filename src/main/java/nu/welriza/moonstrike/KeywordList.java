package nu.welriza.moonstrike;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Positive and NG words stored under a name ("ego", "efb"). By index the positive words come
 * first, then the NG words.
 */
public class KeywordList {

	private SharedPreferences pref;
	private String name;
	private List<String> positive;
	private List<String> negative;

	public KeywordList(Context context, String name) {
		this.name = name;
		// One preferences file for all names; the name prefixes each key, as in "ego_positive" and
		// "ego_ng".
		pref = context.getSharedPreferences("keyword", Context.MODE_PRIVATE);
		positive = load(name + "_positive");
		negative = load(name + "_ng");
	}

	/**
	 * True when the text contains a positive word and no NG word.
	 */
	public boolean match(String text) {
		if (text == null) {
			return false;
		}
		// NG words are checked first, so a text holding both kinds never matches.
		for (String word : negative) {
			if (text.contains(word)) {
				return false;
			}
		}
		for (String word : positive) {
			if (text.contains(word)) {
				return true;
			}
		}
		return false;
	}

	public void addPositiveWord(String word) {
		if (!positive.contains(word)) {
			positive.add(word);
			save();
		}
	}

	public void addNegativeWord(String word) {
		if (!negative.contains(word)) {
			negative.add(word);
			save();
		}
	}

	/**
	 * Removes the word from the positive words, or else from the NG words.
	 */
	public void delete(String word) {
		// A word in both lists is removed from the positive one only. The lists are saved even
		// when nothing was removed.
		if (!positive.remove(word)) {
			negative.remove(word);
		}
		save();
	}

	public int size() {
		return positive.size() + negative.size();
	}

	public String get(int index) {
		// Example: with 3 positive words, index 2 is the last positive word and index 4 is NG word
		// 1.
		if (index < positive.size()) {
			return positive.get(index);
		}
		return negative.get(index - positive.size());
	}

	public int sizeInPositiveList() {
		return positive.size();
	}

	private List<String> load(String key) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(pref.getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private void save() {
		// Both lists go in one commit, so the two keys are written together.
		pref.edit()
				.putString(name + "_positive", new JSONArray(positive).toString())
				.putString(name + "_ng", new JSONArray(negative).toString())
				.commit();
	}
}
