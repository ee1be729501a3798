/*
 * Shared lifecycle for every screen. onCreate runs the platform setup, NetworkUtils.init and the
 * subclass's setContentView() hook. It then configures the action bar, logs a View event and
 * schedules onDelayedAdLoad for one second later. onPostCreate reads the toolbar theme's colours
 * and passes them to onToolbarSwatchReady. Up navigation rests on one lookup, findParentClassName,
 * which decides both whether the Up arrow shows and which screen it opens. Subclasses steer all of
 * this by overriding the small hook methods at the end rather than the lifecycle methods.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate shows the screen's layout through the setContentView() hook
 * before the subclass's own onCreate code runs, so the subclass finds its views right after
 * super.onCreate; it then sets up the action bar and logs the screen to Analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The ad is loaded after the screen has had time to show.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Created with the activity on the main thread, so it posts to the main looper and
     * onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so onDestroy can cancel exactly this posting with
     * removeCallbacks.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * A screen's parent is reachable with Up when one of its parent class names is an activity
     * the app declares, other than the screen itself.
     */
    public static class ParentReachability {
        /**
         * The navigation style is the app's own ("material"), in which every screen below the
         * root navigates Up to its parent, so only the parent's presence decides.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // False for any activity that is not an AndromoActivity, since findParentClassName
            // only reads AndromoActivity's parent list.
            return findParentClassName(activity) != null;
        }
    }

    /**
     * Returns the first listed name that is non-empty, differs from the activity's own class and
     * resolves to a declared activity of this package, or null. Example: names {"", "a.Main",
     * "a.Home"} where a.Main is not declared give "a.Home".
     */
    private static String findParentClassName(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            // Skipping the screen's own class keeps Up from reopening the same screen.
            if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a class the manifest does not
                // declare, which is how undeclared names are filtered out; the returned info
                // itself is not used.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity.getPackageName(), name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; try the next name.
            }
        }
        return null;
    }

    /**
     * Shows the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the setContentView() hook, so it is done before any subclass code that the
        // hook runs.
        NetworkUtils.init(this);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The bar is hidden but still configured below, so showing it again later keeps the Up
            // setting.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // By default the type is the class's simple name and the label is the title, for example
        // "MainActivity / View / Home".
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        // Posted once per onCreate; a screen destroyed within AD_LOAD_DELAY_MS never runs it.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The toolbar's colours are handed over here rather than in onCreate, because the subclass's
     * onCreate, which runs after the base's, is where it finds or inflates the views it colours.
     * -1 stands for a colour the toolbar theme does not give.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primaryColor = -1;
        int accentColor = -1;
        // A result of 0 skips the swatch, leaving both colours at -1.
        final int toolbarThemeResId = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            final DisplayUtils.Swatch swatch = DisplayUtils.getSwatch(this, toolbarThemeResId);
            primaryColor = DisplayUtils.getPrimaryColor(swatch);
            accentColor = DisplayUtils.getAccentColor(swatch, -1);
        }
        // Window.setStatusBarColor exists only from Lollipop (API 21), hence the version check;
        // older devices keep the theme's status bar.
        if (getHandleCustomWindowColor() && (primaryColor != -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(primaryColor);
        }
        onToolbarSwatchReady(primaryColor, accentColor);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending ad load, so onDelayedAdLoad never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * A detail screen goes back to the list it was opened from; any other screen opens its parent,
     * reusing the parent's instance if it is in the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen returns to whatever screen lies below it in the back stack instead
            // of starting a parent.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            final String parentClassName = findParentClassName(this);
            if (parentClassName != null) {
                final Intent intent = new Intent().setClassName(this, parentClassName);
                // CLEAR_TOP finishes the screens above an existing parent instance, and SINGLE_TOP
                // delivers the intent to that instance through onNewIntent instead of recreating
                // it. When no instance is running, a new one is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This screen is finished explicitly as well, for the case where no parent
                // instance was in the stack to clear down to.
                finish();
                return true;
            }
        }
        // Reached for every other item, and for Home when no parent is found.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by subclasses at the end of onCreateOptionsMenu(Menu), after they have inflated their
     * items with menuInflater; the base adds none. showMenu tells whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // False from either side keeps the menu from being shown.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Runs once, AD_LOAD_DELAY_MS after onCreate.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar theme's primary and accent colours, -1 for each it
     * does not give.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * True when the base colours the status bar with the toolbar's primary colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the screens Up may go to, tried in order.
     */
    public String[] getParentClassNamesArray() {
        // An empty list means no parent: the Up arrow stays hidden and Home falls through to the
        // superclass.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Repeats the PackageManager lookup on every call; onCreate uses it to decide the Up
        // arrow.
        return findParentClassName(this) != null;
    }

    /**
     * False hides the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }
}
