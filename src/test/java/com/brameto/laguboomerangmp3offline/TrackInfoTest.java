/*
 * Tests the track-info dialog that a row's context menu opens, for an asset track, a remote file
 * and a live stream. setUp binds both services and launches the screen. Each test then fixes what
 * the track will report: shadow metadata keyed by source, or the page a local HTTP server returns.
 * It opens the dialog through openTrackInfo and waits for it with trackInfo. The server and the
 * hold latch belong to the test instance, and tearDown opens the latch so a held request can end.
 */
package com.brameto.laguboomerangmp3offline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.os.*;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform separator, so the expected texts are built with
     * it as well.
     */
    private static final String NL = System.getProperty("line.separator");
    private ActivityController<Audio615383> controller;
    private Audio615383 activity;
    private HttpServer server;
    /**
     * Status and page are volatile because the server's handler thread reads them after the test
     * thread sets them.
     */
    private volatile int status = 200;
    private volatile String page = "";
    private final CountDownLatch hold = new CountDownLatch(1);

    /** Binds the player and cache services as Android would, then launches the screen. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not start bound services itself, so each binder is created up front and
        // returned for the matching bind request.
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

    /** A stand-in Shoutcast server, held until hold opens if asked; answers a stream URL on it. */
    private String startServer(boolean held) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Waiting zero seconds returns at once, so only a held server blocks. It waits
                // until hold is counted down or 10 s pass.
                hold.await(held ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The handler serves only /7.html, so stats can reach the screen only if it asks that path
        // on the stream's host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Makes a row another kind of track if asked, then picks Track info in its context menu. */
    private void openTrackInfo(int position, AudioItem.Type type, String uri) {
        // With a null uri the row is left exactly as the list built it, and the type is not
        // changed either.
        if (uri != null) {
            AudioItem item = ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(position);
            item.type = type;
            item.uri = uri;
        }
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Track info comes first
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // This polls at most 500 times, 20 ms apart, for about 10 s in all. Idling the main looper
        // lets results posted from background threads arrive. The final assert fails the test on
        // timeout.
        for (int i = 0; (i < 500) && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** The track-info dialog (id 2) once shown. */
    private Dialog trackInfo() throws Exception {
        waitUntil(() -> shadowOf(activity).getDialogById(2) != null);
        return shadowOf(activity).getDialogById(2);
    }

    /** A section's text, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view yields null, so tests assert that an empty section is hidden, not merely
        // blank.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        // The transform makes the shadow retriever see an asset descriptor as "asset@" plus its
        // offset. The key built from openFd below then matches the one the screen's retriever
        // uses.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source = "asset@" + activity.getAssets().openFd("sample_1.mp3").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        openTrackInfo(0, null, null);
        Dialog dialog = trackInfo();
        // With no title tag set, the title comes from the row itself.
        assertEquals("Morning Tone", text(dialog, R.id.title_text)); // no title tag
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone at A4", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTagsReadFromItsUri() throws Exception {
        // Only the path changes, to /evening.mp3. That URI is just the key for the shadow
        // metadata.
        String uri = startServer(false).replace(";stream", "evening");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Bell at Dusk");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Bells");
        openTrackInfo(1, AudioItem.Type.REMOTE, uri);
        Dialog dialog = trackInfo();
        assertEquals("Bell at Dusk", text(dialog, R.id.title_text));
        assertEquals("Bells", text(dialog, R.id.album_text));
    }

    @Test
    public void liveStreamShowsServerStatsAndSongTitle() throws Exception {
        // The fields are current listeners 12, status 1, peak 40, max 100, 9, and bitrate 128.
        // Everything after the sixth comma is the song, so the comma in "Song, Live" stays in the
        // title.
        page = "<html><body>12,1,40,100,9,128,Some Band - Song, Live</body></html>";
        openTrackInfo(2, AudioItem.Type.LIVE_STREAM, startServer(false));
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
        String stream = startServer(false);
        // Each reply is a three-digit status, a space, then the page: a 404, no body tags, too few
        // fields, and a field that is not a number.
        String[] replies = {"404 <body>12,1,40,100,9,128,Song</body>", "200 12,1,40,100,9,128,Song",
                "200 <body>12,1,40,100,9</body>", "200 <body>12,up,40,100,9,128,Song</body>"};
        for (String reply : replies) {
            status = Integer.parseInt(reply.substring(0, 3));
            page = reply.substring(4);
            // assertSame requires the single ShoutcastStats.none() instance for every failure, not
            // merely an equal value.
            assertSame(reply, ShoutcastStats.none(), new ShoutcastStatsTask(null).doInBackground(stream));
        }
        // Through the screen, a bad page gives the dialog without its stats section
        openTrackInfo(2, AudioItem.Type.LIVE_STREAM, stream);
        Dialog dialog = trackInfo();
        assertEquals("Night Chime", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // With the server stopped, a failed connection must also give none.
        server.stop(0);
        assertSame(ShoutcastStats.none(), new ShoutcastStatsTask(null).doInBackground(stream));
    }

    @Test
    public void cancellingStopsTheLookupAndRotationBringsTheDialogBack() throws Exception {
        page = "<body>1,1,1,1,1,1,Song</body>";
        // The held server keeps the task waiting on the stats page, so it is still running when
        // its dialog is cancelled.
        openTrackInfo(2, AudioItem.Type.LIVE_STREAM, startServer(true));
        TrackInfoTask task = activity.trackInfoTask;
        // Dialog 3 is the one open during the lookup; cancelling it must cancel the task.
        shadowOf(activity).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        hold.countDown();
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // A cancelled task that finishes later must show neither dialog.
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));

        openTrackInfo(0, null, null);
        trackInfo();
        activity = controller.recreate().get();
        // ShadowActivity keeps managed dialogs out of the saved state: the system's re-show is played
        activity.showDialog(2);
        assertEquals("A short tone at A4", text(trackInfo(), R.id.description_text));
    }
}
