/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * the playlist folder and the sound type from the extras. saveSound copies the track and registers
 * it, and the returned entry becomes the default for that type. Any exception or a null entry
 * leaves the action at ERROR, and exactly one local broadcast ends each request.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the device's ringtone, notification sound or alarm sound. The track is
 * copied to the public folder for that kind of sound, added to the MediaStore flagged as that kind
 * and set as the default. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.brameto.laguboomerangmp3offline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.brameto.laguboomerangmp3offline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.brameto.laguboomerangmp3offline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.brameto.laguboomerangmp3offline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.brameto.laguboomerangmp3offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // ERROR stays unless both the copy and the registration succeed; the broadcast below is
        // sent on every path.
        String action = ERROR;
        try {
            final Uri uri = saveSound(item, folder, ringtoneType);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a missing extra, such as a null item, or a
            // malformed URL still ends in the ERROR broadcast.
            e.printStackTrace();
        }

        final Intent broadcast = new Intent(action);
        // A receiver gets this broadcast only if its intent filter lists CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public folder for the sound type and returns its MediaStore
     * entry, or null when MediaStore takes no entry. The copy keeps the track's file name. From
     * Android 10 on, MediaStore refuses a file path given by the app and writes the file into the
     * folder named by RELATIVE_PATH itself; before it, the app writes the file and names its path.
     */
    private Uri saveSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        final String directory;
        // Worked: TYPE_ALARM picks the alarms folder, and the flags below then set IS_ALARM true
        // and IS_RINGTONE and IS_NOTIFICATION false. Any type other than notification or alarm
        // goes to the ringtones folder.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The last path segment becomes the file name, so an item uri of "music/song.mp3" gives
        // "song.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            throw new IOException("No file name in " + item.uri);
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension; an extension the map does not know leaves
        // MIME_TYPE unset.
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        // Exactly one of the three sound flags is true, matching the chosen folder, and the copy
        // is marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final Uri uri;
        final OutputStream out;
        // On Android 10 and up the stream is opened on the new entry itself; when insert returns
        // null there is nothing to write to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = (uri != null) ? resolver.openOutputStream(uri) : null;
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs is tried only when the folder is missing; failing to create it aborts before
            // any file or entry exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            final File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // FileOutputStream replaces an existing file of the same name in that folder.
            out = new FileOutputStream(file);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // This is reached only on Android 10 and up, when MediaStore took no entry; onHandleIntent
        // then broadcasts ERROR.
        if (out == null) {
            return null;
        }

        // An asset is read from the playlist's folder in the assets; any other track is
        // downloaded from its URL.
        try {
            // Worked: folder "rock" and item uri "a.mp3" open asset "rock/a.mp3"; a null or empty
            // folder opens "a.mp3" from the assets root.
            final InputStream in = item.isAsset() ?
                    getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri) :
                    new URL(item.uri).openStream();
            try {
                // The copy runs in 8 KB chunks until read returns -1; count says how much of the
                // buffer each read filled.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // A sound that could not be copied would show in the sound pickers as an empty entry.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            // Closed on success and on failure; on failure the entry is deleted first, because
            // catch runs before finally.
            out.close();
        }
        // On Android 9 and below this can be null when insert took no entry, even though the file
        // was written.
        return uri;
    }
}
