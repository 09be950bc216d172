package com.mivorio.dev850235.app1034170;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable because the screens keep it in their saved state and hand
 * it to services in intents. The uri of an asset track is relative to its playlist's folder; the
 * uri of a remote file or live stream is its URL.
 */
public class AudioItem implements Parcelable {

    /** What kind of track the uri points at. */
    public enum StreamInfo {
        /**
         * Parcels carry these by name, and valueOf in the Parcel constructor throws on a name that
         * is not here.
         */
        ASSET, REMOTE, LIVE;

        /** A live stream has no end and no fixed file, so it is neither cached nor seekable. */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public String language;
    public StreamInfo streamInfo;

    public AudioItem(String title, String description, String uri, StreamInfo streamInfo) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamInfo = streamInfo;
    }

    /** An item that stands for no track: it has no uri, so it is the same track as no other. */
    public static AudioItem empty() {
        // With a null uri, isSameTrackAs is false even against itself. Only isSameTrack, through
        // its identity check, matches it.
        return new AudioItem("", "", null, StreamInfo.ASSET);
    }

    public boolean isAsset() {
        return streamInfo == StreamInfo.ASSET;
    }

    /** Played from a URL (a remote file or a live stream), so its uri can be shared. */
    public boolean isStream() {
        return streamInfo != StreamInfo.ASSET;
    }

    /** A remote file, which the cache service can download. */
    public boolean isCacheable() {
        // LIVE is left out, so only REMOTE tracks are looked up in the cache.
        return streamInfo == StreamInfo.REMOTE;
    }

    /** The same track: same uri and same title (one URL may stand in a list under two titles). */
    public boolean isSameTrackAs(AudioItem other) {
        // A null title matches only a null title. A null uri matches nothing.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track, and so does an item with itself.
        return a == b || (a != null && a.isSameTrackAs(b));
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go in the same place in
     * both.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        genre = in.readString();
        language = in.readString();
        streamInfo = StreamInfo.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(language);
        // streamInfo must not be null here: name() is called on it.
        dest.writeString(streamInfo.name());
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
