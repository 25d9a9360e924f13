/*
 * Builds and recycles the list-row views that show one status each in a timeline, choosing icon,
 * colours, background, text and date line from the status and the current settings. The
 * constructor loads the star and lock drawables and every themed ColorStateList once, then
 * initializeSetting copies theme, name format, date mode, font size, single-line mode and
 * snowflake-time flag from Setting. The get method is called per row: it builds or reuses a
 * TimelineViewHolder stored in the view's tag, then overwrites every visible property so a
 * recycled row never keeps the previous status's look. Colour and background are decided in
 * layers, with later steps overriding earlier ones, and the date text goes through formatDate.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.MorseCode;
import nu.welriza.moonstrike.util.Util;

import twitter4j.Status;
import twitter4j.URLEntity;

/**
 * Holds the loaded resources and a snapshot of the display settings; settings read here only
 * change when initializeSetting is called again.
 */
public class StatusView {
    protected Context context;
    
    /**
     * Compared against Setting.WHITE and Setting.BLACK; for any other value the colour and
     * background setters in get are skipped and a recycled row keeps whatever it had.
     */
    protected int theme;
    /**
     * 0 shows the screen name, 1 shows screen name then display name, 2 shows display name then
     * screen name, and anything else shows the literal text ERROR.
     */
    protected int nameFormat;
    /**
     * Date display mode: for retweets 2 hides the timestamp, and for ordinary statuses only 0
     * shows it.
     */
    protected int date;
    protected float fontSize;
    protected boolean singleLineMode;
    protected boolean snowflakeTime;
    /**
     * When true, formatDate always includes the year, month and day even if the caller did not ask
     * for them.
     */
    protected boolean mDay;
    
    protected Drawable star;
    protected Drawable lock;
    
    protected ColorStateList blackOldColor;
    protected ColorStateList blackOldReplyColor;
    protected ColorStateList blackNewColor;
    protected ColorStateList blackNewReplyColor;
    protected ColorStateList blackInformationColor;
    protected ColorStateList blackNameColor;
    protected ColorStateList blackNameReplyColor;
    protected ColorStateList blackNameRetweetColor;
    protected ColorStateList whiteOldColor;
    protected ColorStateList whiteOldReplyColor;
    protected ColorStateList whiteNewColor;
    protected ColorStateList whiteNewReplyColor;
    protected ColorStateList whiteInformationColor;
    protected ColorStateList whiteNameColor;
    protected ColorStateList whiteNameReplyColor;
    protected ColorStateList whiteNameRetweetColor;
    
    protected Icon icon;

    /**
     * Compared with each status's screen name to mark the user's own posts and replies to them;
     * until setMyName is called it holds the four-letter text null, not a null reference.
     */
    private String myName = "null";
    
    /**
     * Shorthand layout sizes used when building the row children.
     */
    protected static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
    protected static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

    public StatusView(Context context, Icon icon) {
        this.context = context;
        this.icon = icon;
        mDay = false;

        // All drawables and colour lists are loaded once here so get only has to assign them,
        // which keeps per-row binding cheap.
        Resources res  = this.context.getResources();
        star = res.getDrawable(R.drawable.star);
        lock = res.getDrawable(R.drawable.lock);
        blackOldColor = res.getColorStateList(R.xml.text_color_black_old);
        blackOldReplyColor = res.getColorStateList(R.xml.text_color_black_old_reply);
        blackNewColor = res.getColorStateList(R.xml.text_color_black_new);
        blackNewReplyColor = res.getColorStateList(R.xml.text_color_black_new_reply);
        blackInformationColor = res.getColorStateList(R.xml.text_color_black_information);
        blackNameColor = res.getColorStateList(R.xml.text_color_black_name);
        blackNameReplyColor = res.getColorStateList(R.xml.text_color_black_name_reply);
        blackNameRetweetColor = res.getColorStateList(R.xml.text_color_black_name_retweet);
        whiteOldColor = res.getColorStateList(R.xml.text_color_white_old);
        whiteOldReplyColor = res.getColorStateList(R.xml.text_color_white_old_reply);
        whiteNewColor = res.getColorStateList(R.xml.text_color_white_new);
        whiteNewReplyColor = res.getColorStateList(R.xml.text_color_white_new_reply);
        whiteInformationColor = res.getColorStateList(R.xml.text_color_white_information);
        whiteNameColor = res.getColorStateList(R.xml.text_color_white_name);
        whiteNameReplyColor = res.getColorStateList(R.xml.text_color_white_name_reply);
        whiteNameRetweetColor = res.getColorStateList(R.xml.text_color_white_name_retweet);

        // Must run after the resources are loaded, because get relies on both the colour lists and
        // the settings it fills in.
        initializeSetting();
    }
    
