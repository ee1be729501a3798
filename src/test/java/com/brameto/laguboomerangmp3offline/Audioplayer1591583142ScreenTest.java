/*
 * Drives the playlist screen under Robolectric against a local HTTP server. Each test saves a
 * playlist file, or lets the screen build one from its resources, then launches the screen and
 * runs the playlist manager service by hand until the list has rows. It then taps or long-presses
 * rows and checks the dialogs, toasts and fields that result. Helpers share the static launched
 * list, which the After method empties by destroying each controller. Every wait idles the main
 * looper, where results from background threads arrive.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's removeDialog only forgets a managed dialog (Android also dismisses it), and its
 * showDialog prepares a dialog only when it creates it; so a removed dialog is one that
 * getDialogById no longer finds, and each reopened info dialog comes from a fresh screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591583142ScreenTest {
    /**
     * LocalBroadcastManager outlives a test, so each screen is destroyed to unregister it.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();
    /**
     * Serves only /song.mp3, with a short body that is not audio; any other path gets a 404 with
     * no body, which the failed-download test relies on.
     */
    private HttpServer server;
    /**
     * Root URL including the port the server was given; remote item URIs are built from it.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash on a fixed one; the real
        // port is read back once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            final byte[] body = "ID3-not-really-audio".getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, so the 404 reply is headers
            // only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange, so the client sees the response as complete.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Screens are destroyed before the server stops, so none of them outlives the test that
        // made it.
        for (ActivityController<?> controller : launched) {
            controller.destroy();
        }
        // The list is static, so without clearing it the next test would destroy these controllers
        // a second time.
        launched.clear();
        server.stop(0);
    }

    @Test
    public void theLauncherShowsTheExpandedPlaylistWhoseRowsFollowThePlayer() throws Exception {
        final ScreenHost host = new ScreenHost();
        // Asks the package manager which activities of this app answer the launcher intent; the
        // assertion below fixes both the set and the order.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        final List<String> screens = new ArrayList<>();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            screens.add(info.activityInfo.name);
        }
        // There are two launcher entries; the second is the screen under test, and it is launched
        // with that same intent.
        assertEquals(Arrays.asList(Audio615383.class.getName(), Audioplayer_1591583142_3804988c1b.class.getName()), screens);
        final ActivityController<Audioplayer_1591583142_3804988c1b> controller = Robolectric.buildActivity(
                Audioplayer_1591583142_3804988c1b.class, main.setClassName(host.app, screens.get(1))).setup();
        launched.add(controller);
        // No saved file yet: LOAD reports NOT_LOADED, and the screen expands its resource arrays.
        host.settle();
        final RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Two rows come from the screen's resource arrays, since nothing was saved before.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Night Chime", text(row(recycler, 1), R.id.title));
        assertEquals("A short tone at E5", text(row(recycler, 1), R.id.description));
        // Row 0 is marked before anything plays, so the first item starts as the current one.
        assertTrue(row(recycler, 0).isActivated());
        assertFalse(row(recycler, 1).isActivated());

        // The player loads the playlist for the first tap; both marks follow it.
        for (int i : new int[]{1, 0}) {
            // Tapping row 1 and then row 0 moves the mark both ways; settling lets the player's
            // change reach the rows before they are checked.
            row(recycler, i).performClick();
            host.settle();
            // 1 - i is the other row, so after each tap exactly one of the two rows is activated.
            assertTrue(row(recycler, i).isActivated() && !row(recycler, 1 - i).isActivated());
        }
        // Row 0 was tapped last, so the player's current item is the first entry.
        assertEquals("Evening Bell", host.audio.get().getCurrentItem().title);
        // The expanded playlist keeps its owner, so the notification opens this screen.
        final Intent open = shadowOf(shadowOf(host.audio.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1591583142_3804988c1b.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void remoteTrackInfoShowsProgressThenTheTags() {
        // A remote item makes the screen fetch the file into its cache before the tags are read.
        final AudioItem song = new AudioItem(base + "/song.mp3", "Song", "About the song", AudioItem.Type.REMOTE);
        Audioplayer_1591583142_3804988c1b activity = launchSaved(song);
        // The shadow retriever answers by path, so the tags are only found once the download lands
        // at this cache file.
        final String path = new File(activity.getCacheDir(), Audioplayer_1591583142_3804988c1b.TRACK_INFO_FILE_NAME).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "7");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

        chooseTrackInfo(activity, 0);
        Dialog info = awaitInfoDialog();
        // The download may already be done once the main thread runs, so the progress dialog is
        // looked for among those shown.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        // Dialog 3 is no longer found, so the screen removed it by the time the info dialog
        // showed.
        assertNull(shadowOf(activity).getDialogById(3));
        // A heading id of 0 skips the heading check, since the title is checked on its own.
        assertSection(info, R.id.title_text, 0, "Song");
        assertSection(info, R.id.artist_text, R.id.artist_heading, "The Band");
        assertSection(info, R.id.track_number_text, R.id.track_number_heading, "7");
        assertSection(info, R.id.album_text, R.id.album_heading, "The Album");
        assertSection(info, R.id.description_text, R.id.description_heading, "About the song");
        // No date tag was registered, so the date heading stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.date_heading).getVisibility());
        assertTrue(activity.showingTrackInfo);

        // A file whose tags cannot be read still gets the dialog, with the item's own text only.
        info.dismiss();
        // Registering an exception for the same path makes the shadow retriever fail on this file
        // for the next screen.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        activity = launchSaved(song);
        chooseTrackInfo(activity, 0);
        info = awaitInfoDialog();
        // With no tags read, the artist heading is hidden while the item's own description still
        // shows.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertSection(info, R.id.description_text, R.id.description_heading, "About the song");
    }

    @Test
    public void failedDownloadToastsClosesTheProgressAndRecordsTheUrl() throws Exception {
        // Binding a socket and then closing it leaves a port that refuses connections, which gives
        // the I/O-error case.
        final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        closed.close();
        final String missing = base + "/missing.mp3";
        final Audioplayer_1591583142_3804988c1b activity = launchSaved(
                new AudioItem(missing, "Missing", "", AudioItem.Type.REMOTE),
                new AudioItem(unreachable, "Gone", "", AudioItem.Type.REMOTE));
        // 404 is ERROR_HTTP_STATUS (-3), a refused connection ERROR_IO (-1): both record the URL.
        for (int i = 0; i < 2; i++) {
            // Resetting the toasts means the wait below can only end on this attempt's toast.
            ShadowToast.reset();
            chooseTrackInfo(activity, i);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Neither managed dialog remains after the failure.
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));
            // errorUrl is overwritten on each failure, so it holds the URL of the row just chosen.
            assertEquals(i == 0 ? missing : unreachable, activity.errorUrl);
        }
    }

    @Test
    public void assetAndLiveStreamTrackInfoShowsTitleAndDescriptionOnly() {
        // Each pass launches a new screen with the same two items and chooses item i: pass 0 is
        // the asset, pass 1 the live stream.
        for (int i = 0; i < 2; i++) {
            final Audioplayer_1591583142_3804988c1b activity = launchSaved(
                    new AudioItem("sample_1.mp3", "Tone", "A tone", AudioItem.Type.ASSET),
                    new AudioItem(base + "/live", "Radio", "On air", AudioItem.Type.LIVE_STREAM));
            chooseTrackInfo(activity, i);
            final Dialog info = awaitInfoDialog();
            // Dialog 3 is gone by the time the info dialog shows, so these types end with the same
            // state as a finished remote fetch.
            assertNull(shadowOf(activity).getDialogById(3));
            assertSection(info, R.id.title_text, 0, i == 0 ? "Tone" : "Radio");
            assertSection(info, R.id.description_text, R.id.description_heading, i == 0 ? "A tone" : "On air");
            // Only the title and description sections appear; every tag heading stays hidden.
            for (int heading : new int[]{R.id.artist_heading, R.id.track_number_heading, R.id.album_heading, R.id.date_heading}) {
                assertEquals(View.GONE, info.findViewById(heading).getVisibility());
            }
            // errorUrl stays null because nothing failed for either type.
            assertNull(activity.errorUrl);
            if (i == 0) {
                // Android shows a managed dialog again in the rotated screen; Robolectric's
                // recreate does not, so the test asks for it.
                final Audioplayer_1591583142_3804988c1b rotated =
                        (Audioplayer_1591583142_3804988c1b) launched.get(launched.size() - 1).recreate().get();
                // Id 2 is the info dialog, as the title checked on the next line shows.
                rotated.showDialog(2);
                assertSection(shadowOf(rotated).getDialogById(2), R.id.title_text, 0, "Tone");
            }
            // Dismissing the dialog lets the next pass's wait find its own dialog as the latest
            // one shown.
            info.dismiss();
        }
    }

    /**
     * Every screen goes into launched, so the After method destroys it.
     */
    private static Audioplayer_1591583142_3804988c1b launch() {
        final ActivityController<Audioplayer_1591583142_3804988c1b> controller =
                Robolectric.buildActivity(Audioplayer_1591583142_3804988c1b.class).setup();
        launched.add(controller);
        return controller.get();
    }

    /**
     * The playlist is saved first, as the manager saves it, so the screen's LOAD finds it.
     */
    private static Audioplayer_1591583142_3804988c1b launchSaved(AudioItem... items) {
        final Playlist playlist = new Playlist("test/playlist", "Test");
        for (AudioItem item : items) {
            playlist.add(item);
        }
        try {
            // The file name must be the one the screen's LOAD asks for; otherwise LOAD finds
            // nothing and the screen expands its resource arrays instead.
            new Playlist.PlaylistStorage(playlist).write(RuntimeEnvironment.getApplication(),
                    "Audioplayer_1591583142_3804988c1b_playlist.json");
        } catch (java.io.IOException e) {
            // Wrapping the exception keeps the varargs helper free of a throws clause while still
            // failing the test.
            throw new AssertionError(e);
        }
        final Audioplayer_1591583142_3804988c1b activity = launch();
        // The screen only fills its list once its manager intents have run, so launching alone
        // leaves the list empty.
        runManager(activity);
        return activity;
    }

    /**
     * Plays Android's part for the playlist manager: each intent the screen starts for it runs
     * there, until the list has rows.
     */
    private static void runManager(Audioplayer_1591583142_3804988c1b activity) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        await(() -> {
            // Peeking first leaves the queue untouched unless the next intent is for the manager;
            // only then is it taken and run.
            final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            if ((intent != null) && intent.getComponent().getClassName().equals(
                    Audioplayer_1591583142_3804988c1b_PlaylistManager.class.getName())) {
                // Each intent runs in a newly created manager with start id 1.
                Robolectric.buildService(Audioplayer_1591583142_3804988c1b_PlaylistManager.class, nextStartedService())
                        .create().startCommand(0, 1);
            }
            // The wait ends once the manager's broadcast has given the adapter rows.
            return recycler.getAdapter().getItemCount() > 0;
        });
    }

    private static Intent nextStartedService() {
        // Takes off the queue the intent that was just peeked.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * A long press on the row opens its context menu, whose "Track info" is chosen.
     */
    private static void chooseTrackInfo(Audioplayer_1591583142_3804988c1b activity, int position) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // performLongClick is true only when a handler consumed the press, so this also checks
        // that rows have a long-press handler.
        assertTrue(row(recycler, position).performLongClick());
        // The context menu is the latest dialog shown by the long press.
        final Dialog menu = ShadowDialog.getLatestDialog();
        final ListView list = ((android.app.AlertDialog) menu).getListView();
        // Item 0 must be Track info, since the click below always picks position 0.
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), list.getAdapter().getItem(0).toString());
        // The view argument is null and the position and id are both 0; the list's click listener
        // receives them.
        list.performItemClick(null, 0, 0);
        // Idling runs the work the menu click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog awaitInfoDialog() {
        // The info dialog is a support AlertDialog, which tells it apart from the context menu and
        // the ProgressDialog, both framework AlertDialogs.
        await(() -> (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static View row(RecyclerView recycler, int position) {
        // Measuring and laying out at 480x800 px gives the rows view holders;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertSection(Dialog dialog, int textId, int headingId, String expected) {
        final TextView textView = (TextView) dialog.findViewById(textId);
        assertEquals(expected, textView.getText().toString());
        assertEquals(View.VISIBLE, textView.getVisibility());
        // A heading id of 0 means the section has no heading to check.
        if (headingId != 0) {
            assertEquals(View.VISIBLE, dialog.findViewById(headingId).getVisibility());
        }
    }

    /**
     * Idles the main looper, where the manager's broadcasts and the download's results arrive,
     * until the condition holds.
     */
    private static void await(BooleanSupplier condition) {
        // The deadline is 10 seconds from the first check.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test rather than looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeping gives the download and service threads time to post their results
                // before the looper is idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
