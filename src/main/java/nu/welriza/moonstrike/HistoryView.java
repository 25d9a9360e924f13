/*
 * Renders one row of a history list. Each row shows a tweet's author icon, name, text and source
 * line, followed by three strips for favourites, retweets and the stolen count, each with up to
 * eight of those users' icons. get builds the row's view tree once and stores a HistoryViewHolder
 * as its tag, then rebinds all content from the status on every call. Counts and user lists come
 * from the HistoryList given to the constructor. The icon cache, theme, font size, name format and
 * date setting are fields inherited from StatusView.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.MorseCode;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Status;
import twitter4j.User;

/**
 * Overrides StatusView.get to add the favourite, retweet and stolen strips beneath the tweet
 * layout.
 */
public class HistoryView extends StatusView{

	/**
	 * The length of favList, rtList and pkrList.
	 */
	public static final int NUMBER_OF_ICON = 8;

	/**
	 * Source of the per-tweet counts and user lists; every lookup here uses the original tweet's
	 * id.
	 */
	private HistoryList mHistoryStatuses;
	
	public HistoryView(Context context,Icon ic,HistoryList historyList){
		super(context,ic);
		mHistoryStatuses = historyList;
	}

	/**
	 * Receives a view that may be recycled and returns that same view filled for status; listed
	 * picks the old-text colour over the new-text colour for the content.
	 */
	@Override
	public View get(View view,Status status,int position,boolean listed){


		HistoryViewHolder holder;

		// A null view means there is no row to recycle, so the whole tree is built here. The row
		// holds tweetData (the icon beside a name/content/information column) above eventData,
		// which stacks the three strips vertically.
		if(view == null){

			CheckableLinearLayout mRow = new CheckableLinearLayout(context);
			mRow.setOrientation(LinearLayout.VERTICAL);
			view = mRow;

			holder = new HistoryViewHolder();
			holder.tweetData = new LinearLayout(context);
			holder.eventData = new LinearLayout(context);
			holder.favGroup = new LinearLayout(context);
			holder.rtGroup = new LinearLayout(context);
			holder.pkrsGroup = new LinearLayout(context);
			holder.text = new LinearLayout(context);
			// Left null until the bind step below assigns the cached drawable.
			holder.icon = null;
			// This single LayoutParams object is given to the image and later receives a right
			// margin, so that margin applies to the image and separates it from the text column.
			holder.layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			holder.image = new ImageView(context);
			holder.name = new TextView(context);
			holder.content = new TextView(context);
			holder.information = new TextView(context);
			holder.favs = new TextView(context);
			holder.rts = new TextView(context);
			holder.pkrs = new TextView(context);
			holder.favList = new ImageView[NUMBER_OF_ICON];
			holder.rtList = new ImageView[NUMBER_OF_ICON];
			holder.pkrList = new ImageView[NUMBER_OF_ICON];
			
			holder.image.setLayoutParams(holder.layoutParams);
			holder.text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			holder.name.setTypeface(null, Typeface.BOLD);
			holder.name.setCompoundDrawablePadding(Dip.getInt(2));
			holder.content.setCompoundDrawablePadding(Dip.getInt(5));
			holder.content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			holder.information.setCompoundDrawablePadding(Dip.getInt(5));
			holder.information.setGravity(Gravity.CENTER_VERTICAL);
			
			holder.favs.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			holder.rts.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			holder.pkrs.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			holder.favGroup.addView(holder.favs);
			holder.rtGroup.addView(holder.rts);
			holder.pkrsGroup.addView(holder.pkrs);
			holder.favGroup.setPadding(Dip.getInt(1), Dip.getInt(1), Dip.getInt(1), Dip.getInt(1));
			holder.rtGroup.setPadding(Dip.getInt(1), Dip.getInt(1), Dip.getInt(1), Dip.getInt(1));
			holder.pkrsGroup.setPadding(Dip.getInt(1), Dip.getInt(1), Dip.getInt(1), Dip.getInt(1));

			// Each strip is a count label followed by NUMBER_OF_ICON image slots, each 32 square
			// with padding of 1.
			for(int i=0;i<NUMBER_OF_ICON;i++){
				
				holder.favList[i]=new ImageView(context);
				holder.rtList[i]=new ImageView(context);
				holder.pkrList[i]=new ImageView(context);
				
				holder.favGroup.addView(holder.favList[i]);
				holder.rtGroup.addView(holder.rtList[i]);
				holder.pkrsGroup.addView(holder.pkrList[i]);
				
				// getLayoutParams is non-null here only because addView above gave the child
				// default LinearLayout parameters; setting height and width before addView would
				// hit a null.
				holder.favList[i].getLayoutParams().height = Dip.getInt(32);
				holder.favList[i].getLayoutParams().width = Dip.getInt(32);
				holder.favList[i].setPadding(Dip.getInt(1), Dip.getInt(1), Dip.getInt(1), Dip.getInt(1));

				holder.rtList[i].getLayoutParams().height = Dip.getInt(32);
				holder.rtList[i].getLayoutParams().width = Dip.getInt(32);
				holder.rtList[i].setPadding(Dip.getInt(1), Dip.getInt(1), Dip.getInt(1), Dip.getInt(1));

				holder.pkrList[i].getLayoutParams().height = Dip.getInt(32);
				holder.pkrList[i].getLayoutParams().width = Dip.getInt(32);
				holder.pkrList[i].setPadding(Dip.getInt(1), Dip.getInt(1), Dip.getInt(1), Dip.getInt(1));
			}
			holder.text.addView(holder.name);
			holder.text.addView(holder.content);
			holder.text.addView(holder.information);

			holder.tweetData.addView(holder.image);
			holder.tweetData.addView(holder.text);

			holder.eventData.setOrientation(LinearLayout.VERTICAL);
			holder.eventData.addView(holder.favGroup);
			holder.eventData.addView(holder.rtGroup);
			holder.eventData.addView(holder.pkrsGroup);
						
			mRow.addView(holder.tweetData);
			mRow.addView(holder.eventData);

			// These work for the same reason: the labels were added to their groups earlier, so
			// their parameters exist. Each label gets the same 32 square as the icons.
			holder.favs.getLayoutParams().height = Dip.getInt(32);
			holder.favs.getLayoutParams().width = Dip.getInt(32);

			holder.rts.getLayoutParams().height = Dip.getInt(32);
			holder.rts.getLayoutParams().width = Dip.getInt(32);
			
			holder.pkrs.getLayoutParams().height = Dip.getInt(32);
			holder.pkrs.getLayoutParams().width = Dip.getInt(32);

			holder.image.getLayoutParams().height = Dip.getInt(48);
			holder.image.getLayoutParams().width = Dip.getInt(48);
			
			holder.layoutParams.setMargins(0, 0, Dip.getInt(10), 0);
			holder.eventData.setPadding(Dip.getInt(5), Dip.getInt(10), 0, 0);
			
			mRow.setPadding(Dip.getInt(5), Dip.getInt(5), Dip.getInt(5), Dip.getInt(5));
			// The else branch reads this tag back when the row is recycled.
			mRow.setTag(holder);
		}else{
			
			holder= (HistoryViewHolder) view.getTag();
		}
		
		// When the author's icon has not loaded, its URL is passed to setUpdate; the image then
		// shows whatever icon.get returns at this point.
		String iconURL = status.getUser().getProfileImageURL().toString();
		if(!icon.hasLoaded(iconURL))
			icon.setUpdate(iconURL);
		holder.icon = icon.get(iconURL);

		// Protected accounts get the lock drawable right of the name; the else branch clears it so
		// a recycled row does not keep it.
		if(status.getUser().isProtected())
			holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, lock, null);
		else
			holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		holder.image.setImageDrawable(holder.icon);
		holder.name.setTextSize(fontSize);
		holder.content.setTextSize(fontSize);
		holder.information.setTextSize(fontSize-2F);