    /**
     * Treats any id larger than 2 to the power 53 as a snowflake id that carries its own
     * timestamp; smaller ids fall back to the status's created date.
     */
    private boolean isSnowflake(long id) {
        return ((1L<<53) < id) ? true : false;
    }
    
    /**
     * Shifts out the low 22 bits of the id, which leaves a millisecond count, then adds a fixed
     * millisecond offset to turn it into an epoch time for Date.
     */
    private Date dateFromSnowflake(long id) {
        long timestamp = (id >> 22) + 1288834974657L;
        Date date = new Date(timestamp);
        return date;
    }

    /**
     * Uses the timestamp held in the id only when the snowflake-time setting is on and the id
     * qualifies; otherwise it formats the supplied date, so snowflake output carries milliseconds
     * and the fallback does not.
     */
    protected String formatDate(Date date, long id, boolean mHH) {
	String res = "";
	if (snowflakeTime && isSnowflake(id)) {
	    res = formatDate(dateFromSnowflake(id), mHH, true);
	} else {
	    res = formatDate(date, mHH, false);
	}
	return res;
    }

    /**
     * Picks one of four patterns. With mHH and mDay false the time alone is shown, for example
     * 14:05:09, or 14:05:09.123 for a snowflake. When either flag is set the date is added, and
     * the non-snowflake form drops the seconds, giving for example 2020/01/02 14:05. Locale.US
     * keeps the digits and separators fixed whatever the device locale is.
     */
    protected String formatDate(Date date, boolean mHH, boolean snowflake) {
	String df = snowflake ? "HH:mm:ss.SSS" : "HH:mm:ss";
	if (mHH || mDay) {
            df = snowflake ? "yyyy/MM/dd HH:mm:ss.SSS" : "yyyy/MM/dd HH:mm";
	}
	SimpleDateFormat dateFormat = new SimpleDateFormat(df, Locale.US);
	return dateFormat.format(date);
    }

    /**
     * Collects the URL and media entities into one map keyed by their short URL and hands it to
     * Util.expandDisplayUrl with the raw text. Entities with a null or empty URL are skipped.
     * Media entities are added second, so if a media entity shares a URL with a plain URL entity,
     * the media one wins.
     */
    protected String getDisplayText(Status status) {
    	String text = status.getText();
    	URLEntity[] urls = status.getURLEntities();
    	URLEntity[] media = status.getMediaEntities();
    	// The map is built if either array is present, even an empty one; with both null the raw
    	// text is returned untouched.
    	if (urls != null || media != null) {
    		Map<String, URLEntity> entities = new HashMap<String,URLEntity>();
    		if (urls != null && urls.length > 0) {
    			for (URLEntity e : urls) {
    				String u = e.getURL();
    				if (u != null && !"".equals(u)) {
    					entities.put(u, e);
    				}
    			}
    		}
    		if (media != null && media.length > 0) {
    			for (URLEntity e : media) {
    				String u = e.getURL();
    				if (u != null && !"".equals(u)) {
    					entities.put(u, e);
    				}
    			}
    		}
    		text = Util.expandDisplayUrl(text, entities);
    	}
    	return text;
    }

