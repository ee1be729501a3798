/*
 * Tests a channel screen built on YouTubeActivityBase against a local Atom feed server. Each test
 * sets the feed text and may hold the response with the release latch. Because Robolectric does
 * not run started services, runStartedService builds and runs YouTubeService from the intent the
 * screen sent. The tests then check the rows in the list and the stored rows. They cover the
 * spinner, the five-minute skip, pause and resume, and the date helper behind the last_update
 * stamp.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YouTubeScreenTest {

    /** A screen of one channel, as an app would write one; the test gives its feed URL. */
    public static class ExampleScreen extends YouTubeActivityBase {
        /**
         * This is set in startServer before any screen is built, because the screen reads its feed
         * URL from it.
         */
        static String url;

        @Override protected String getFeedUrl() { return url; }
        @Override protected void onFeedRefreshing() { }
        @Override protected void onRefreshStopped() { }
    }

    private HttpServer server;
    private volatile String feed;
    /**
     * The latch starts at zero, so requests are answered at once unless a test puts in a fresh
     * latch with a count.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            try {
                // A held response waits until release opens or 10 s pass. Either way the response
                // is then sent.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ExampleScreen.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String feed(String... ids) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
        for (String id : ids) {
            xml.append("<entry><id>yt:video:").append(id).append("</id><yt:videoId>").append(id).append("</yt:videoId><title>Video ")
                    .append(id).append("</title><published>2024-01-0").append(ids.length).append("T10:00:00+00:00</published><media:group><media:title>x</media:title>")
                    .append("<media:thumbnail url=\"http://127.0.0.1/").append(id).append(".jpg\" width=\"480\" height=\"360\"/><media:description>About ")
                    .append(id).append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This idles before sleeping so work already posted runs first. With 500 rounds of 20 ms
        // it gives up after about 10 s, and the assert reports it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Plays Android's part: runs the YouTubeService the screen started, if it started one. */
    private boolean runStartedService() {
        // A null intent means the screen started no fetch, which lets tests assert that a fetch
        // was skipped.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return false;
        assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
        assertEquals(ExampleScreen.url, intent.getStringExtra("URL"));
        // This runs onStartCommand with flags 0 and start id 1 on the delivered intent, as the
        // system would.
        Robolectric.buildService(YouTubeService.class, intent).create().startCommand(0, 1);
        return true;
    }

    private static List<String> shownTitles(ExampleScreen screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Robolectric gives the list no size, so it is measured and laid out by hand at 480 by
        // 4000. Without this it has no child views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private String channelLastUpdate() {
        try (Cursor c = app.getContentResolver().query(YouTubeContract.Channels.CONTENT_URI, null, "link=?", new String[] {ExampleScreen.url}, null)) {
            // With no channel row for the URL, this returns null.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("last_update")) : null;
        }
    }

    /** Runs the started fetch and waits until the screen has stamped it finished and shows `expected`. */
    private void fetchAndShow(ExampleScreen screen, String... expected) throws InterruptedException {
        assertTrue(runStartedService());
        // A stamp of "" still counts as unfinished, so this waits until the stamp is anything else
        // and the titles match in order.
        waitFor(() -> !"".equals(channelLastUpdate()) && shownTitles(screen).equals(Arrays.asList(expected)));
    }

    @Test
    public void openingTheScreenFetchesTheFeedWithTheSpinnerAndListsItsVideos() throws Exception {
        feed = feed("a1", "b2");
        release = new CountDownLatch(1);
        ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        assertTrue(runStartedService());
        final Menu menu = shadowOf(screen).getOptionsMenu();
        // The server holds the response, so the refresh item stays expanded until release opens,
        // then it must collapse.
        waitFor(() -> menu.findItem(R.id.refresh).isActionViewExpanded());
        release.countDown();
        waitFor(() -> shownTitles(screen).equals(Arrays.asList("Video a1", "Video b2")));
        waitFor(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        try (Cursor c = app.getContentResolver().query(YouTubeContract.Videos.CONTENT_URI, null, "video_id=?", new String[] {"b2"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("About b2", c.getString(c.getColumnIndexOrThrow("description")));
            assertEquals("2024-01-02T10:00:00+00:00", c.getString(c.getColumnIndexOrThrow("pubdate")));
            assertEquals("http://127.0.0.1/b2.jpg", c.getString(c.getColumnIndexOrThrow("thumb")));
        }
    }

    @Test
    public void reopeningWithinFiveMinutesSkipsTheFetchAndRefreshDropsAGoneVideo() throws Exception {
        feed = feed("a1", "b2");
        ActivityController<ExampleScreen> first = Robolectric.buildActivity(ExampleScreen.class).setup();
        fetchAndShow(first.get(), "Video a1", "Video b2");
        // Destroying the first screen leaves the stored stamp and videos behind for the next
        // screen.
        first.pause().stop().destroy();

        ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        // The stamp just written is recent, so opening again must show the stored rows without
        // starting a fetch.
        assertFalse(runStartedService());
        waitFor(() -> shownTitles(screen).equals(Arrays.asList("Video a1", "Video b2")));

        feed = feed("a1");
        // Another channel's screen opens and closes over this one.
        String url = ExampleScreen.url;
        ExampleScreen.url = url + "?other";
        Robolectric.buildActivity(ExampleScreen.class).setup().pause().stop().destroy();
        // This drains the intent the other screen started, so runStartedService below picks up
        // this screen's refresh.
        shadowOf(app).getNextStartedService();
        ExampleScreen.url = url;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        fetchAndShow(screen, "Video a1");
    }

    @Test
    public void pausingWhileRefreshingStopsReceiversAndServiceAndResumeChecksAgain() throws Exception {
        feed = feed("a1");
        ActivityController<ExampleScreen> controller = Robolectric.buildActivity(ExampleScreen.class).setup();
        // This takes the first fetch's intent off the queue, so the fetch that fetchAndShow runs
        // later must come from resume.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(listens(YouTubeService.FEED_STARTING) && listens(YouTubeService.FEED_PROCESSED));

        controller.pause();
        assertFalse(listens(YouTubeService.FEED_STARTING) || listens(YouTubeService.FEED_PROCESSED));
        // Pausing must also stop the service that was started on open.
        assertEquals(YouTubeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        controller.resume();
        assertTrue(listens(YouTubeService.FEED_STARTING) && listens(YouTubeService.FEED_PROCESSED));
        fetchAndShow(controller.get(), "Video a1");
    }

    private boolean listens(String action) {
        // This holds if any registered receiver's filter has the action.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction(action));
    }

    @Test
    public void refreshRunsOnlyWhenTheLastUpdateIsBlankUnreadableOrMoreThanFiveMinutesOld() throws Exception {
        feed = feed("a1");
        ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        fetchAndShow(screen, "Video a1");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each case pairs a stamp with whether a fetch must start. Blank or unparsable text always
        // fetches. Offsets in seconds from now fetch only past 300: -299 and -300 do not, -301
        // does.
        Object[][] cases = {{"", true}, {"not a date", true}, {-299, false}, {-300, false}, {-301, true}};
        for (Object[] c : cases) {
            // Keeps the stamp and the screen's "now" within one second.
            while (System.currentTimeMillis() % 1000 > 700) Thread.sleep(5);
            ContentValues values = new ContentValues();
            values.put("last_update", c[0] instanceof String ? (String) c[0]
                    : format.format(new Date(System.currentTimeMillis() / 1000 * 1000 + (Integer) c[0] * 1000L)));
            app.getContentResolver().update(YouTubeContract.Channels.CONTENT_URI, values, "link=?", new String[] {ExampleScreen.url});
            screen.refreshFeed(false, false);
            // The first fetch's intent was already taken, so any intent now came from this
            // refreshFeed call.
            assertEquals("last_update " + c[0], c[1], shadowOf(app).getNextStartedService() != null);
            screen.unregisterResponseReceiver();
        }
    }

    @Test
    public void dateHelperWritesSortableUtcTextAndParsesOnlyThatFormat() {
        TimeZone zone = TimeZone.getDefault();
        // Moving the default zone away from UTC shows that writing and parsing do not depend on
        // it. The finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            String now = DateHelper.getCurrentDate();
            assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
            assertTrue(Math.abs(DateHelper.parseDate(now).getTime() - System.currentTimeMillis()) < 2000);
            // This fixed expectation checks which zone the text is read in.
            assertEquals(1704758400000L, DateHelper.parseDate("2024-01-09 00:00:00").getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertNull(DateHelper.parseDate("not a date"));
        // Out-of-range month, day and hour must give null, so parsing rejects them rather than
        // rolling them over.
        assertNull(DateHelper.parseDate("2024-13-40 25:00:00"));
    }
}
