/*
 * Edits one keyword list, chosen by the "name" intent extra, whose entries are split into positive
 * and negative words. Text typed in the field is added as a positive word by one button and as a
 * negative word by the other. The list is shown through TwoTypeKeywordAdapter, and tapping an
 * entry deletes that word. Every change is followed by notifyDataSetChanged so the list view shows
 * it.
 */
package nu.welriza.moonstrike.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import nu.welriza.moonstrike.KeywordList;
import nu.welriza.moonstrike.TwoTypeKeywordAdapter;
import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.ThreadPolicy;

public class KeywordSettingActivity extends Activity implements View.OnClickListener {

	private Button mAddButton, mNgButton;
	static final ThreadPolicy threadPolicy = new ThreadPolicy();
	private EditText mEditText;
	private ListView mListView;
	private KeywordList mList;
	private BaseAdapter mAdapter;

	@Override
	public void onClick(final View v) {
		String word = mEditText.getText().toString();
		// Empty input is ignored by both buttons.
		if (word.length() == 0)
			return;
		// The two buttons share this listener and are told apart by view identity.
		if (v == mAddButton) {
			mList.addPositiveWord(word);
			mAdapter.notifyDataSetChanged();
			mEditText.setText("");
			// The field is cleared and loses focus after an add, so it is ready for the next word.
			mEditText.clearFocus();
		} else if (v == mNgButton) {
			mList.addNegativeWord(word);
			mAdapter.notifyDataSetChanged();
			mEditText.setText("");
			mEditText.clearFocus();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyword_setting);
		mAddButton = (Button) findViewById(R.id.addButton);
		mNgButton = (Button) findViewById(R.id.ngButton);
		mEditText = (EditText) findViewById(R.id.keywordEdit);
		mListView = (ListView) findViewById(R.id.listView);

		mAddButton.setOnClickListener(this);
		mNgButton.setOnClickListener(this);
		String name = "N/A";
		Bundle data = getIntent().getExtras();
		if (data != null) {
			// A missing bundle or key leaves the "N/A" default, and that value leads to finish().
			name = data.getString("name", "N/A");
		}
		if (name.equals("N/A"))
			finish();
		mList = new KeywordList(this, name);
		mAdapter = new TwoTypeKeywordAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(R.drawable.listview_black_divider));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// The tapped item is taken as a String and deleted by its text, whichever group it
				// belongs to.
				String word = (String) mListView.getItemAtPosition(position);
				mList.delete(word);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
}
