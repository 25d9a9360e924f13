package nu.welriza.moonstrike;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one status or user row, kept in the row's tag so a recycled row is refilled
 * without looking its children up again.
 */
public class TimelineViewHolder {
	public LinearLayout text;
	public Drawable icon;
	/** The image's own layout params; changing their margins moves the image. */
	public LinearLayout.LayoutParams layoutParams;
	public ImageView image;
	public TextView name;
	public TextView content;
	public TextView information;
}
