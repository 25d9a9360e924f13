/*
 * Supplies the rows of a context-menu list, each showing an option's text with an icon chosen from
 * a command number. The constructor takes the option strings and a map from row position to
 * command number. It resolves every row's icon once through setIcon, before any row is drawn.
 * getView then reads the option text and the stored icon by the same position, so the option list
 * and the map keys must stay aligned by position.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;

public class ContextMenuAdapter extends BaseAdapter{
	
	/**
	 * Colour state list for every row's label, loaded once in the constructor.
	 */
	private ColorStateList contentColorBlack;

	/**
	 * Keyed by row position, valued by a Command constant; the constructor replaces this empty
	 * instance with the caller's map.
	 */
	private SparseIntArray mCommandNumber = new SparseIntArray();
	/**
	 * Icons resolved by setIcon, keyed by the same row positions as mOptionString.
	 */
	private SparseArray<Drawable> mIcon = new SparseArray<Drawable>();

	private Context mContext;
	private List<String> mOptionString = new ArrayList<String>();
	private Resources mResources;

	public ContextMenuAdapter(Context context,List<String> optionString,SparseIntArray map){

		contentColorBlack = context.getResources().getColorStateList(R.xml.text_color_black_new);
		mContext = context;
		mOptionString = optionString;
		mCommandNumber = map;
		mResources = mContext.getResources();
		
		// Must run after mOptionString, mCommandNumber and mResources are set, because setIcon
		// reads all three. Icons are resolved only here, so options added to the list later have
		// no entry in mIcon, and their rows draw no icon.
		setIcon();
	}

	// Picks a menu icon for each row from the command number mapped to its position
	private void setIcon(){

		int size = mOptionString.size();
		Drawable d=null;
		for(int i=0;i<size;i++){
			// SparseIntArray.get returns 0 for a position missing from the map, so such a row
			// takes whichever case equals 0, or the default help icon if none does. Several
			// commands share one drawable; for example RETWEET, SHARE and URL all resolve to the
			// share icon.
			switch(mCommandNumber.get(i)){
			case Command.FAVSTAR:
				d = mResources.getDrawable(R.drawable.ic_menu_star);
				break;
			case Command.FAVORITE:
				d = mResources.getDrawable(R.drawable.ic_menu_star);
				break;
			case Command.RETWEET:
				d = mResources.getDrawable(R.drawable.ic_menu_share);
				break;
			case Command.RETWEET_QUOTE:
				d = mResources.getDrawable(R.drawable.ic_menu_share);
				break;
			case Command.REPLY:
				d = mResources.getDrawable(R.drawable.ic_menu_edit);
				break;
			case Command.COPY:
				d = mResources.getDrawable(R.drawable.ic_menu_copy);
				break;
			case Command.FAVORITE_COPY:
				d = mResources.getDrawable(R.drawable.ic_menu_copy);
				break;
			case Command.USER:
				d = mResources.getDrawable(R.drawable.ic_menu_friendslist);
				break;
			case Command.TOFU:
				d = mResources.getDrawable(R.drawable.ic_menu_preferences);
				break;
			case Command.CHECK_FAV:
				d = mResources.getDrawable(R.drawable.ic_menu_star);
				break;
			case Command.STEAL_TL:
				d = mResources.getDrawable(R.drawable.ic_menu_find);
				break;
			case Command.SHARE:
				d = mResources.getDrawable(R.drawable.ic_menu_share);
				break;
			case Command.INTRODUCE:
				d = mResources.getDrawable(R.drawable.ic_menu_help);
				break;
			case Command.DIRECT_REPLY:
				d = mResources.getDrawable(R.drawable.ic_menu_help);
				break;
			case Command.MULTIPLE:
				d = mResources.getDrawable(R.drawable.ic_menu_help);
				break;
			case Command.MEDIA_URL:
				d = mResources.getDrawable(R.drawable.ic_menu_share);
				break;
			case Command.NIGHT:
				d = mResources.getDrawable(R.drawable.ic_menu_help);
				break;
			case Command.EX_URL:
				d = mResources.getDrawable(R.drawable.ic_menu_share);
				break;
			case Command.RT_COMV:
				d = mResources.getDrawable(R.drawable.ic_menu_start_conversation);
				break;
			case Command.USERS:
				d = mResources.getDrawable(R.drawable.ic_menu_friendslist);
				break;
			case Command.COMV:
				d = mResources.getDrawable(R.drawable.ic_menu_start_conversation);
				break;
			case Command.HASH:
				d = mResources.getDrawable(R.drawable.ic_menu_edit);
				break;
			case Command.URL:
				d = mResources.getDrawable(R.drawable.ic_menu_share);
				break;
			default:
				d = mResources.getDrawable(R.drawable.ic_menu_help);
				break;
			}
			mIcon.put(i, d);
		}
		return;
	}

	@Override
	public int getCount() {
		return mOptionString.size();
	}

	@Override
	public Object getItem(int position) {
		return mOptionString.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they match the same option only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is built on every call: a vertical LinearLayout with centred gravity that
		// wraps a single TextView.
		LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

		TextView mTextView = new TextView(mContext);
		mTextView.setText(mOptionString.get(position));
		mTextView.setTextSize(18);
		// The icon sits left of the text at its intrinsic size; a null from mIcon leaves the row
		// with no icon.
		mTextView.setCompoundDrawablesWithIntrinsicBounds(mIcon.get(position), null, null, null);
		mTextView.setCompoundDrawablePadding(Dip.getInt(10));
		mTextView.setGravity(Gravity.CENTER_VERTICAL);
		mLinearLayout.addView(mTextView);
		
		mTextView.setTextColor(contentColorBlack);
		// The background and label colour come from resources under R.xml, and the padding of
		// Dip.getInt(8) applies on all four sides.
		mLinearLayout.setBackgroundResource(R.xml.listview_dialog);
		mLinearLayout.setPadding(Dip.getInt(8), Dip.getInt(8), Dip.getInt(8), Dip.getInt(8));
				
		return mLinearLayout;
	}
}