		// Colours are reassigned on every bind in both themes, which also undoes the selection
		// colours a recycled row may carry from its last use.
		if(theme == Setting.WHITE){

			holder.name.setTextColor(whiteNameColor);
			if(listed)
				holder.content.setTextColor(whiteOldColor);
			else
				holder.content.setTextColor(whiteNewColor);
			holder.information.setTextColor(whiteInformationColor);
			holder.favs.setTextColor(whiteNewColor);
			holder.rts.setTextColor(whiteNewColor);
			holder.pkrs.setTextColor(whiteNewColor);
		}
		else if(theme == Setting.BLACK){

			holder.name.setTextColor(blackNameColor);
			if(listed)
				holder.content.setTextColor(blackOldColor);
			else
				holder.content.setTextColor(blackNewColor);
			holder.information.setTextColor(blackInformationColor);
			holder.favs.setTextColor(blackNewColor);
			holder.rts.setTextColor(blackNewColor);
			holder.pkrs.setTextColor(blackNewColor);
		}
		// A favourited status shows the star right of the content; otherwise the drawable is
		// cleared.
		if(StatusList.isFavorited(status.getId()))
			holder.content.setCompoundDrawablesWithIntrinsicBounds(null, null, star, null);
		else
			holder.content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		// Selection takes precedence over the position-based backgrounds. In the white theme it
		// also overrides the text colours set above, while the black theme keeps them. Position 0
		// uses the backgrounds ending in 1, and every other position uses those ending in 0.
		if(StatusList.isSelected(status.getId())){
			if(theme == Setting.WHITE){

				holder.name.setTextColor(Color.parseColor("#a4c4ff"));
				holder.content.setTextColor(Color.parseColor("#ffffff"));
				holder.information.setTextColor(Color.parseColor("#d8d8d8"));
				view.setBackgroundResource(R.drawable.listview_white_selected);
			}
			else if(theme == Setting.BLACK){

				view.setBackgroundResource(R.drawable.listview_black_selected);
			}
		}
		else if(position == 0){
			if(theme == Setting.WHITE){

				view.setBackgroundResource(R.xml.listview_white1);
			}
			else if(theme == Setting.BLACK){

				view.setBackgroundResource(R.xml.listview_black1);
			}
		}
		else{
			if(theme == Setting.WHITE){

				view.setBackgroundResource(R.xml.listview_white0);
			}
			else if(theme == Setting.BLACK){

				view.setBackgroundResource(R.xml.listview_black0);
			}
		}

