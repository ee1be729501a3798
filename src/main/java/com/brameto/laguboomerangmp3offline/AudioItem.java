/*
 * Value object for one track: its text fields, its uri and its Type, which decides whether it can
 * be shared (not assets) or cached (remote only). Identity has two levels: isSameTrack compares
 * type and uri, and areSame adds title and description. Parceling writes the seven fields in a
 * fixed order, which the Parcel constructor reads back in the same order, with the type sent as
 * its enum name.
 */
package com.brameto.laguboomerangmp3offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so a screen can keep it in its saved state and hand it to a
 * service in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the ones the resource arrays of track types hold.
     */
    public enum Type {
        /** A file in the app's assets; the uri is relative to the playlist's folder. */
        ASSET,
        /** An audio file on a server. */
        REMOTE,
        /** A Shoutcast or Icecast stream, which has no end and no length. */
        LIVE_STREAM,
        /** An RSS feed; expanding the playlist replaces it with its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String showName;
    public String uri;
    public String description;
    /**
     * The no-argument constructor leaves the item an asset.
     */
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no track, for code that needs a current item when none is playing.
     */
    public static AudioItem empty() {
        // Empty strings rather than nulls, so the text fields can be used without null checks; two
        // empty items are the same track.
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * An asset's uri is only a path inside this app, so there is nothing to share.
     */
    public boolean hasShareableUrl() {
        return type != Type.ASSET;
    }

    /**
     * Only remote files can be downloaded for offline play: assets are local already, streams
     * never end and feeds are not audio.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The same source, even when the title or description were edited since.
     */
    public boolean isSameTrack(AudioItem other) {
        return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri);
    }

    /**
     * The same track with the same text; two nulls are the same too.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Also covers both being null.
        if (a == b) {
            return true;
        }
        // A null on either side, when the other is not null, gives false.
        return (a != null) && a.isSameTrack(b)
                && TextUtils.equals(a.title, b.title) && TextUtils.equals(a.description, b.description);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        showName = in.readString();
        uri = in.readString();
        description = in.readString();
        // valueOf throws IllegalArgumentException for a name that matches no Type constant.
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly, since a parcel holds no field
        // names.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(showName);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written.
        return 0;
    }

    /**
     * Used by the platform to rebuild items from a parcel, singly or as arrays.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
