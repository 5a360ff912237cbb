/*
 * Value type for one playlist entry. It classifies its uri as an asset, a file path or http(s),
 * and derives display and asset names from it. It compares by every field and moves through
 * intents as a Parcelable.
 */
package com.brilemex.asmaeelmnawermp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's asset folder),
 * an absolute file path or an http(s) address.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    /**
     * Null is allowed and round-trips through the parcel as null.
     */
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A placeholder with no uri, so isAsset, isHttp and isRemote all report false.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.AUDIO);
    }

    /** A uri without a scheme that is not an absolute path names an asset. */
    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && !uri.matches("[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean isHttp() {
        if (uri == null)
            return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isRemote() {
        return isHttp();
    }

    /** The asset's path in the folder: "audio" and "a.mp3" give "audio/a.mp3"; no folder, the name alone. */
    public static String getAssetPath(String folder, String name) {
        return folder != null && folder.length() > 0 ? folder + "/" + name : name;
    }

    /** The last path segment of the uri (without a query), "" for null. */
    public static String getFileName(String uri) {
        if (uri == null)
            return "";
        int query = uri.indexOf('?');
        String path = query >= 0 ? uri.substring(0, query) : uri;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Compares every field, including the tags, so two items with one uri but different titles
        // differ; hashCode hashes the same fields to stay consistent.
        return ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(description, other.description)
            && ObjectUtils.equal(uri, other.uri)
            && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(artist, other.artist)
            && ObjectUtils.equal(year, other.year)
            && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, uri, album, artist, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The enum goes by name; null is written as null so the reader can tell it apart.
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            // The parcel holds title, description and uri in that order, while the constructor
            // takes uri first; reading into locals keeps the stream order.
            AudioItem item = new AudioItem(in.readString(), title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.trackType = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