    /**
     * Binds one status into a row, reusing view when it is non-null. The type argument picks
     * between two ordinary-row backgrounds, and old picks the older text colour. The returned view
     * must be the one passed in or a new one whose tag holds the holder.
     */
    public View get(View view, final Status status, final int type, boolean old) {
        TimelineViewHolder v = null;

        // A new row is an image on the left and a vertical text column of name, content and
        // information on the right; the holder keeps references so later binds avoid lookups.
        if (view == null) {
            view = new CheckableLinearLayout(context);
            v = new TimelineViewHolder();
            v.text = new LinearLayout(context);
            v.icon = null;
            // The same LayoutParams object is given to the image, so later setMargins calls on
            // v.layoutParams change the image's right margin directly.
            v.layoutParams = new LinearLayout.LayoutParams(WC, WC);
            v.image = new ImageView(context);
            v.name = new TextView(context);
            v.content = new TextView(context);
            v.information = new TextView(context);

            v.image.setLayoutParams(v.layoutParams);
            v.text.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
            // v.name
            v.name.setTypeface(null, Typeface.BOLD);
            v.name.setCompoundDrawablePadding(Dip.getInt(2f));
            // v.content
            v.content.setCompoundDrawablePadding(Dip.getInt(5f));
            v.content.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
            // v.information
            v.information.setCompoundDrawablePadding(Dip.getInt(5f));
            v.information.setGravity(Gravity.CENTER_VERTICAL);

            v.text.addView(v.name);
            v.text.addView(v.content);
            v.text.addView(v.information);
            ((CheckableLinearLayout)view).addView(v.image);
            ((CheckableLinearLayout)view).addView(v.text);
            // Initial icon size and padding follow the mode at creation time; both are set again
            // at the end of every bind because singleLineMode can change after the row was built.
            if (singleLineMode) {
                v.image.getLayoutParams().height = Dip.getInt(24f);
                v.image.getLayoutParams().width = Dip.getInt(24f);
                v.layoutParams.setMargins(0, 0, Dip.getInt(2f), 0);
                view.setPadding(
                        Dip.getInt(2f), Dip.getInt(2f),
                        Dip.getInt(2f), Dip.getInt(2f));
            } else {
                v.image.getLayoutParams().height = Dip.getInt(48f);
                v.image.getLayoutParams().width  = Dip.getInt(48f);
                v.layoutParams.setMargins(0, 0, Dip.getInt(10f), 0);
                view.setPadding(
                        Dip.getInt(5f), Dip.getInt(5f),
                        Dip.getInt(5f), Dip.getInt(5f));
            }

            view.setTag(v);
        } else {
            v = (TimelineViewHolder)view.getTag();
        }

        // The poster's icon URL is always requested for loading, because the retweet info line
        // draws it even when the row shows someone else's icon.
        final String url = status.getUser().getProfileImageURL().toString();
        String rtUrl = "";
        if ( ! icon.hasLoaded(url) ) {
            icon.setUpdate(url);
        }
        // For a retweet the row shows the original author's icon and lock state, not the
        // retweeter's.
        if (status.isRetweet()) {
            rtUrl = status.getRetweetedStatus().getUser().getProfileImageURL().toString();
            if ( ! icon.hasLoaded(rtUrl) ) {
                icon.setUpdate(rtUrl);
            }
            v.icon = icon.get(rtUrl);
            if (status.getRetweetedStatus().getUser().isProtected()) {
                v.name.setCompoundDrawablesWithIntrinsicBounds(
                                                null, null, lock, null);
            } else {
                v.name.setCompoundDrawablesWithIntrinsicBounds(
                                                null, null, null, null);
            }
        } else {
            v.icon = icon.get(url);
            if (status.getUser().isProtected()) {
                v.name.setCompoundDrawablesWithIntrinsicBounds(
                                                null, null, lock, null);
            } else {
                v.name.setCompoundDrawablesWithIntrinsicBounds(
                                                null, null, null, null);
            }
        }
        v.image.setImageDrawable(v.icon);

        // The information line is two units smaller than the other texts, for example 12 when
        // fontSize is 14.
        v.name.setTextSize(fontSize);
        v.content.setTextSize(fontSize);
        v.information.setTextSize(fontSize - 2);

        // Base colours for the theme; the background block below may replace the name and content
        // colours for selected rows, retweets and replies, so this must run first.
        if (theme == Setting.WHITE) {
            v.name.setTextColor(whiteNameColor);
            if (old) {
                v.content.setTextColor(whiteOldColor);
            } else {
                v.content.setTextColor(whiteNewColor);
            }
            v.information.setTextColor(whiteInformationColor);
        } else if (theme == Setting.BLACK) {
            v.name.setTextColor(blackNameColor);
            if (old) {
                v.content.setTextColor(blackOldColor);
            } else {
                v.content.setTextColor(blackNewColor);
            }
            v.information.setTextColor(blackInformationColor);
        }

        // The star marks statuses that StatusList records as favorited, and it is cleared
        // otherwise so a recycled row does not keep an old star.
        if (StatusList.isFavorited(status.getId())) {
            v.content.setCompoundDrawablesWithIntrinsicBounds(null, null, star, null);
        } else {
            v.content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // view background color
        if (StatusList.isSelected(status.getId())) {
            // Only the white theme swaps to fixed light text colours for the selected background;
            // the black theme keeps the colours set above.
            if (theme == Setting.WHITE) {
                v.name.setTextColor(Color.parseColor("#a4c4ff"));
                v.content.setTextColor(Color.parseColor("#ffffff"));
                v.information.setTextColor(Color.parseColor("#d8d8d8"));
                view.setBackgroundResource(R.drawable.listview_white_selected);
            } else if (theme == Setting.BLACK) {
                view.setBackgroundResource(R.drawable.listview_black_selected);
            }
        } else {
            // Precedence is selected, then the user's own post, then retweet, then reply to the
            // user, then the plain alternating background.
            if (status.getUser().getScreenName().equals(myName)) {
                if (theme == Setting.WHITE) {
                    view.setBackgroundResource(R.xml.listview_white_me);
                } else if (theme == Setting.BLACK) {
                    view.setBackgroundResource(R.xml.listview_black_me);
                }
            } else {
                if (status.isRetweet()) {
                    if (theme == Setting.WHITE) {
                        v.name.setTextColor(whiteNameRetweetColor);
                        view.setBackgroundResource(R.xml.listview_white_rt);
                    } else if (theme == Setting.BLACK) {
                        v.name.setTextColor(blackNameRetweetColor);
                        view.setBackgroundResource(R.xml.listview_black_rt);
                    }
                    // Retweet content colour depends on the age of the original post rather than
                    // the old flag; see getRTColor.
                    v.content.setTextColor(getRTColor(status.getRetweetedStatus().getCreatedAt()));
                } else {
                    // Util.isReply is checked on the retweeting status's own text and only for
                    // non-retweets, so retweeted replies use the retweet styling.
                    if (Util.isReply(status.getText(), myName)) {
                        if (theme == Setting.WHITE) {
                            v.name.setTextColor(whiteNameReplyColor);
                            view.setBackgroundResource(R.xml.listview_white_reply);
                            if (old) {
                                v.content.setTextColor(whiteOldReplyColor);
                            } else {
                                v.content.setTextColor(whiteNewReplyColor);
                            }
                        } else if (theme == Setting.BLACK) {
                            v.name.setTextColor(blackNameReplyColor);
                            view.setBackgroundResource(R.xml.listview_black_reply);
                            if (old) {
                                v.content.setTextColor(blackOldReplyColor);
                            } else {
                                v.content.setTextColor(blackNewReplyColor);
                            }
                        }
                    } else {
                        // Type 0 gets the listview_*1 background and every other value gets
                        // listview_*0.
                        if (type == 0) {
                            if (theme == Setting.WHITE) {
                                view.setBackgroundResource(R.xml.listview_white1);
                            } else if (theme == Setting.BLACK) {
                                view.setBackgroundResource(R.xml.listview_black1);
                            }
                        } else {
                            if (theme == Setting.WHITE) {
                                view.setBackgroundResource(R.xml.listview_white0);
                            } else if (theme == Setting.BLACK) {
                                view.setBackgroundResource(R.xml.listview_black0);
                            }
                        }
                    }
                }
            }
        }
        // end view background color

        if (singleLineMode) {
            // In single-line mode the name view is hidden and the bold screen name is put in front
            // of the content text instead.
            v.name.setVisibility(View.GONE);
            v.text.setOrientation(LinearLayout.VERTICAL);

            if (status.isRetweet()) {
                v.information.setVisibility(View.VISIBLE);
                long rt = status.getRetweetCount();
                String rtstr = "";
                // The retweet count is shown only when it is above 1, for example (<b>5</b>).
                if (1 < rt) {
                    rtstr = " (<b>" + rt + "</b>)";
                }
                String info = "";
                if (date == 2) {
                    // The img tag is resolved by the ImageGetter below to the retweeter's small
                    // icon from icon.getRT.
                    info = "Retweeted by <img> <b>"+Util.encodeTag(status.getUser().getScreenName())+"</b>"+rtstr;
                } else {
                    info = formatDate(status.getRetweetedStatus().getCreatedAt(), status.getRetweetedStatus().getId(), true)
                    + " Retweeted by <img> <b>"+Util.encodeTag(status.getUser().getScreenName())+"</b>"+rtstr;
                }
                // The getter ignores src and returns the retweeter's icon, so every img tag in
                // this string draws that icon.
                Html.ImageGetter ig = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String src) {
                        return icon.getRT(url);
                    }
                };
                Spanned s = Html.fromHtml(info, ig, null);
                v.information.setText(s);

                String pro = "";
                if (status.getRetweetedStatus().getUser().isProtected()) {
                    pro = " <img> ";
                }
                // The text is HTML-encoded before it is wrapped in markup, so characters such as <
                // in a tweet are shown and not parsed by Html.fromHtml; the Morse check then runs
                // on the encoded text.
                String text = getDisplayText(status.getRetweetedStatus());
                text = Util.encodeTag(text);
                if (MorseCode.isMorseCode(text)) {
                	text += "("+MorseCode.parseString(text)+")";
                }
                text = pro + "<b>" + Util.encodeTag(status.getRetweetedStatus().getUser().getScreenName()) + "</b>: " + text;
                // Here every img tag, which is only the protected-account marker, draws the lock.
                ig = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String src) {
                        return lock;
                    }
                };
                s = Html.fromHtml(text, ig, null);
                v.content.setText(s);
            } else {
                String pro = "";
                if (status.getUser().isProtected()) {
                    pro = " <img> ";
                }
                String text = getDisplayText(status);
                text = Util.encodeTag(text);
                if (MorseCode.isMorseCode(text)) {
                	text += "("+MorseCode.parseString(text)+")";
                }
                v.information.setVisibility(View.GONE);
                text = pro + "<b>" + Util.encodeTag(status.getUser().getScreenName()) + "</b>: " + text;
                Html.ImageGetter ig = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String src) {
                        return lock;
                    }
                };
                Spanned s = Html.fromHtml(text, ig, null);
                v.content.setText(s);
            }
            // Forces the small icon size and tight padding on each bind, since the row may have
            // been created in the other mode.
            v.image.getLayoutParams().height = Dip.getInt(24f);
            v.image.getLayoutParams().width = Dip.getInt(24f);
            v.layoutParams.setMargins(0, 0, Dip.getInt(2f), 0);
            view.setPadding(
                    Dip.getInt(2f), Dip.getInt(2f),
                    Dip.getInt(2f), Dip.getInt(2f));
        } else {
            // In full mode the text is set as plain text, not HTML, so it is not encoded before
            // display.
            v.text.setOrientation(LinearLayout.VERTICAL);
            v.name.setVisibility(View.VISIBLE);
            v.information.setVisibility(View.VISIBLE);

            if (status.isRetweet()) {
                String nf = "";
                // The name is taken from the original author for retweets; the lock state was
                // already set earlier in this method.
                if (nameFormat == 0) {
                    nf = status.getRetweetedStatus().getUser().getScreenName();
                } else if (nameFormat == 1) {
                    nf = status.getRetweetedStatus().getUser().getScreenName()
                        + " - "
                        + status.getRetweetedStatus().getUser().getName();
                } else if (nameFormat == 2) {
                    nf = status.getRetweetedStatus().getUser().getName()
                        + " - "
                        + status.getRetweetedStatus().getUser().getScreenName();
                } else {
                    nf = "ERROR";
                }
                v.name.setText(nf);

                String text = getDisplayText(status.getRetweetedStatus());
                // If the text reads as Morse code, the decoded string is added in brackets after
                // it.
                if (MorseCode.isMorseCode(text)) {
                	text += "("+MorseCode.parseString(text)+")";
                }
                v.content.setText(text);
                long rt = status.getRetweetCount();
                String rtstr = "";
                if (1 < rt) {
                    rtstr = " (<b>" + rt + "</b>)";
                }
                String info = "";
                // Retweets always pass mHH as true, so their timestamp includes the date, for
                // example 2020/01/02 14:05 Retweeted by.
                if (date == 2) {
                    info = "Retweeted by <img> <b>"+Util.encodeTag(status.getUser().getScreenName())+"</b>"+rtstr;
                } else {
                    info = formatDate(status.getRetweetedStatus().getCreatedAt(), status.getRetweetedStatus().getId(), true)
                    + " Retweeted by <img> <b>"+Util.encodeTag(status.getUser().getScreenName())+"</b>"+rtstr;
                }
                Html.ImageGetter ig = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String src) {
                        return icon.getRT(url);
                    }
                };
                Spanned s = Html.fromHtml(info, ig, null);
                v.information.setText(s);
            } else {
                String nf = "";
                if (nameFormat == 0) {
                    nf = status.getUser().getScreenName();
                } else  if (nameFormat == 1) {
                    nf = status.getUser().getScreenName()
                        + " - "
                        + status.getUser().getName();
                } else if (nameFormat == 2){
                    nf = status.getUser().getName()
                        + " - "
                        + status.getUser().getScreenName();
                }  else {
                    nf = "ERROR";
                }
                v.name.setText(nf);

                String text = getDisplayText(status);
                if (MorseCode.isMorseCode(text)) {
                	text += "("+MorseCode.parseString(text)+")";
                }
                v.content.setText(text);
                // Clears any drawables a reused row may have had on its information line.
                v.information.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                String info = "";
                // Ordinary statuses show time and source only when date is 0; the time omits the
                // date unless mDay is set. Util.removeTag reduces the source field to plain text
                // for display.
                if (date == 0) {
                    info = formatDate(status.getCreatedAt(), status.getId(), false) + " via " + Util.removeTag(status.getSource());
                } else {
                    info = "via " + Util.removeTag(status.getSource());
                }
                v.information.setText(info);
            }
            // Large icon, wider margin and padding for the two-line layout, again set on each
            // bind.
            v.image.getLayoutParams().height = Dip.getInt(48f);
            v.image.getLayoutParams().width  = Dip.getInt(48f);
            v.layoutParams.setMargins(0, 0, Dip.getInt(10f), 0);
            view.setPadding(
                    Dip.getInt(5f), Dip.getInt(5f),
                    Dip.getInt(5f), Dip.getInt(5f));
        }

        return view;
    }

    /**
     * Fades the retweet text colour toward grey 153,153,153 as the original post ages, halving the
     * remaining tint every day and capping the age at 10 days. For the white theme a fresh post
     * gives 96,96,216, and a one-day-old post gives diff 0.5, so 153 plus (int)-28.5 is 125 for
     * red and green, and blue is (int)184.5, which is 184. For the black theme a fresh post gives
     * 204,204,255. At the 10-day cap diff is about 0.001, so each part truncates to 153.
     */
    protected int getRTColor(Date date) {
        Date now = new Date();
        // 86400000 is the number of milliseconds in a day, so day is fractional, for example 0.5
        // after twelve hours.
        double day = (double)(now.getTime() - date.getTime()) / 86400000;
        final double maxday = 10; // [day]
        if (day > maxday) {
            day = maxday;
        }
        double diff = Math.pow(0.5, day);
        int red = 0;
        int green = 0;
        int blue = 0;
        if (theme == Setting.WHITE) {
            red   = 153 + (int) ( -57 * diff );
            green = 153 + (int) ( -57 * diff );
            blue  = (int) ( 153 +  63 * diff );
        } else {
            red   = (int) ( 153 +  51 * diff );
            green = (int) ( 153 +  51 * diff );
            blue  = (int) ( 153 + 102 * diff );
        }
        return Color.rgb(red, green, blue);
    }

    /**
     * Re-reads every display setting from Setting; the cached values used by get only change when
     * this is called, so call it after settings change and before the list is redrawn.
     */
    public void initializeSetting() {
        theme = Setting.getTheme();
        nameFormat = Setting.getNameFormat();
        date = Setting.getDate();
        fontSize = Setting.getFontSize();
        singleLineMode = Setting.singleLineMode();
        snowflakeTime = Setting.useSnowflakeTime();
    }

    /**
     * Sets the screen name used to detect the user's own posts and replies to them; rows already
     * bound keep their colours until they are bound again.
     */
    public void setMyName(String name){
        myName = name;
    }

    /**
     * Sets mDay, which makes every formatted timestamp include the date.
     */
    public void setShowDay(boolean d) {
        mDay = d;
    }
}
