package nu.welriza.moonstrike;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A History row: the tweet part of a timeline row plus the favorite, retweet and copy groups,
 * each a count and HistoryView.NUMBER_OF_ICON icons.
 */
public class HistoryViewHolder extends TimelineViewHolder {
	public LinearLayout tweetData;
	public LinearLayout eventData;
	public LinearLayout favGroup;
	public LinearLayout rtGroup;
	public LinearLayout pkrsGroup;
	public TextView favs;
	public TextView rts;
	public TextView pkrs;
	/**
	 * Each array holds HistoryView.NUMBER_OF_ICON icon views next to its count view.
	 */
	public ImageView[] favList;
	public ImageView[] rtList;
	public ImageView[] pkrList;
}
