/*
 * Each call maps its URI through the static UriMatcher to one of four codes. table picks the
 * table, rowSelection and rowSelectionArgs add the id filter for row URIs, and tableUri names the
 * URI that observers are told about. Writes notify on the table URI and query registers its cursor
 * on that same URI, so a change to any row reloads every cursor on that table. The single
 * DatabaseHelper is created in onCreate.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves YouTubeContract's channels and videos from an SQLite database. A URI ending in a row id
 * limits the call to that row.
 */
public class YouTubeProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    /**
     * Unknown URIs give NO_MATCH, and table then throws, so every call rejects them. The #
     * wildcard matches only a numeric segment, so channels/abc is unknown.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL_ID);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "videos/#", VIDEO_ID);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1; the tables are created by onCreate below the first time the file is
            // opened.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, so a second channel with the same link would fail to insert; insert
            // looks for it first.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "link TEXT UNIQUE, last_update TEXT)");
            // channel_id ties a video to a channels row by value only; the schema does not enforce
            // it.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
                    + "title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * A table URI and its row form map to the same table; NO_MATCH falls to default and throws.
     */
    private static String table(int match) {
        switch (match) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case VIDEOS:
            case VIDEO_ID:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    private static Uri tableUri(int match) {
        // Any code that is not a channel code maps to videos, NO_MATCH included; every caller runs
        // table first, which has already rejected NO_MATCH.
        return match == CHANNELS || match == CHANNEL_ID ? YouTubeContract.Channels.CONTENT_URI : YouTubeContract.Videos.CONTENT_URI;
    }

    /**
     * For a row URI, adds "_id=?" to the selection and the row id to its arguments.
     */
    private static String rowSelection(int match, String selection) {
        // Worked: channels/5 with selection "title=?" becomes "(title=?) AND _id=?". The
        // parentheses keep an OR in the caller's selection from escaping the id filter.
        if (match != CHANNEL_ID && match != VIDEO_ID) return selection;
        return selection == null || selection.length() == 0 ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] rowSelectionArgs(Uri uri, int match, String[] selectionArgs) {
        if (match != CHANNEL_ID && match != VIDEO_ID) return selectionArgs;
        int length = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[length + 1];
        if (length > 0) System.arraycopy(selectionArgs, 0, args, 0, length);
        // The row id goes last to line up with the "_id=?" that rowSelection adds last: args ["x"]
        // on channels/5 become ["x", "5"].
        args[length] = uri.getLastPathSegment();
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        // No group by or having; a row URI is narrowed to one row by the added id filter.
        Cursor cursor = helper.getReadableDatabase().query(table(match), projection,
                rowSelection(match, selection), rowSelectionArgs(uri, match, selectionArgs), null, null, sortOrder);
        // Lets a CursorLoader reload when the rows change.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(match));
        return cursor;
    }

    /**
     * Inserting a channel whose link is already stored inserts nothing and returns that channel's
     * row, so the caller reads back its last_update.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == CHANNELS) {
            Cursor cursor = db.query("channels", new String[] {"_id"}, "link=?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                // Returns from inside try; finally still closes the cursor, and no change
                // notification is sent.
                if (cursor.moveToFirst()) return ContentUris.withAppendedId(uri, cursor.getLong(0));
            } finally {
                cursor.close();
            }
        } else if (match != VIDEOS) {
            // Row URIs and unknown URIs are refused; only the two table URIs accept inserts.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table(match), null, values);
        // db.insert returns -1 on failure, such as a constraint conflict; the caller then gets
        // null and no notification is sent.
        if (id < 0) return null;
        // Notified on the URI inserted into, which is always a table URI here.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        int count = helper.getWritableDatabase().update(table(match), values,
                rowSelection(match, selection), rowSelectionArgs(uri, match, selectionArgs));
        // Observers are told only when rows actually changed, on the table URI even when the call
        // used a row URI.
        if (count > 0) getContext().getContentResolver().notifyChange(tableUri(match), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        int count = helper.getWritableDatabase().delete(table(match),
                rowSelection(match, selection), rowSelectionArgs(uri, match, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(tableUri(match), null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        // Worked: videos/3 gives "vnd.android.cursor.item/", then the authority, then ".videos"; a
        // plain videos URI gives the dir form.
        String kind = match == CHANNEL_ID || match == VIDEO_ID ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + YouTubeContract.AUTHORITY + "." + table(match);
    }
}
