/*
 * Tests AudioCacheService and AudioCacheMap against a local HTTP server that sends 40000 bytes of
 * audio. Paths ending in ".html" are sent as a web page, and "/slow" paths stall halfway. The
 * service, and any service it starts, runs under a ServiceController kept in running. until()
 * stands in for Android: it delivers every started-service intent and idles the main looper until
 * a condition holds. Results are seen through local broadcasts. recorder keeps cache events in
 * events and grabs the download notification on each progress broadcast, and await() takes
 * matching events back out. restart() drops the in-memory cache maps so tests can check what
 * survives on disk, and the last tests bind AudioService and the cache to the screen together.
 */
package com.brameto.laguboomerangmp3offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes actions and class names, X prefixes extra keys.
     */
    private static final String P = "com.brameto.laguboomerangmp3offline.", X = P + "extra.";
    /**
     * setUp fills this with (byte) i, so a downloaded file can be compared byte for byte and a
     * misplaced chunk shows.
     */
    private static final byte[] AUDIO = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    /**
     * Keyed by service class name, so until() reuses one controller per service and tearDown
     * destroys each once.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * It holds "/slow" responses after their first 20000 bytes until a test or tearDown counts it
     * down.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private Notification progressNotification;
    private AudioCacheService cache;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts are not kept as events; the notification posted under the
            // download id is read at that moment, so this field holds the last one posted.
            if (intent.getAction().endsWith("PROGRESS"))
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            else events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Any path is audio (".html" a web page); "/slow" stalls halfway until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while a "/slow" response is stalled.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full 40000-byte length is declared before the body goes out in two halves, so
            // the client knows the total before the stall.
            ex.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO, 0, 20000);
            out.flush();
            // The stall lasts at most 10 s; an interrupt is ignored and the rest is still written.
            if (path.startsWith("/slow")) try { slow.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            out.write(AUDIO, 20000, AUDIO.length - 20000);
            ex.close();
        });
        server.start();
        restart();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : "SAVED LOADED DOWNLOADING DOWNLOADED DELETED ALREADY_IN_CACHE ERROR STATUS_CHANGE".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a stalled handler finish before the server stops.
        slow.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: nothing of this one may hear the next one.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // This also destroys AudioService and any service until() created, not only the cache.
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A new AudioCacheService with no cache maps in memory, as in a new process. */
    private void restart() {
        ServiceController<? extends Service> old = running.remove(AudioCacheService.class.getName());
        if (old != null) old.destroy();
        // Registering null under every cache file name these tests use clears whatever map a
        // previous service or test left in memory.
        for (String name : "a.dat b.dat old.dat audio_cache.dat".split(" ")) AudioCacheService.registerCache(name, null);
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), c);
        cache = c.get();
    }

    /** Plays Android's part: runs each service the code started, and the main looper, until done. */
    @SuppressWarnings("unchecked")
    private void until(BooleanSupplier done) throws Exception {
        // At most 999 rounds with 10 ms sleeps, roughly 10 s, before the test fails.
        for (int n = 1; n < 1000; n++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> c = running.get(name);
                // A service is created from its class name the first time it is started and reused
                // after that.
                if (c == null)
                    running.put(name, c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
                // The round number serves as the start id, so each round's start ids are larger
                // than the previous round's.
                c.withIntent(started).startCommand(0, n);
            }
            // LocalBroadcastManager delivers on the main looper, so broadcasts reach recorder only
            // when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Intent await(String action, String status) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent e : events)
                if (e.getAction().equals(P + "AudioCache.broadcast." + action)
                        && (status == null || status.equals(e.getStringExtra(X + "STATUS")))) {
                    // The matched event is removed, so a second await for the same action waits
                    // for a new broadcast.
                    events.remove(found[0] = e);
                    return true;
                }
            return false;
        });
        return found[0];
    }

    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent e : events)
            if (e.getAction().endsWith("STATUS_CHANGE") && key.equals(e.getStringExtra(X + "FILE")))
                list.add(e.getStringExtra(X + "STATUS"));
        return list;
    }

    private void startCache(String action, String uri) {
        // Every command carries ONLY_IF_CHANGED true; that is why a second SAVE_CACHE with nothing
        // changed starts no service.
        running.get(AudioCacheService.class.getName()).withIntent(new Intent(P + "AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri).putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
    }

    private String downloaded() throws Exception {
        return await("DOWNLOADED", null).getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadIntentFetchesTrackIntoCache() throws Exception {
        String url = url("a.mp3");
        startCache("DOWNLOAD", url);
        File file = new File(downloaded());
        // The status changes come in this order for the url: queued, then downloading, then
        // downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(url));
        // The progress notification names the file and uses the declared content length, 40000, as
        // its maximum.
        assertEquals(file.getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void downloadedTrackIsReadyAndOfflineRequestIsRefused() throws Exception {
        String url = url("a.mp3");
        cache.queueDownload(url);
        downloaded();
        // A second request for a cached url reports true and ALREADY_IN_CACHE instead of fetching
        // again.
        assertTrue(cache.download(url, false, false, null));
        assertEquals(url, await("ALREADY_IN_CACHE", null).getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getCacheItem(url).status);
        // With no active network, queueDownload refuses, starts no service and leaves the
        // foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(url("b.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsDownloadAndDeleteRemovesFileEvenOffline() throws Exception {
        String slowUrl = url("slow.mp3");
        cache.queueDownload(slowUrl);
        await("STATUS_CHANGE", "DOWNLOADING");
        cache.cancelDownload(slowUrl);
        // One round delivers the cancel while the server is still stalled, so the download is cut
        // off mid-file.
        until(() -> true);
        slow.countDown();
        await("STATUS_CHANGE", "CANCELLED");
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(slowUrl)).exists());

        String url = url("a.mp3");
        cache.queueDownload(url);
        File file = new File(downloaded());
        // Going offline before the delete shows that deleting needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startCache("DELETE", url);
        assertEquals(file.getPath(), await("DELETED", null).getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void saveCacheThenLoadInNewProcess() throws Exception {
        String url = url("a.mp3");
        cache.setCacheKey("a.dat");
        // a.dat has not been written yet, so trying to load it ends in an ERROR broadcast.
        await("ERROR", null);
        cache.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
        startCache("SAVE_CACHE", null);
        assertEquals("a.dat", await("SAVED", null).getStringExtra(X + "FILENAME"));
        startCache("SAVE_CACHE", null);
        // Nothing changed since the last save, so no save service is started.
        assertNull(shadowOf(app).peekNextStartedService());

        restart();
        cache.setCacheKey("a.dat");
        // In the fresh service, setting the key loads a.dat from disk, status included.
        await("LOADED", null);
        assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getCacheItem(url).status);
        startCache("LOAD_CACHE", null);
        assertEquals("a.dat", await("LOADED", null).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void connectionMergesAndDeletesOlderCacheFile() throws Exception {
        String url = url("a.mp3");
        cache.setCacheKey("old.dat");
        cache.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
        // Switching the key saves the map under old.dat first, so that file is on disk for the
        // merge below.
        cache.setCacheKey("b.dat");
        await("SAVED", null);

        restart();
        cache.setCacheKey("audio_cache.dat");
        // The merge loads old.dat into the current map, unregisters it and deletes its file later,
        // hence the until() for the file.
        cache.mergeAndDelete("old.dat");
        assertEquals("old.dat", await("LOADED", null).getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.CacheItemStatus.PAUSED, cache.getCacheItem(url).status);
        assertNull(AudioCacheService.findCache("old.dat"));
        until(() -> !app.getFileStreamPath("old.dat").exists());
        // Once old.dat is gone a second merge has nothing to load and starts no service.
        cache.mergeAndDelete("old.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishedUnderAnotherCacheGoesThroughUpdater() throws Exception {
        String url = url("a.mp3");
        cache.setCacheKey("a.dat");
        cache.queueDownload(url);
        // The key changes while the download is queued, so the finished result must reach a.dat's
        // map, not the current one.
        cache.setCacheKey("b.dat");
        downloaded();
        AudioCacheMap older = AudioCacheService.findCache("a.dat");
        assertTrue(older.isDownloaded(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(older.getFilePath(url)).toPath()));
    }

    @Test
    public void refusedContentIsAnErrorAndLeavesNoFile() throws Exception {
        String page = url("page.html");
        cache.queueDownload(page);
        // The refusal reason arrives in the FILE extra of the ERROR broadcast.
        assertEquals("Unacceptable content type text/html", await("ERROR", null).getStringExtra(X + "FILE"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void mapPastCapacityDropsOldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With capacity 1, adding a second key evicts the first; the listener records each removal
        // with its success flag.
        AudioCacheMap map = new AudioCacheMap(1, (key, info, success) -> deleted.add(key + " " + success));
        File file = new File(map.getCacheDirectory(), "k1");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilePath("k1", file.getPath());
        // Adding k2 evicts k1, and the listener reports its file deleted successfully.
        map.setStatus("k2", CacheItem.CacheItemStatus.QUEUED);
        assertFalse(map.containsItem("k1"));
        // Eviction deletes the file off the calling thread, so the test waits for the callback.
        until(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("k1 true"), deleted);
        assertFalse(file.exists());
    }

    /** Binds both services to the screen as Android would; its first tracks are the remote urls. */
    private Audio615383 launch(String... urls) {
        // Every source lasts 1000 ms and prepares without delay, so playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class.getName(), player);
        // Binding is wired to the real binders, so the screen talks to this player and to this
        // test's cache instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<Audio615383> c = Robolectric.buildActivity(Audio615383.class).create();
        // Rows are made remote after create but before start, so the screen sees these urls from
        // its first start on.
        for (int i = 0; i < urls.length; i++) {
            AudioItem item = ((AudioListAdapter) c.get().recyclerView.getAdapter()).getItem(i);
            item.uri = urls[i];
            item.type = AudioItem.Type.REMOTE;
        }
        c.start();
        shadowOf(app).clearStartedServices(); // Robolectric lists the binds as starts
        return c.postCreate(null).resume().visible().get();
    }

    private static RoboMenuItem rowMenuItem(int group) {
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(group);
        return menuItem;
    }

    @Test
    public void playOfflineDownloadsThenPlaysTheFile() throws Exception {
        Audio615383 screen = launch(url("a.mp3"));
        AudioService player = (AudioService) running.get(AudioService.class.getName()).get();
        // After this action on row 0 the player ends up playing the downloaded file, not a stream.
        screen.onContextItemSelected(rowMenuItem(11));
        until(player::isPlaying);
        assertFalse(player.isStreaming());
    }

    @Test
    public void screenReconcilesCacheWhenConnectedAndResetsPosition() throws Exception {
        String gone = url("a.mp3"), kept = url("b.mp3");
        cache.setCacheKey("audio_cache.dat");
        cache.queueDownload(gone);
        // The file is deleted without telling the cache, so the screen's check on connecting must
        // find it gone.
        assertTrue(new File(downloaded()).delete());
        cache.queueDownload(kept);
        downloaded();
        // A stored position of 5000 lets the reset action below be seen returning it to 0.
        cache.setPlaybackPosition(kept, 5000);
        Audio615383 screen = launch(kept, gone);
        until(() -> !cache.isDownloaded(gone));
        assertTrue(cache.isDownloaded(kept));
        screen.onContextItemSelected(rowMenuItem(18));
        assertEquals(0, cache.getCacheItem(kept).position);
    }
}
