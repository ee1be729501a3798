package com.brameto.laguboomerangmp3offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String NL = System.getProperty("line.separator");

    private ActivityController<Audio615383> controller;
    private Audio615383 activity;
    private HttpServer server;
    private volatile int status = 200;
    private volatile String page = "";
    private final CountDownLatch hold = new CountDownLatch(1);
    private volatile boolean holding;

    /** Plays Android's part in binding the player and cache services, then launches the screen. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        controller = Robolectric.buildActivity(Audio615383.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        hold.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stand-in Shoutcast server; answers the stream URL of a station on it. */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (holding) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private AudioItem row(int position, AudioItem.Type type, String uri) {
        AudioItem item = ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(position);
        item.type = type;
        item.uri = uri;
        return item;
    }

    /** Long-presses a row and picks the context menu entry named by titleResId. */
    private void choose(int position, int titleResId) {
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(menu).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (activity.getString(titleResId).equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(titleResId));
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; (i < 500) && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private Dialog trackInfo() throws Exception {
        waitUntil(() -> shadowOf(activity).getDialogById(DIALOG_TRACK_INFO) != null);
        return shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source = "asset@" + activity.getAssets().openFd("sample_1.mp3").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        choose(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        // No title tag: the playlist's title stands in
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short tone at A4", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTagsReadFromItsUri() throws Exception {
        String uri = startServer().replace(";stream.mp3", "evening.mp3");
        row(1, AudioItem.Type.REMOTE, uri);
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Bell at Dusk");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Bells");
        choose(1, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Bell at Dusk", text(dialog, R.id.title_text));
        assertEquals("Bells", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short tone at C5", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatsAndSongTitle() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Some Band - Song, Live</body></html>";
        row(2, AudioItem.Type.LIVE_STREAM, startServer());
        choose(2, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Night Chime" + NL + NL + "Some Band - Song, Live", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + activity.getString(R.string.metadata_peak_listeners, 40) + NL
                + activity.getString(R.string.metadata_max_listeners, 100) + NL
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void statsPageFailuresGiveNoStats() throws Exception {
        String stream = startServer();
        String[][] replies = {
                {"404", "<body>12,1,40,100,9,128,Song</body>"},
                {"200", "12,1,40,100,9,128,Song"},
                {"200", "<body>12,1,40,100,9</body>"},
                {"200", "<body>12,up,40,100,9,128,Song</body>"}};
        for (String[] reply : replies) {
            status = Integer.parseInt(reply[0]);
            page = reply[1];
            assertSame(reply[1], ShoutcastStats.none(), new ShoutcastStatsTask(null).doInBackground(stream));
        }
        // Through the screen, the last bad page gives the dialog without its stats section
        row(2, AudioItem.Type.LIVE_STREAM, stream);
        choose(2, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Night Chime", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        server.stop(0);
        assertSame(ShoutcastStats.none(), new ShoutcastStatsTask(null).doInBackground(stream));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        holding = true;
        page = "<body>1,1,1,1,1,1,Song</body>";
        row(2, AudioItem.Type.LIVE_STREAM, startServer());
        choose(2, R.string.audio_context_menu_track_info);
        TrackInfoTask task = activity.trackInfoTask;
        shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        hold.countDown();
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(DIALOG_TRACK_INFO));
        assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));
    }

    @Test
    public void rotationBringsTheOpenDialogBack() throws Exception {
        choose(2, R.string.audio_context_menu_track_info);
        trackInfo();
        activity = controller.recreate().get();
        // ShadowActivity keeps the managed dialogs out of the saved state, so the system's
        // re-showing of them is played here; the screen refills the dialog from its own state
        activity.showDialog(DIALOG_TRACK_INFO);
        Dialog dialog = trackInfo();
        assertEquals("Night Chime", text(dialog, R.id.title_text));
        assertEquals("A short tone at E5", text(dialog, R.id.description_text));
    }
}
