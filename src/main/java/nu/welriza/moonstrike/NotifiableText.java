/*
 * Shows its text in TwitterNotification's text layout by placing that layout in the shared toast.
 */
package nu.welriza.moonstrike;

/**
 * A text-only notice in TwitterNotification's text toast.
 */
public class NotifiableText implements NotifiableItem {
	private CharSequence mText;

	public NotifiableText(CharSequence text) {
		mText = text;
	}

	public void show() {
		TwitterNotification.sTextmessage.setText(mText);
		TwitterNotification.sToast.setView(TwitterNotification.sTextLayout);
		TwitterNotification.sToast.show();
	}
}
