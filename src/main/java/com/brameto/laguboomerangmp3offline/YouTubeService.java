/*
 * Each refresh runs on the IntentService worker thread. onHandleIntent sends FEED_STARTING, and
 * readFeed downloads and pull-parses the feed, with saveVideo upserting each finished entry
 * through the provider. Optional pruning then drops the channel's videos missing from the feed,
 * and FEED_PROCESSED follows whether or not reading succeeded. All storage goes through
 * YouTubeContract.Videos.CONTENT_URI, so the provider's change notifications refresh any list of
 * videos on screen.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's video feed (Atom) from the URL extra and stores its entries as the Videos of
 * the CHANNEL_ID extra. FEED_STARTING and FEED_PROCESSED bracket the work, both carrying the URL.
 * A channel feed comes as a single page, so NEXT_PAGE has no further page to fetch.
 */
public class YouTubeService extends IntentService {

    private static final String TAG = "YouTubeService";
    static final String FEED_STARTING = "com.brameto.laguboomerangmp3offline.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.brameto.laguboomerangmp3offline.intent.action.FEED_PROCESSED";

    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is missing; videos are then stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        sendFeedBroadcast(FEED_STARTING, url, true);
        try {
            List<String> videoIds = readFeed(url, channelId);
            // Pruning runs only after the whole feed was read. A failed read throws before
            // videoIds exists, so a partial list never deletes stored videos.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) removeVideosNotIn(channelId, videoIds);
        } catch (IOException | XmlPullParserException e) {
            // The videos already stored stay; FEED_PROCESSED still ends the refresh on the screen.
            Log.w(TAG, "Could not read the feed " + url, e);
        }
        sendFeedBroadcast(FEED_PROCESSED, url, false);
    }

    private void sendFeedBroadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        // STARTING is true only with FEED_STARTING.
        intent.putExtra("STARTING", starting);
        // A global broadcast, unlike the local one SetRingtoneService sends; receivers need
        // CATEGORY_DEFAULT in their filter.
        sendBroadcast(intent);
    }

    /**
     * Stores each entry as it is parsed and returns the video ids of all entries.
     */
    private List<String> readFeed(String url, long channelId) throws IOException, XmlPullParserException {
        List<String> videoIds = new ArrayList<>();
        // One timestamp for the whole fetch, so every entry saved by this run gets the same
        // last_update.
        String now = DateHelper.getCurrentDate();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getNamespace returns the namespace URI that the checks
            // below compare against the three constants.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            ContentValues video = null;
            // nextText already moves to the matching end tag, so the loop's next() steps past it
            // rather than seeing it again.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String ns = parser.getNamespace();
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // The feed's own title and media:title inside an entry are not the video's title.
                    if (ATOM.equals(ns) && "entry".equals(name)) video = new ContentValues();
                    else if (video == null) continue;
                    else if (ATOM.equals(ns) && "title".equals(name)) video.put("title", parser.nextText());
                    else if (YT.equals(ns) && "videoId".equals(name)) video.put("video_id", parser.nextText());
                    else if (MEDIA.equals(ns) && "description".equals(name)) video.put("description", parser.nextText());
                    else if (ATOM.equals(ns) && "published".equals(name)) video.put("pubdate", parser.nextText());
                    else if (MEDIA.equals(ns) && "thumbnail".equals(name)) video.put("thumb", parser.getAttributeValue(null, "url"));
                } else if (event == XmlPullParser.END_TAG && video != null && ATOM.equals(ns) && "entry".equals(name)) {
                    // Only an entry with a videoId is stored; one without it is dropped and does
                    // not count for pruning.
                    String videoId = video.getAsString("video_id");
                    if (videoId != null) {
                        saveVideo(channelId, videoId, video, now);
                        videoIds.add(videoId);
                    }
                    // Cleared, so tags between entries are ignored until the next entry starts.
                    video = null;
                }
            }
        } finally {
            // Runs even when parsing throws, before the exception reaches onHandleIntent.
            connection.disconnect();
        }
        return videoIds;
    }

    /**
     * A video already stored for the channel is updated in place, so its row keeps its id.
     */
    private void saveVideo(long channelId, String videoId, ContentValues video, String now) {
        ContentResolver resolver = getContentResolver();
        // Adds to the caller's ContentValues, so the same object serves as the values for both the
        // update and the insert.
        video.put("channel_id", channelId);
        video.put("last_update", now);
        String[] args = new String[] {Long.toString(channelId), videoId};
        // Worked: channel 7 and video "abc" first update the rows where channel_id is 7 and
        // video_id is "abc"; zero rows updated means the video is new, so it is inserted.
        if (resolver.update(YouTubeContract.Videos.CONTENT_URI, video, "channel_id=? AND video_id=?", args) == 0)
            resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
    }

    private void removeVideosNotIn(long channelId, List<String> videoIds) {
        // Worked: ids ["a", "b"] for channel 7 give "channel_id=? AND video_id NOT IN (?,?)" with
        // args ["7", "a", "b"]; the placeholders keep the ids out of the SQL text.
        StringBuilder selection = new StringBuilder("channel_id=? AND video_id NOT IN (");
        String[] args = new String[videoIds.size() + 1];
        args[0] = Long.toString(channelId);
        for (int i = 0; i < videoIds.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i + 1] = videoIds.get(i);
        }
        selection.append(')');
        getContentResolver().delete(YouTubeContract.Videos.CONTENT_URI, selection.toString(), args);
    }
}
