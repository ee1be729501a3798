/*
 * Checks behaviour shared by the app's screens: the root player screen's title and Up navigation,
 * the row icon's tint, and the list screen's grid. In portrait the grid keeps one column; in
 * landscape it takes the column count that comes nearest the portrait column width. The player
 * screens start through launch, which first registers binders for the player and cache services so
 * that their binding succeeds under Robolectric. The list tests feed a two-row cursor and compare
 * where the rows land.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    /** A list screen as the app's feed screens build one on AndromoRecyclerActivity. */
    public static class ListScreen extends AndromoRecyclerActivity {
    }

    /** The player screen placed below the root one, as a screen of a larger app would be. */
    public static class ChildScreen extends Audio615383 {
        /**
         * Returning the root class as the parent makes the base screen show Up and navigate to
         * that class.
         */
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {Audio615383.class.getName()};
        }
    }

    /** Plays Android's part in binding the player and cache services, then launches the screen. */
    private static <T extends Audio615383> T launch(Class<T> screenClass, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric delivers no binder on bind unless one is registered, so each service is
        // created here and its onBind result is handed over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        // The cache service is registered for a specific intent, so a bind with that intent gets
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
        T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        // Idling delivers the service connections the screen asked for during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean showsUp(AndromoActivity screen) {
        // True only when the action bar has the Up flag among its display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void theRootScreenShowsItsTitleWithoutUpAndAScreenBelowItGoesUpToIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Audio615383 root = launch(Audio615383.class, launcher);
        assertEquals(app.getString(R.string.Audio615383_activity_title), root.getSupportActionBar().getTitle().toString());
        // The launcher's own screen has no parent, so it shows no Up arrow.
        assertFalse(showsUp(root));

        ChildScreen child = launch(ChildScreen.class, new Intent(app, ChildScreen.class));
        assertTrue(showsUp(child));
        // Clicking home is Up; the checks below expect it to start the parent with CLEAR_TOP and
        // to finish the child.
        shadowOf(child).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio615383.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }

    private static PorterDuffColorFilter filter(Context context, int colorResId, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(ContextCompat.getColor(context, colorResId), mode);
    }

    @Test
    public void rowIconTintFollowsTheRowStateAndSetTintReplacesOrClearsIt() {
        // A themed context lets the row layout's attributes and colours resolve as they do in the
        // app.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_row_audio615383, null);
        TintableImageView icon = (TintableImageView) row.findViewById(R.id.icon);

        // An inactive row gives the icon the other-track colour in SRC_IN mode.
        assertEquals(filter(context, R.color.track_icon_other, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        // Activating the row changes its drawable state, and the icon switches to the
        // current-track colour.
        row.setActivated(true);
        assertEquals(filter(context, R.color.track_icon_current, PorterDuff.Mode.SRC_IN), icon.getColorFilter());

        // setTint replaces the state colour with the given colour and mode.
        icon.setTint(ColorStateList.valueOf(Color.RED), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
        // A null tint removes the filter, whatever mode is passed.
        icon.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(icon.getColorFilter());
    }

    /** Launches the list screen, shows two cursor rows and returns the list once it is laid out. */
    private static RecyclerView showTwoRows() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "description"});
        cursor.addRow(new Object[] {1, "First", "One"});
        cursor.addRow(new Object[] {2, "Second", "Two"});
        // The cursor supplies the rows; idling lets the list bind and lay them out before the
        // second row is read.
        screen.swapCursor(cursor);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Second", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Two", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
        return list;
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void inLandscapeTheGridTakesTheColumnCountNearestThePortraitColumnWidth() {
        // 470 px wide against a 320 px portrait column: 2 columns (235 px) come nearest.
        RecyclerView list = showTwoRows();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The same top edge means the two rows sit side by side in one grid row.
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(1).getTop());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void inPortraitTheGridKeepsOneColumn() {
        RecyclerView list = showTwoRows();
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The second row starts where the first ends, so the rows stack in one column.
        assertEquals(list.getChildAt(0).getBottom(), list.getChildAt(1).getTop());
    }
}
