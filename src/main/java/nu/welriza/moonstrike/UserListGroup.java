package nu.welriza.moonstrike;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The user-list pages of the main screen, one per list chosen for the default account. Each page
 * has its pull-to-refresh list with a footer, its statuses and adapter, and the list's name and id.
 * List i is page i + 3 of the main screen; its read position is stored as "list" + i.
 */
public class UserListGroup {

	/**
	 * Everything one list page needs; pages are matched across resets by id.
	 */
	private static class Page {
		PullToRefreshListView viewPage;
		ListView list;
		RefreshFooterView footerView;
		StatusList statuses;
		TimelineAdapter adapter;
		String title;
		int id;
	}

	private static Context sContext;
	private static StatusView sStatusView;
	/**
	 * Page i here is list i of the account and page i + 3 of the main screen.
	 */
	private static List<Page> sPages = new ArrayList<Page>();

	/** Drops the pages of an earlier screen; they belong to its context. */
	public static void initialize(Context context) {
		sContext = context;
		// Pages of an earlier screen are dropped, not reused, since their views belong to the old
		// context.
		sPages = new ArrayList<Page>();
	}

	public static void setStatusView(StatusView statusView) {
		sStatusView = statusView;
	}

	/**
	 * Builds the pages from the default account's chosen lists. A list that already has a page
	 * keeps it with its statuses; the others get a new, empty page.
	 */
	public static void reset(AccountManager accountManager) {
		// The old pages are kept aside so that lists still chosen keep their views and statuses.
		List<Page> oldPages = sPages;
		sPages = new ArrayList<Page>();
		Account account = accountManager.getDefaultAccount();
		if (account == null) {
			// Without a default account the screen has no list pages at all.
			return;
		}
		// sContext must have been set by initialize before the first reset.
		SharedPreferences readPrefs = sContext.getSharedPreferences("ReadManagement", Context.MODE_PRIVATE);
		List<AccountUserList> userLists = account.getUserLists();
		for (int i = 0; i < userLists.size(); i++) {
			Page page = null;
			// Pages are matched by list id, not by index, so a list that moved keeps its page;
			// with two matches the last one wins.
			for (Page oldPage : oldPages) {
				if (oldPage.id == userLists.get(i).getId()) {
					page = oldPage;
				}
			}
			if (page == null) {
				page = new Page();
				page.id = userLists.get(i).getId();
				page.viewPage = new PullToRefreshListView(sContext);
				page.list = page.viewPage.getRefreshableView();
				// Rows have no dividers unless setDivider gives them one later.
				page.list.setScrollingCacheEnabled(false);
				page.list.setDividerHeight(0);
				page.footerView = new RefreshFooterView(sContext);
				// The footer goes in before the adapter, as on the home and mentions pages.
				page.list.addFooterView(page.footerView.getInstance());
				page.statuses = new StatusList();
				// The read position key uses the index at the time the page is built; -1 when none
				// is stored. A kept page keeps the value it was built with.
				page.adapter = new TimelineAdapter(page.statuses, sStatusView, readPrefs.getLong("list" + i, -1));
				page.list.setAdapter(page.adapter);
			}
			// The title is set on kept pages too, since a list can be renamed between resets.
			page.title = userLists.get(i).getName();
			sPages.add(page);
		}
	}

	public static int size() {
		return sPages.size();
	}

	/** Redraws list i, keeping the row on top where it was, as updateTimeline does for home. */
	public static void update(int i) {
		ListView list = getList(i);
		// With no rows drawn there is no top row to keep, so the list is only redrawn.
		if (list.getChildCount() != 0) {
			// The top row's offset and position are read before the redraw, which may move them.
			int top = list.getChildAt(0).getTop();
			int position = list.getFirstVisiblePosition();
			getAdapter(i).notifyDataSetChanged();
			// At offset 0 the list is left where the redraw put it.
			if (top != 0) {
				list.setSelectionFromTop(position, top);
			}
		} else {
			getAdapter(i).notifyDataSetChanged();
		}
	}

	public static TimelineAdapter getAdapter(int i) {
		return sPages.get(i).adapter;
	}

	public static RefreshFooterView getFooterView(int i) {
		return sPages.get(i).footerView;
	}

	public static int getId(int i) {
		return sPages.get(i).id;
	}

	public static ListView getList(int i) {
		return sPages.get(i).list;
	}

	public static StatusList getStatuses(int i) {
		return sPages.get(i).statuses;
	}

	public static String getTitle(int i) {
		return sPages.get(i).title;
	}

	public static PullToRefreshListView getViewPage(int i) {
		return sPages.get(i).viewPage;
	}

	public static void setCacheColorHint(int color) {
		for (Page page : sPages) {
			page.list.setCacheColorHint(color);
		}
	}

	public static void setDivider(Drawable divider) {
		for (Page page : sPages) {
			page.list.setDivider(divider);
		}
	}

	public static void setFastScrollEnabled(boolean enabled) {
		for (Page page : sPages) {
			page.list.setFastScrollEnabled(enabled);
		}
	}

	public static void setOnItemClickListener(int i, AdapterView.OnItemClickListener listener) {
		sPages.get(i).list.setOnItemClickListener(listener);
	}

	public static void setOnItemLongClickListener(int i, AdapterView.OnItemLongClickListener listener) {
		sPages.get(i).list.setOnItemLongClickListener(listener);
	}

	public static void setOnRefreshListener(int i, PullToRefreshBase.OnRefreshListener<ListView> listener) {
		sPages.get(i).viewPage.setOnRefreshListener(listener);
	}

	public static void setOnScrollListener(int i, AbsListView.OnScrollListener listener) {
		sPages.get(i).list.setOnScrollListener(listener);
	}

	public static void setOnTouchListener(int i, View.OnTouchListener listener) {
		sPages.get(i).list.setOnTouchListener(listener);
	}
}
