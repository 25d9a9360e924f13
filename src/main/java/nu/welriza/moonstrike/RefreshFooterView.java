/*
 * Wraps an inflated footer layout that has a spinner image and a text label, and switches it
 * between two states: "read more" with the spinner still, and "loading" with the spinner rotating.
 * Callers take the layout from getInstance and change its look with setState and setTheme.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;

public class RefreshFooterView {
	/**
	 * LOADING and NORMAL are the only states setState handles. Any other value shows "error" and
	 * leaves the animation as it was.
	 */
	public static int LOADING=0;
	public static int NORMAL=1;
	
	private Context mContext;
	private int mState;

	private LinearLayout mLayout;
	private ImageView mImageView;
	private TextView mTextView;

	private Animation mRotation;
	
	public RefreshFooterView(Context context){
		mContext = context;
		mLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.listview_footer, null);
		mImageView=(ImageView)mLayout.findViewById(R.id.progress);
		mTextView=(TextView)mLayout.findViewById(R.id.reload);
		// This runs before mRotation is loaded, which works because the NORMAL branch only calls
		// clearAnimation and never reads mRotation.
		this.setState(NORMAL);
		mRotation = AnimationUtils.loadAnimation(mContext, R.drawable.progress_small);
		// The rotation repeats until clearAnimation in the NORMAL state.
		mRotation.setRepeatCount(Animation.INFINITE);
		
	}
	
	public LinearLayout getInstance(){
		return mLayout;
	}
	
	public int getState() {
		return mState;
	}

	public void setState(int state) {

		mState = state;
		CharSequence text;
		
		// Only the label and the spinner animation change here; the theme set by setTheme is left
		// as it is.
		if (mState == NORMAL) {//initilizing/normal
			text = mContext.getText(R.string.read_more);
			mImageView.clearAnimation();
		} else if (mState == LOADING) {
			text = mContext.getText(R.string.loading);
			mImageView.startAnimation(mRotation);
		} else {
			text = "error";
		}
		mTextView.setText(text);
	}
	
	public void setTheme(int theme){
		// A theme other than WHITE or BLACK (such as an unknown skin from getTheme) changes no
		// colours, but the padding is still applied.
		if(theme==Setting.WHITE){
			mLayout.setBackgroundResource(R.xml.listview_white1);
			mImageView.setImageResource(R.drawable.spinner_white_16);
			mTextView.setTextColor(mContext.getResources().getColorStateList(R.xml.text_color_white_new));
		}else if(theme==Setting.BLACK){
			mLayout.setBackgroundResource(R.xml.listview_black0);
			mImageView.setImageResource(R.drawable.spinner_black_16);
			mTextView.setTextColor(mContext.getResources().getColorStateList(R.xml.text_color_black_new));
		}
		// The same Dip.getInt(20) value is applied to all four sides.
		mLayout.setPadding(Dip.getInt(20), Dip.getInt(20),Dip.getInt(20), Dip.getInt(20));
	}
}
