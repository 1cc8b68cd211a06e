package com.obdenix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a bundled asset (url is the asset name), a file or stream URL,
 * or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of source. The names are the values of the track types string array.
     */
    public enum Type {
        ASSET,
        URL,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * An item without a URL, standing in where no track is current; it matches no row.
     */
    public static AudioItem placeholder() {
        return new AudioItem(null, "", "", Type.URL);
    }

    /**
     * Trims the URL and drops one trailing slash, so "http://host/a/ " and "http://host/a"
     * compare equal (callers also ignore case). Null stays null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String normalized = url.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are the same item: equal, or both have URLs equal after
     * {@link #normalizeUrl(String)} ignoring case. A null item matches nothing.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        return a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    public boolean hasUrl() {
        return (url != null) && (url.length() > 0);
    }

    /**
     * Only an item with a URL (or asset name) can be played.
     */
    public boolean isPlayable() {
        return hasUrl();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
