/*
 * Shows a list of videos for one YouTube feed and keeps it fresh through YouTubeService.
 * Subclasses supply the feed URL and the refresh callbacks. On create and on resume the activity
 * registers a start receiver and calls refreshFeed, which upserts a channel row for the URL and
 * starts the service only when forced or when last_update is empty, unreadable or over five
 * minutes old. During a refresh it registers a response receiver, and while that receiver exists
 * no further refresh starts. When the matching processed broadcast arrives the receiver stops the
 * refresh indicator, unregisters itself and stamps last_update. Loader 1 queries the videos for
 * channelId, and onPause tears down both receivers and stops the service.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements
        LoaderManager.LoaderCallbacks {

	/**
	 * Registered only for the lifetime of one refresh, and it reacts only to broadcasts whose URL
	 * equals this screen's feedUrl.
	 */
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			boolean stopRefreshing;
			if (intent.getAction().equals("com.brameto.laguboomerangmp3offline.intent.action.FEED_STARTING")) {
				startRefreshing();
			} else if (url!=null && url.equals(feedUrl)) {
				// A processed broadcast with STARTING true means the fetch is still under way, so
				// the indicator is kept on instead of finishing.
				stopRefreshing = !starting;
				if (stopRefreshing) {
					stopRefreshing();
					unregisterResponseReceiver();
					String now = DateHelper.getCurrentDate();
					ContentResolver resolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", now);
					// Writing the current time here is what lets refreshFeed skip refreshing for
					// the next five minutes.
					resolver.update(YouTubeContract.Channels.CONTENT_URI, values, "_id=?", new String[] {channelId +""});
				} else {
                    startRefreshing();
                }
			}
		}
	}
	/**
	 * Shows the refresh indicator when a fetch of this screen's feed begins, even one this
	 * activity did not start itself.
	 */
	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url!=null && url.equals(feedUrl)) {
                startRefreshing();
            }
		}
	}
	/**
	 * This screen's own feed, set in onCreate; both receivers match broadcasts against it.
	 */
	private String feedUrl;
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeUtils.
	 */
	int themeResId = -1;
	/**
	 * Records a startRefreshing call made before the options menu existed, so onCreateOptionsMenu
	 * can replay it.
	 */
	private boolean refreshPending;
	/**
	 * -1 until refreshFeed finds the channel row; the loader query filters videos by it.
	 */
	private long channelId = -1;
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;

	private MenuItem refreshMenuItem;

	private void registerStartReceiver() {
		// The null check keeps onCreate and onResume from registering a second receiver.
		if (startReceiver==null) {
			IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

    protected abstract String getFeedUrl();
	public final void refreshFeed(boolean force, boolean nextPage) {
		// A non-null responseReceiver means a refresh is already in flight, so the call does
		// nothing; an empty or null feedUrl also disables refreshing.
		if (responseReceiver==null && feedUrl!=null && !feedUrl.equals("")) {
            boolean refresh;

            ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			// The URL is inserted as both title and link, and the returned URI's row is read back
			// to get the channel's ID and last_update.
			Uri uri = contentResolver.insert(YouTubeContract.Channels.CONTENT_URI, values);
			String currentDate = DateHelper.getCurrentDate();
			refresh = false;
			Cursor cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor!=null) {
				if (cursor.moveToFirst()) {
					channelId = ContentUris.parseId(uri);
					if (force) refresh = true;
					else {
						String lastUpdateString = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
						if (lastUpdateString==null || lastUpdateString.equals("")) refresh = true;
						else {
							Date lastUpdateDate =  DateHelper.parseDate(lastUpdateString);
							if (lastUpdateDate!=null) {
								// Refresh only when the last update is more than five minutes old
								Calendar cal = Calendar.getInstance();
								cal.setTime(lastUpdateDate);
								// Example: last_update 10:00 gives 10:05; at 10:04 the comparison
								// is positive and no refresh happens, at 10:06 it is negative and
								// a refresh starts. At exactly 10:05 it is 0, and if either date
								// fails to parse the value is -1, so a refresh starts.
								cal.add(Calendar.MINUTE, 5);
								Date newDate = cal.getTime();
								Date now = DateHelper.parseDate(currentDate);
								int compareValue = newDate!=null && now!=null ? newDate.compareTo(now) : -1;
								if (compareValue < 0) refresh = true;
							} else refresh = true;
						}
					}
				}
				cursor.close();
			}
			if (refresh) {
				// Forced refreshes skip onFeedRefreshing; only automatic ones notify the subclass.
				if (!force) onFeedRefreshing();
				IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, filter);
				ContentValues values2 = new ContentValues();
				values2.put("last_update", "");
				// Clearing last_update first means a refresh interrupted before its response, for
				// example by onPause, is retried on the next refreshFeed call.
				contentResolver.update(YouTubeContract.Channels.CONTENT_URI, values2, "_id=?", new String[] {channelId +""});
				Intent intent = new Intent(this, YouTubeService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				intent.putExtra("NEXT_PAGE", nextPage);
				// The service gets the URL, the channel ID, whether to drop items no longer in the
				// feed, and whether to fetch the next page.
				startService(intent);
			} else unregisterResponseReceiver();
		}
	}

    protected abstract void onRefreshStopped();
    protected abstract void onFeedRefreshing();
	/**
	 * Idempotent; clearing the field also reopens refreshFeed for a new refresh.
	 */
	protected final void unregisterResponseReceiver() {
		if (responseReceiver!=null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	public final void forceRefresh() { refreshFeed(true, false); }
	protected final void startRefreshing() {
		refreshPending = true;
		// Without the menu item yet, the request stays pending; with it, the action view is
		// expanded to show progress.
		if (refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
	}
	protected final void stopRefreshing() {
		if (refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// onRefreshStopped is called even when no menu item exists, and any pending start is
		// dropped.
		onRefreshStopped();
		refreshPending = false;
	}
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The URL is read once here, and refreshFeed runs before initLoader so channelId is
		// already set when onCreateLoader builds its query.
		feedUrl = getFeedUrl();
        if (themeResId==-1)
            themeResId = ThemeUtils.getThemeResId(this);
		registerStartReceiver();
		refreshFeed(false, false);
        if (feedUrl!=null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] {"_id", "title", "video_id", "description", "pubdate", "thumb"};
		String selection = "channel_id = ?";
		String channelIdString = Long.toString(channelId);
		String[] selectionArgs = new String[] {channelIdString};
		SharedPreferences prefs = getSharedPreferences("com.brameto.laguboomerangmp3offline.YouTubeRefreshDates", Context.MODE_PRIVATE);
		String lastUpdateString = null;
		if (prefs!=null) {
			// The prefs key is the channel ID as a string; when a date is stored, only videos with
			// last_update on or after it are loaded.
			lastUpdateString = prefs.getString(channelIdString, null);
		}
		if (lastUpdateString!=null) {
			selection += " AND last_update >= ?";
			selectionArgs = new String[] {channelIdString, lastUpdateString};
		}
        return new android.support.v4.content.CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
		refreshMenuItem=menu.findItem(R.id.refresh);
		// Replays a startRefreshing call that arrived before the menu was inflated.
		if (refreshPending) startRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override public void onDestroy() { super.onDestroy(); }
	@Override public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor)data;
		// Only loader 1, the videos query, feeds the list adapter.
		if (loader.getId()==1) swapCursor(cursor);
	}

	/**
	 * Passing null lets go of the old cursor when the loader is reset.
	 */
	@Override public void onLoaderReset(android.support.v4.content.Loader loader) { swapCursor(null); }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
				handled = true;
				// A manual refresh is forced past the five-minute check, but it still does nothing
				// while a refresh is in flight.
				refreshFeed(true, false);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
		return handled;
    }

	@Override
    public void onPause() {
        super.onPause();
		// Both receivers are dropped while paused, and the service is stopped, so no refresh keeps
		// running in the background; onResume registers and refreshes again.
		if (startReceiver!=null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		stopRefreshing();
		stopService(new Intent(this, YouTubeService.class));
    }

	@Override public void onResume() {
		super.onResume();
		registerStartReceiver();
		refreshFeed(false, false);
	}

	@Override public void onStart() { super.onStart(); }
	@Override public void onStop() { super.onStop(); }
}
