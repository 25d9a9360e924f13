/*
 * Builds or refills list rows for a twitter4j User: a 48 dp profile icon, the name with a lock for
 * protected accounts, the description, and a line of counts. The constructor loads drawables and
 * the color sets for both themes once. initializeSetting caches the theme, name format and font
 * size from Setting, and get reads these cached values, so settings changed later only apply after
 * initializeSetting is called again. get uses a view holder stored in the row's tag, so reused
 * rows skip rebuilding the hierarchy.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;

import twitter4j.User;

public class UserView {
	
	protected Context context;
	protected Icon icon;
	protected Drawable star;
	protected Drawable lock;
	
	/**
	 * Shorthand for the LinearLayout size constants used in the layout params below.
	 */
	protected static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	protected static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	/**
	 * Cached copies of Setting values, refreshed only by initializeSetting.
	 */
	protected int theme;
	protected int nameFormat;
	protected float fontSize;

	/**
	 * Both themes' color lists are loaded up front so get only has to choose between them.
	 */
	protected ColorStateList    blackOldColor;
	protected ColorStateList  blackOldReplyColor;
	protected ColorStateList    blackNewColor;
	protected ColorStateList  blackNewReplyColor;
	protected ColorStateList    blackInformationColor;
	protected ColorStateList    blackNameColor;
	protected ColorStateList  blackNameReplyColor;
	protected ColorStateList  blackNameRetweetColor;
	protected ColorStateList    whiteOldColor;
	protected ColorStateList  whiteOldReplyColor;
	protected ColorStateList    whiteNewColor;
	protected ColorStateList  whiteNewReplyColor;
	protected ColorStateList    whiteInformationColor;
	protected ColorStateList    whiteNameColor;
	protected ColorStateList  whiteNameReplyColor;
	protected ColorStateList  whiteNameRetweetColor;

	/**
	 * Loads every resource before calling initializeSetting, so theme, format and size are set
	 * before the first get.
	 */
	public UserView ( Context context, Icon icon ) { 
		this.context = context;
		this.icon = icon;
		Resources resources = this.context.getResources();

	    star = resources.getDrawable(R.drawable.star);
	    lock = resources.getDrawable(R.drawable.lock);
	    
		blackOldColor = resources.getColorStateList(R.xml.text_color_black_old);
		blackOldReplyColor = resources.getColorStateList(R.xml.text_color_black_old_reply);
		blackNewColor = resources.getColorStateList(R.xml.text_color_black_new);
		blackNewReplyColor = resources.getColorStateList(R.xml.text_color_black_new_reply);
		blackInformationColor = resources.getColorStateList(R.xml.text_color_black_information);
		blackNameColor = resources.getColorStateList(R.xml.text_color_black_name);
		blackNameReplyColor = resources.getColorStateList(R.xml.text_color_black_name_reply);
		blackNameRetweetColor = resources.getColorStateList(R.xml.text_color_black_name_retweet);
		whiteOldColor = resources.getColorStateList(R.xml.text_color_white_old);
		whiteOldReplyColor = resources.getColorStateList(R.xml.text_color_white_old_reply);
		whiteNewColor = resources.getColorStateList(R.xml.text_color_white_new);
		whiteNewReplyColor = resources.getColorStateList(R.xml.text_color_white_new_reply);
		whiteInformationColor = resources.getColorStateList(R.xml.text_color_white_information);
		whiteNameColor = resources.getColorStateList(R.xml.text_color_white_name);
		whiteNameReplyColor = resources.getColorStateList(R.xml.text_color_white_name_reply);
		whiteNameRetweetColor = resources.getColorStateList(R.xml.text_color_white_name_retweet);

		this.initializeSetting();
	}
	
	/**
	 * Returns view_cache refilled for user, or a new row when it is null. position 0 gets a
	 * different background from every other position, and is_old picks the old or new content
	 * color.
	 */
	public View get ( View view_cache, User user, int position, boolean is_old ) {
		View view;
		TimelineViewHolder timeline_view_holder;

		// Builds a horizontal row holding the icon and a text column of name, content and
		// information.
		if ( view_cache == null ) {
			CheckableLinearLayout checkable_linear_layout = new CheckableLinearLayout(context);
			view = checkable_linear_layout;
			timeline_view_holder = new TimelineViewHolder();
			timeline_view_holder.text = new LinearLayout(context);
			timeline_view_holder.icon = null;
			// Kept in the holder so the icon's margin can be reset when the row is reused.
			timeline_view_holder.layoutParams = new LinearLayout.LayoutParams(WC, WC);
			timeline_view_holder.image = new ImageView(context);
			timeline_view_holder.name = new TextView(context);
			timeline_view_holder.content = new TextView(context);
			timeline_view_holder.information = new TextView(context);

			timeline_view_holder.image.setLayoutParams(timeline_view_holder.layoutParams);
			timeline_view_holder.text.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
			timeline_view_holder.name.setTypeface(null, Typeface.BOLD);
			timeline_view_holder.name.setCompoundDrawablePadding(Dip.getInt(2));
			timeline_view_holder.content.setCompoundDrawablePadding(Dip.getInt(5));
			timeline_view_holder.content.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
			timeline_view_holder.information.setCompoundDrawablePadding(Dip.getInt(5));
			timeline_view_holder.information.setGravity(Gravity.CENTER_VERTICAL);

			timeline_view_holder.text.addView(timeline_view_holder.name);
			timeline_view_holder.text.addView(timeline_view_holder.content);
			timeline_view_holder.text.addView(timeline_view_holder.information);
			checkable_linear_layout.addView(timeline_view_holder.image);
			checkable_linear_layout.addView(timeline_view_holder.text);
			timeline_view_holder.image.getLayoutParams().height = Dip.getInt(48);
			timeline_view_holder.image.getLayoutParams().width = Dip.getInt(48);
			// Puts 10 dp between the icon and the text column.
			timeline_view_holder.layoutParams.setMargins(0, 0, Dip.getInt(10), 0);
			checkable_linear_layout.setPadding(Dip.getInt(5), Dip.getInt(5), Dip.getInt(5), Dip.getInt(5));
			checkable_linear_layout.setTag(timeline_view_holder);
		}
		else {
			view = view_cache;
			// A cached view must have been built by this method, or the cast of its tag fails.
			timeline_view_holder = (TimelineViewHolder)view.getTag();
		}

		String url = user.getProfileImageURL().toString();
		// Asks Icon to update only URLs it does not report as loaded, then shows whatever icon.get
		// returns.
		if ( ! icon.hasLoaded(url) ) {
			icon.setUpdate(url);
		}
		timeline_view_holder.icon = icon.get(url);
		
		// The else branch clears the drawable so a reused row does not keep the previous user's
		// lock.
		if ( user.isProtected() ) {
			 timeline_view_holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, this.lock, null);
		}
		else {
			 timeline_view_holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		timeline_view_holder.image.setImageDrawable(timeline_view_holder.icon);
			timeline_view_holder.name.setTextSize(this.fontSize);
		timeline_view_holder.content.setTextSize(this.fontSize);
	// Information text is 2 smaller, for example 12 when fontSize is 14.
	timeline_view_holder.information.setTextSize(this.fontSize - 2.0f);

		// A theme that is neither WHITE nor BLACK leaves the colors the row already had.
		if ( this.theme == Setting.WHITE ) {
			timeline_view_holder.name.setTextColor(this.whiteNameColor);
			if ( is_old ) {
				timeline_view_holder.content.setTextColor(this.whiteOldColor);
			}
			else {
				timeline_view_holder.content.setTextColor(this.whiteNewColor);
			}
			timeline_view_holder.information.setTextColor(this.whiteInformationColor);
		}
		else if ( this.theme == Setting.BLACK ) {
			timeline_view_holder.name.setTextColor(this.blackNameColor);
			if ( is_old ) {
				timeline_view_holder.content.setTextColor(this.blackOldColor);
			}
			else {
				timeline_view_holder.content.setTextColor(this.blackNewColor);
			}
			timeline_view_holder.information.setTextColor(this.blackInformationColor);
		}

		// The row at position 0 gets the "1" background variant and all later rows the "0"
		// variant.
		if ( position == 0 ) {
			if ( this.theme == Setting.WHITE ) {
				view.setBackgroundResource(R.xml.listview_white1);
			}
			else if ( this.theme == Setting.BLACK ) {
				view.setBackgroundResource(R.xml.listview_black1);
			}
		}
		else {
			if ( this.theme == Setting.WHITE ) {
				view.setBackgroundResource(R.xml.listview_white0);
			}
			else if ( this.theme == Setting.BLACK ) {
				view.setBackgroundResource(R.xml.listview_black0);
			}
		}

		// Reset on every call, since a reused row may have had these changed elsewhere.
		timeline_view_holder.text.setOrientation(LinearLayout.VERTICAL);
		timeline_view_holder.name.setVisibility(View.VISIBLE);
		timeline_view_holder.information.setVisibility(View.VISIBLE);

		// Stays "ERROR" when nameFormat is not 0, 1 or 2; format 1 with screen name abc and name
		// Ann gives "abc - Ann", format 2 gives "Ann - abc".
		String name = "ERROR";
		if ( this.nameFormat == 0 ) {
			name = user.getScreenName();
		}
		else if ( this.nameFormat == 1 ) {
			name = user.getScreenName() + " - " + user.getName();
		}
		else if ( this.nameFormat == 2 ) {
			name = user.getName() + " - " + user.getScreenName();
		}
		timeline_view_holder.name.setText(name);

		String content = user.getDescription();
		timeline_view_holder.content.setText(content);
		// Counts appear in the order statuses : friends : followers : favourites, for example "120
		// : 45 : 300 : 7".
		timeline_view_holder.information.setText(user.getStatusesCount() + " : " + user.getFriendsCount() + " : " + user.getFollowersCount() + " : " + user.getFavouritesCount());
		// Size, margin and padding are applied again so reused rows match newly built ones.
		timeline_view_holder.image.getLayoutParams().height = Dip.getInt(48);
		timeline_view_holder.image.getLayoutParams().width = Dip.getInt(48);
		timeline_view_holder.layoutParams.setMargins(0, 0, Dip.getInt(10), 0);
		view.setPadding(Dip.getInt(5), Dip.getInt(5), Dip.getInt(5), Dip.getInt(5));

		return view;
	}

	/**
	 * Call after settings change so later get calls use the new values; rows already shown keep
	 * their old look until they are refilled.
	 */
	public void initializeSetting () {
		this.theme = Setting.getTheme();
		this.nameFormat = Setting.getNameFormat();
		this.fontSize = Setting.getFontSize();
	}
}
