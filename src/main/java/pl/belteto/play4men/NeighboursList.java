/*
 * Shows a grid of neighbour profiles read from the local SQLite table through a cursor loader,
 * switching between five list kinds and an images-only filter. changeQuery picks the list kind:
 * visitor and random lists first ask ApiWrapper for data and restart the loader when aqueryResult
 * answers, while the other lists restart the loader at once. A broadcast receiver, registered from
 * onResume to onPause, forces a reload and ends the pull-to-refresh spinner when a fetch finishes.
 * onCreateLoader builds the SQL from whatList, showOnlyWithImages and premium status, and
 * onLoadFinished hands the cursor to the grid adapter.
 */
package pl.belteto.play4men;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.Date;

import pl.belteto.play4men.profile.ProfileController;

public class NeighboursList extends SFragmentBase implements AqueryCallback,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		OnMessageBroadcastReceived {

	/**
	 * List kinds stored in whatList; changeQuery, setListTitle and onCreateLoader all branch on
	 * these values.
	 */
	public final static int LIST_ALL = 0, LIST_FRIENDS = 1, LIST_ONLINE = 2,
			LIST_RANDOM = 3, LIST_VISITORS = 4;
	private AQuery aq;
	/**
	 * Reset to true by changeQuery and cleared once a limit notice is shown, so each list
	 * selection shows the notice at most once.
	 */
	public boolean showNonPremiumInfo = true;
	/**
	 * True from onResume to onPause; changeQuery, the filter toggle and aqueryResult restart the
	 * loader only while it is set.
	 */
	private boolean isAlive = false;
	private int whatList = LIST_ALL;
	/**
	 * Attached in onResume only for non-premium users, to tell them when they scroll into the
	 * free-account row cap.
	 */
	private AbsListView.OnScrollListener nonPremiumScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// The thresholds sit just under the non-premium query caps: position 89 is the 90th
			// cell of at most 92 rows, position 14 the 15th of at most 17 visits.
			if (showNonPremiumInfo) {
				// czy nie premium?

				if (whatList == LIST_ALL || whatList == LIST_RANDOM) {
					// ustawione listowanie top lub random
					if (view.getLastVisiblePosition() >= 89) {
						// np jestemsz na samym dole
						ApiWrapper.showInfo(getResources().getString(
								R.string.limit_sasiedzi));
						showNonPremiumInfo = false;
					}

				} else {
					if (whatList == LIST_VISITORS) {
						// Needs at least 16 rows as well, so a visitor list of 15 or fewer, which
						// never reaches the cap, shows no notice.
						if (view.getLastVisiblePosition() >= 14
								&& view.getCount() > 15) {
							ApiWrapper
									.showInfo(getResources().getString(
											R.string.limit_wizyty));

							showNonPremiumInfo = false;
						}

					}
				}

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	private boolean showOnlyWithImages = false;
	/**
	 * Handles ApiWrapper.bc_FINISHED_FETCH: reloads loader 0 with its current query so freshly
	 * fetched rows appear, then hides the progress indicator and the pull-to-refresh spinner.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getLoaderManager().getLoader(0).forceLoad();

			((SherlockFragmentActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(false);

			try {
				PullToRefreshGridView grid = (PullToRefreshGridView) getView()
						.findViewById(R.id.listaGridView);
				// Only a grid that is still refreshing is completed, since the fetch may have been
				// started without a pull gesture.
				if (grid.isRefreshing()) {
					grid.onRefreshComplete();
				}
			} catch (Exception e) {

			}

			// topAdapter is null once onDetach or onDestroy has run.
			if (topAdapter != null) {
				try {
					topAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};
	/**
	 * Last loader returned by onCreateLoader.
	 */
	private SQLiteCursorLoader loader = null;
	private NeighboursAdapter adapter = null;
	/**
	 * Feeds the topProfileFrame view set up in onCreateView.
	 */
	private TopProfileAdapter topAdapter = null;

	/**
	 * Sets the starting list kind, one of the LIST_ constants.
	 */
	public static NeighboursList newInstance(int lista) {
		NeighboursList nl = new NeighboursList();
		nl.whatList = lista;

		return nl;
	}

	public void changeQuery(int whichList) {
		showNonPremiumInfo = true;

		// Visitor selection leaves whatList unchanged here; aqueryResult sets LIST_VISITORS and
		// restarts the loader once the URL_VISITS reply arrives, so the old list stays visible
		// until then.
		if (whichList == LIST_VISITORS) {
			try {
				getSherlockActivity()
						.setSupportProgressBarIndeterminateVisibility(true);
			} catch (Exception e) {

			}

			ApiWrapper.getInstance().getVisitors(this);

		} else {
			if (whichList == NeighboursList.LIST_RANDOM) {
				try {
					getSherlockActivity()
							.setSupportProgressBarIndeterminateVisibility(true);
				} catch (Exception e) {

				}

				// Set before the request so the title changes at once; the loader restart waits
				// for the URL_RAND_NEIGHS reply in aqueryResult.
				whatList = whichList;
				setListTitle();
				ApiWrapper.getInstance().getRandomNeighbours(this);

			} else {

				// The online list is refetched only when ApiWrapper.isItTimeForThis(ApiWrapper.TIMER_FETCHNEIGH, 120)
				// allows. The local query is restarted either way.
				if (whichList == LIST_ONLINE
						&& ApiWrapper.isItTimeForThis(ApiWrapper.TIMER_FETCHNEIGH, 120)) {
					try {
						getSherlockActivity()
								.setSupportProgressBarIndeterminateVisibility(
										true);
					} catch (Exception e) {

					}

					// Passes no callback, so aqueryResult is not called for this fetch.
					ApiWrapper.getInstance().getNeighbours();

				}

				whatList = whichList;

				// Restarting makes onCreateLoader build a new query from the updated whatList.
				if (isAlive) {
					getLoaderManager().restartLoader(0, null, this);
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Starts with no cursor; onLoadFinished supplies each one.
		adapter = new NeighboursAdapter(getActivity(), null, true);

		// aby od razu pokazywac tylko z obrazkami
		if (StaticHelper.getStaticOption("imagesOnly")) {
			showOnlyWithImages = true;
		}

		// The query is built from whatList and showOnlyWithImages at this moment, so newInstance
		// must set whatList before the fragment is created.
		getLoaderManager().initLoader(0, null, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_neighbours_list, container,
				false);
		aq = new AQuery(v);

		PullToRefreshGridView grid = (PullToRefreshGridView) v
				.findViewById(R.id.listaGridView);
		grid.setTag(100);
		grid.getRefreshableView().setAdapter(adapter);

		grid.getRefreshableView().setNumColumns(GridView.AUTO_FIT);

		grid.setOnItemClickListener(this);

		int scaleRatio;

		// Screen width converted to dp, used to choose 3 or 4 columns.
		int rozmiarekranu = StaticHelper.px2dp(Play4Men.getAppContext()
				.getResources().getDisplayMetrics().widthPixels);

		// From 350 dp wide 4 columns, e.g. (360-10)/4+0.5 = 88 dp; below 3 columns, e.g.
		// (320-20)/3 = 100 dp.
		if (rozmiarekranu >= 350) {
			// 4 kolumny
			scaleRatio = (int) (((StaticHelper
					.px2dp(Play4Men.getAppContext().getResources()
							.getDisplayMetrics().widthPixels) - 10) / 4f) + 0.5f);

		} else {
			// 3 kolumny
			scaleRatio = (int) (((StaticHelper
					.px2dp(Play4Men.getAppContext().getResources()
							.getDisplayMetrics().widthPixels) - 20) / 3f) + 0.5f);
		}

		// w dp
		grid.getRefreshableView().setColumnWidth(StaticHelper.dp2px(scaleRatio));

		// The spinner stays up through setRefreshing until br calls onRefreshComplete.
		grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				ApiWrapper.getInstance().startLocation();
				refreshView.setRefreshing();

			}
		});

		topAdapter = new TopProfileAdapter(getSherlockActivity());
		StaticHelper.applyFonts(aq.id(R.id.topProfileFrame).getView());

		aq.id(R.id.topProfileFrame).adapter(topAdapter);
		// Shares onItemClick with the grid, which is why onItemClick accepts two kinds of view
		// tag.
		aq.id(R.id.topProfileFrame).itemClicked(this);

		// Opens the Premium screen; the cast requires the host activity to be a Starter.
		aq.id(R.id.dodaj_sie_tu_txt).clickable(true)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((Starter) getSherlockActivity()).switchContent(Premium.newInstance(), true);

					}
				});

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onPause() {
		
		try {
			// Pairs with the registration in onResume; an unregister with no receiver registered
			// throws, and the exception is ignored.
			getActivity().unregisterReceiver(br);
		} catch (Exception e) {
		}
		
		isAlive = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		setListTitle();

		getActivity().registerReceiver(br,
				new IntentFilter(ApiWrapper.bc_FINISHED_FETCH));

		
		isAlive = true;

		// Only non-premium users get the limit-notice scroll listener.
		if (!UserData.getInstance().isPremium()) {
			PullToRefreshGridView grid = (PullToRefreshGridView) getView()
					.findViewById(R.id.listaGridView);
			grid.getRefreshableView().setOnScrollListener(
					nonPremiumScrollListener);
		}
		
		// One-shot flag: cleared before the restart so the next resume does not reload again.
		if (Play4Men.reloadList) {
			Play4Men.reloadList = false;
			try {
				getLoaderManager().restartLoader(0, null, this);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		super.onResume();
	}

	/**
	 * Maps whatList to the title string resource; any unknown value falls back to wszyscy.
	 */
	void setListTitle() {
		int t;
		switch (whatList) {
		case NeighboursList.LIST_ALL:
			t = R.string.wszyscy;
			break;
		case NeighboursList.LIST_FRIENDS:
			t = R.string.ulubione;
			break;
		case NeighboursList.LIST_ONLINE:
			t = R.string.online;
			break;
		case NeighboursList.LIST_RANDOM:
			t = R.string.losowe;
			break;
		case NeighboursList.LIST_VISITORS:
			t = R.string.goscie;
			break;
		default:
			t = R.string.wszyscy;
			break;
		}

		try {
			((Starter) getActivity()).setSuperTitleValue(t);
		} catch (Exception e) {

		}

	}

	@Override
	public void onDetach() {
		// Drops references so no view or cursor objects outlive the attachment.
		aq = null;
		loader = null;
		adapter = null;

		topAdapter = null;

		super.onDetach();
	}

	@Override
	public void onDestroy() {
		nonPremiumScrollListener = null;
		aq = null;
		adapter = null;
		loader = null;
		topAdapter = null;

		super.onDestroy();
	}

	/**
	 * Runs on initLoader and each restartLoader; every branch selects pid (or vid) as _id.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		setListTitle();
		String query = "";
		// Current time in Unix seconds, matching the units the query compares lastonline against.
		int teraz = (int) (new Date().getTime() / 1000);
		String[] args = null;
		String limit = "";

		if (whatList == LIST_ALL) {
			if (!UserData.getInstance().isPremium()) {
				// Non-premium users get at most 92 rows.
				limit = " LIMIT 0,92";
			}

			// Six days back: 60*60*24*6 = 518400 s, so with teraz = 1000000 only rows with
			// lastonline > 481600 match.
			int ostatnio = teraz - (60 * 60 * 24 * 6);

			args = new String[1];
			args[0] = String.valueOf(ostatnio);

			if (showOnlyWithImages) {
				query = "SELECT pid as _id , * FROM neigh WHERE "
						+ "lastonline > ? AND length(images) > 0 "
						+ "ORDER BY distance ASC " + limit;
			} else {
				query = "SELECT pid as _id , * FROM neigh WHERE "
						+ "lastonline > ? " + "ORDER BY distance ASC " + limit;
			}

		}

		// Same filter and cap as LIST_ALL, but random() reshuffles the order on every reload.
		if (whatList == LIST_RANDOM) {

			if (!UserData.getInstance().isPremium()) {
				limit = " LIMIT 0,92";
			}

			int ostatnio = teraz - (60 * 60 * 24 * 6);

			args = new String[1];
			args[0] = String.valueOf(ostatnio);

			if (showOnlyWithImages) {
				query = "SELECT pid as _id , * FROM neigh WHERE "
						+ "lastonline > ? AND length(images) > 0 "
						+ "ORDER BY random() ASC " + limit;
			} else {
				query = "SELECT pid as _id , * FROM neigh WHERE "
						+ "lastonline > ? " + "ORDER BY random() ASC " + limit;
			}

		}

		if (whatList == LIST_ONLINE) {
			// Ten minutes back (600 s); limit stays empty, so the online list has no row cap.
			int online = teraz - (60 * 10);
			args = new String[1];
			args[0] = String.valueOf(online);

			if (showOnlyWithImages) {
				query = "SELECT pid as _id , * FROM neigh WHERE "
						+ "lastonline > ? "
						+ " AND length(images) > 0 ORDER BY distance ASC "
						+ limit;

			} else {
				query = "SELECT pid as _id , * FROM neigh WHERE "
						+ "lastonline > ? ORDER BY distance ASC " + limit;
			}

		}

		if (whatList == LIST_FRIENDS) {
			if ((UserData.getInstance().friends.size()) > 0) {

				// A collection printing as "[12, 34]" becomes "12,34" and then {"12","34"}, one
				// argument per placeholder from makePlaceholders(size).
				args = UserData.getInstance().friends.toString()
						.replaceAll("[^0-9,]", "").split(",");

				query = "SELECT pid as _id , * FROM neigh WHERE pid in ("
						+ StaticHelper.makePlaceholders(UserData.getInstance().friends
								.size()) + ") ORDER BY distance ASC";

			} else {
				// With no friends a fixed query on pid 0 is used, which needs no arguments.
				query = "SELECT pid as _id , * FROM neigh WHERE pid = 0";
			}

		}

		if (whatList == LIST_VISITORS) {

			if (!UserData.getInstance().isPremium()) {
				limit = " LIMIT 0,17";
			}

			// LEFT JOIN keeps every visit even when its visitor has no neigh row; those profile
			// columns come back null. Non-premium users see 17 rows.
			query = "SELECT visits.vid as _id , visits.visit, neigh.* "
					+ "FROM visits LEFT JOIN neigh on (vid=pid) "
					+ "ORDER BY visit DESC " + limit;
		}

		// args stays null for the visitor query, which has no placeholders.
		loader = new SQLiteCursorLoader(Play4Men.getAppContext(),
				P4MDb.getDB(), query, args);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		((SherlockFragmentActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(false);
		// Swaps the new cursor into the grid adapter.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// adapter is null once onDetach or onDestroy has run.
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent profil = new Intent(getSherlockActivity(),
				ProfileController.class);
		// Grid cells carry a NeighboursAdapter.Vholder tag holding uid; any other clicked view
		// must carry an Integer profile id as its tag, or the cast fails.
		if (view.getTag().getClass() == NeighboursAdapter.Vholder.class) {
			profil.putExtra("profileId", ((NeighboursAdapter.Vholder) view.getTag()).uid);
		} else {
			profil.putExtra("profileId", (Integer) view.getTag());
		}

		ApiWrapper.xmppKeepInHeap = true;
		startActivity(profil);
	}

	/**
	 * Returns the superclass result, so the selection is not reported as consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item toggles the filter. The choice is persisted under "imagesOnly" and
		// read back in onCreate and onCreateOptionsMenu.
		showOnlyWithImages = !showOnlyWithImages;

		if (showOnlyWithImages) {
			item.setIcon(R.drawable.icon_zdjecia_open);
			StaticHelper.setStaticOption("imagesOnly", true);
		} else {
			item.setIcon(R.drawable.icon_zdjecia_close);
			StaticHelper.setStaticOption("imagesOnly", false);

		}

		if (isAlive) {
			getLoaderManager().restartLoader(0, null, this);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The icon reflects the stored "imagesOnly" option rather than the field, which onCreate
		// set from the same option.
		inflater.inflate(R.menu.sasiedzi, menu);
		// tutaj ikonka odpowiednio wlaczona czy nie
		try {
			if (StaticHelper.getStaticOption("imagesOnly")) {
				menu.findItem(R.id.showImageOnly).setIcon(
						R.drawable.icon_zdjecia_open);
			} else {
				menu.findItem(R.id.showImageOnly).setIcon(
						R.drawable.icon_zdjecia_close);

			}
		} catch (Exception e) {

		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	// tu przychodzi, gdy przyjdza jakas wiadomosc

	@Override
	public void onMessageBroadcastReceived(int senderId) {

	}

	@Override
	public void aqueryResult(String url, Object json, AjaxStatus status) {
		// Whichever request answered, the progress indicator is hidden first.
		Log.e(this.toString(), "aqresult");
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);

		// Maps the reply URL back to its list kind, which changeQuery did not set for visitors.
		if (url.equalsIgnoreCase(ApiWrapper.URL_VISITS)) {
			whatList = NeighboursList.LIST_VISITORS;
			setListTitle();
		}

		if (url.equalsIgnoreCase(ApiWrapper.URL_RAND_NEIGHS)) {
			whatList = NeighboursList.LIST_RANDOM;
			setListTitle();
		}

		if (isAlive) {
			getLoaderManager().restartLoader(0, null, this);
		}

	}

}
