/*
 * Shadows Resources.getStringArray so that ids placed in arrays override the shipped arrays, while
 * other ids are read from the real resources. serveFeed() starts a local HTTP server that returns
 * an RSS feed and puts that feed into Audio615383's track arrays. status and newer change the
 * following responses, and clear() returns all three static fields to their defaults.
 */
package com.brameto.laguboomerangmp3offline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets a test put its own entries into the track arrays (@Config(shadows = TrackArrays.class)):
 * the shipped arrays hold only asset tracks, and a podcast feed must be one the test serves.
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {
    /**
     * Static, so entries outlive the test that added them until clear() runs.
     */
    static final Map<Integer, String[]> arrays = new HashMap<>();
    /** The feed's HTTP status, and episodes it lists before its own one, as feeds put the newest first. */
    static volatile int status = 200;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread sets
     * them.
     */
    static volatile String newer = "";
    @RealObject
    Resources real;

    @Implementation
    protected String[] getStringArray(int id) {
        // @Direct calls the real Resources method rather than this shadow again, so ids not in
        // arrays don't recurse back here.
        return arrays.containsKey(id) ? arrays.get(id) : reflector(ResourcesReflector.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    /** Serves an RSS feed on 127.0.0.1 and makes it the second of Audio615383's tracks, after sample_1.mp3. */
    static HttpServer serveFeed() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the feed's
        // URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The body is built on every request, so changes to newer and status apply to the next
            // fetch. The feed has one item with an audio enclosure and a second title element, and
            // one item without any enclosure.
            final byte[] body = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Test Show</title>"
                    + newer + "<item><title>Episode 1</title><itunes:title>Other</itunes:title><description>First</description>"
                    + "<enclosure url=\"http://example.org/e1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // The two arrays run in parallel: the feed is the second track, and its type is PODCAST.
        arrays.put(R.array.Audio615383_track_files, new String[]{"sample_1.mp3", feed});
        arrays.put(R.array.Audio615383_track_types, new String[]{"ASSET", "PODCAST"});
        // The caller stops the returned server and calls clear() when done.
        return server;
    }

    /** For a test's @After: the next test starts from the shipped arrays. */
    static void clear() {
        arrays.clear();
        status = 200;
        newer = "";
    }
}
