/*
 * A small stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is
 * not served in a version with setTextColorSimple. It holds only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout around a refreshable view with a header text. Pulling down at the top of the
 * view by more than a threshold and letting go starts a refresh when the mode is PULL_FROM_START.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Two modes only; the library also has PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY.
	 */
	public enum Mode { PULL_FROM_START, DISABLED }

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	static final String PULL = "Pull to refresh";
	static final String RELEASE = "Release to refresh";
	static final String LOADING = "Loading...";

	private final T mRefreshableView;
	private final FrameLayout mHeader;
	private final TextView mHeaderText;
	private final int mThreshold;
	private final int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mStartY;

	public PullToRefreshBase(Context context) {
		super(context);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		mThreshold = (int) (60 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new FrameLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		int pad = (int) (12 * density);
		mHeaderText.setPadding(pad, pad, pad, pad);
		mHeaderText.setVisibility(View.GONE);
		mHeader.addView(mHeaderText, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/** Builds the wrapped view; it carries getHeaderLayout() at its start. */
	protected abstract T createRefreshableView(Context context);

	/** True when the wrapped view is scrolled to its very top. */
	protected abstract boolean isReadyForPull();

	protected View getHeaderLayout() {
		return mHeader;
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public void setMode(Mode mode) {
		mMode = mode;
		if (mode == Mode.DISABLED && !mRefreshing) {
			showHeader(null);
		}
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Shows the loading state and calls the listener, unless a refresh is already running. */
	public void setRefreshing() {
		if (!mRefreshing) {
			mRefreshing = true;
			mPulling = false;
			showHeader(LOADING);
			if (mListener != null) {
				mListener.onRefresh(this);
			}
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mPulling = false;
		showHeader(null);
	}

	/** Colours the header text. */
	public void setTextColorSimple(int color) {
		mHeaderText.setTextColor(color);
	}

	/**
	 * Only shows or hides the text; the library scrolls the header instead.
	 */
	private void showHeader(String text) {
		if (text == null) {
			mHeaderText.setVisibility(View.GONE);
		} else {
			mHeaderText.setText(text);
			mHeaderText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Watches the touches on their way to the wrapped view without taking them, so the view and
	 * its own touch listener still see every event (down, move, up).
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mMode == Mode.PULL_FROM_START && !mRefreshing) {
			float y = ev.getY();
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPulling = isReadyForPull();
				mStartY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mPulling && isReadyForPull()) {
					mPulling = true;
					mStartY = y;
				}
				if (mPulling) {
					float d = y - mStartY;
					if (d <= mTouchSlop) {
						showHeader(null);
					} else if (d >= mThreshold) {
						showHeader(RELEASE);
					} else {
						showHeader(PULL);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mPulling && y - mStartY >= mThreshold) {
					boolean handled = super.dispatchTouchEvent(ev);
					setRefreshing();
					return handled;
				}
				mPulling = false;
				showHeader(null);
				break;
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				showHeader(null);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