		// For a retweet, every history lookup uses the retweeted status, so the row shows the
		// original tweet's history rather than the retweet's.
		Status oldTweet;
		if(status.isRetweet()){
			oldTweet = status.getRetweetedStatus();
		}else{
			oldTweet = status;
		}

		int fav = mHistoryStatuses.getNumberOfFavorites(oldTweet.getId());
		int rt = mHistoryStatuses.getNumberOfRetweets(oldTweet.getId());
		int stolen = mHistoryStatuses.getNumberOfStolens(oldTweet.getId());

		List<User> favs = mHistoryStatuses.getFavorites(oldTweet.getId());
		List<User> rts = mHistoryStatuses.getRetweets(oldTweet.getId());
		List<User> stoos = mHistoryStatuses.getStolens(oldTweet.getId());

		// Fills the first count slots of each strip and sets the rest to null, which clears icons
		// left on a recycled row; for example, fav 3 fills slots 0 to 2 and empties 3 to 7.
		// Whenever i is below a count, the matching list must hold at least i+1 users, or get(i)
		// throws.
		for(int i=0;i<NUMBER_OF_ICON;i++){

			Drawable fd,rd,pd;
			if(i < fav)
				fd = icon.get(favs.get(i).getProfileImageURL());
			else
				fd = null;
			holder.favList[i].setImageDrawable(fd);

			if(i < rt)
				rd = icon.get(rts.get(i).getProfileImageURL());
			else
				rd = null;
			holder.rtList[i].setImageDrawable(rd);

			if(i < stolen)
				pd = icon.get(stoos.get(i).getProfileImageURL());
			else
				pd = null;
			holder.pkrList[i].setImageDrawable(pd);
		}

		// Labels show the full count even above eight; for example, 12 favourites read 12 over
		// FAVS while only eight icons appear.
		holder.favs.setText(fav+"\nFAVS");
		holder.rts.setText(rt+"\nRTS");
		holder.pkrs.setText(stolen+"\nPTS");

		// Orientation and visibility are reset on each bind, so a recycled view shows the name and
		// information lines whatever its earlier state.
		holder.text.setOrientation(LinearLayout.VERTICAL);
		holder.name.setVisibility(View.VISIBLE);
		holder.information.setVisibility(View.VISIBLE);

		String name = "";

		// nameFormat 0 shows the screen name alone, 1 shows the screen name, a dash, then the
		// display name, and 2 shows the reverse order; any other value shows ERROR.
		if(nameFormat==0)
			name = status.getUser().getScreenName();
		else if(nameFormat==1)
			name = status.getUser().getScreenName()+" - "+status.getUser().getName();
		else if(nameFormat==2)
			name = status.getUser().getName()+" - "+status.getUser().getScreenName();
		else
			name = "ERROR";

		holder.name.setText(name);
		String content = status.getText();
		// Text recognised as Morse code keeps its original form, with the decoded string appended
		// in parentheses.
		if(MorseCode.isMorseCode(content)){
			content = content + "(" +MorseCode.parseString(content)+ ")";
		}
		holder.content.setText(content);

		holder.information.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		// With date 0 the line starts with formatDate's output, then via and the source with tags
		// removed; any other value shows only the via part.
		if(date == 0)
			holder.information.setText(formatDate(status.getCreatedAt(),status.getId(),false)+" via " + Util.removeTag(status.getSource()));
		else
			holder.information.setText("via "+Util.removeTag(status.getSource()));

		// Image size, image margin and row padding are applied again on each bind, with the same
		// values set when the row was built.
		holder.image.getLayoutParams().height = Dip.getInt(48);
		holder.image.getLayoutParams().width = Dip.getInt(48);
		holder.layoutParams.setMargins(0, 0, Dip.getInt(10), 0);
		
		view.setPadding(Dip.getInt(5), Dip.getInt(5), Dip.getInt(5), Dip.getInt(5));

		return view;
	}
}
