package nu.welriza.moonstrike;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * A notice with the user's icon: the event line ("x favorited :") over the tweet text, on the
 * given background colour, or on the layout's own background for -1.
 */
public class NotifiableImage implements NotifiableItem {
	/** The layout's own background, kept before any colour replaces it. */
	private static Drawable sBackground;
	private static boolean sBackgroundSaved = false;

	private String mUrl;
	private CharSequence mTweet;
	private CharSequence mMessage;
	private int mColor;

	public NotifiableImage(String url, CharSequence tweet, CharSequence message, int color) {
		mUrl = url;
		mTweet = tweet;
		mMessage = message;
		mColor = color;
	}

	public void show() {
		// Saved once, before any colour replaces it, so -1 can always put the layout's own
		// background back.
		if (!sBackgroundSaved) {
			sBackground = TwitterNotification.sLayout.getBackground();
			sBackgroundSaved = true;
		}
		// The icon was requested by the caller; until it arrives Icon gives its placeholder.
		TwitterNotification.sImageView.setImageDrawable(Icon.getInstance().get(mUrl));
		TwitterNotification.sMessageView.setText(mMessage);
		TwitterNotification.sTweet.setText(mTweet);
		// -1 also equals opaque white as an ARGB int, so plain white cannot be asked for as a
		// colour.
		if (mColor == -1) {
			TwitterNotification.sLayout.setBackgroundDrawable(sBackground);
		} else {
			TwitterNotification.sLayout.setBackgroundDrawable(new ColorDrawable(mColor));
		}
		// The toast is shared with NotifiableText, so the view has to be set again on every show.
		TwitterNotification.sToast.setView(TwitterNotification.sLayout);
		TwitterNotification.sToast.show();
	}
}
