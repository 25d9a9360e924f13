/*
 * Adapts a KeywordList to a list view, one text row per entry. Entries at positions below
 * sizeInPositiveList get one background and the rest another, so the list is read as a first group
 * followed by a second.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;

public class TwoTypeKeywordAdapter extends BaseAdapter { 

	protected KeywordList mKeywordList;
	
	private Context mContext;

	public TwoTypeKeywordAdapter ( Context context, KeywordList keyword_list ) {
		mKeywordList = keyword_list;
		mContext = context;
	}

	public int getCount () {
		return mKeywordList.size();
	}

	public Object getItem ( int position ) {
		return mKeywordList.get(position);
	}

	/**
	 * The id is just the position.
	 */
	public long getItemId ( int position ) {
		return position;
	}

	/**
	 * Builds a new row on every call and ignores convertView, so nothing carries over from a
	 * recycled row.
	 */
	public View getView ( int position, View convertView, ViewGroup parent ) {
		LinearLayout ll = new LinearLayout(mContext);
		TextView tv = new TextView(mContext);
		tv.setText(mKeywordList.get(position));
		tv.setTextSize(Dip.getFloat(12));
		tv.setTextColor(mContext.getResources().getColor(R.color.black_new));
		tv.setPadding(Dip.getInt(5), Dip.getInt(5), Dip.getInt(5), Dip.getInt(5));
		ll.addView(tv);
		// For example, with sizeInPositiveList 3, positions 0 to 2 use the rt background and
		// position 3 onward the reply one.
		if (position < mKeywordList.sizeInPositiveList()) {
			ll.setBackgroundResource(R.xml.listview_black_rt);
		} else { 
			ll.setBackgroundResource(R.xml.listview_black_reply);
		}
		return ll;
	}
}
