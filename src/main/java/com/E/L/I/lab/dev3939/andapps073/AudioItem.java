package com.E.L.I.lab.dev3939.andapps073;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file or a live stream. A podcast feed entry
 * only stands in a playlist until expansion turns it into the feed's tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The track-type arrays name it, case ignored: "asset", "remote",
     * "live_stream" or "podcast".
     */
    public enum Type {
        /** A file in the playlist's asset folder; uri is its name there. */
        ASSET,
        /** A file on a web server; uri is its URL. */
        REMOTE,
        /** A live stream; uri is its URL. */
        LIVE_STREAM,
        /** A podcast feed (RSS 2.0); uri is its URL, expansion turns it into REMOTE tracks. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by a track-type array entry (case ignored).
         */
        static Type parse(String name) {
            // Locale.US keeps the result independent of the device language. Under a Turkish
            // locale, "live_stream" would upper-case with a dotted capital I. An unknown name
            // throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    /**
     * Not set by the constructor and null until assigned, yet all three travel in the parcel.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that is no track; it matches no track of a playlist.
     */
    public static AudioItem empty() {
        // hasShareableUri is false for it, and it is not downloadable.
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * A remote file that can be saved to the download cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when uri is an address others can open (anything but an asset).
     */
    public boolean hasShareableUri() {
        // TextUtils.isEmpty is true for both null and "".
        return type != Type.ASSET && !TextUtils.isEmpty(uri);
    }

    /**
     * Same track: same uri, title and type.
     */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored. TextUtils.equals counts two nulls as
        // equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for two nulls. A null paired with an item is false in either order, because matches
        // returns false for null.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel. Type is written by its name, so it must not be
        // null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // parcel order. Type stays null until the last read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
