package com.almevio.everglow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is a file name under the playlist's asset folder for a bundled
 * track, and a web address for the others.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named in lower case by the screens' track type arrays.
     */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** An audio file on a web server; it can be downloaded into the cache. */
        FILE,
        /** A live Shoutcast stream; it is never cached or set as a sound. */
        STREAM,
        /** A podcast feed; expanding the playlist turns it into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * An item that matches no track: its fields are null.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.matches(second);
    }

    /**
     * Two items are the same track when they have the same url.
     */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Fetched over the network: a remote file or a live stream.
     */
    public boolean isRemote() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /**
     * A bundled file's name means nothing to others; every other track's url is worth sharing.
     */
    public boolean hasShareableUrl() {
        return !isAsset();
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
