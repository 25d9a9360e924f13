/*
 * A small stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is
 * not served in a version with setTextColorSimple. It holds only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.widget.ListView;

/** A ListView whose row 0 is the pull-to-refresh header. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/**
	 * Only a Context constructor, unlike the library, so it cannot be inflated from XML.
	 */
	public PullToRefreshListView(Context context) {
		super(context);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		// Not selectable: a tap on the header is no item click.
		listView.addHeaderView(getHeaderLayout(), null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= 0;
	}
}
