/*
 * Describes one track and classifies it by its uri string: no scheme means an asset, and an http
 * or https scheme means remote. The type says whether a remote track is a downloadable file or a
 * live stream. Items are value objects compared on all seven fields. They cross component
 * boundaries as Parcelables whose field order must match the constructor's.
 */
package com.veltafen.hosni;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file (a URI without a scheme, relative to the playlist's
 * folder), a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track; the track types array names these constants. */
    public enum Type {
        AUDIO_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, null, null, null, Type.AUDIO_FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String localizedAlbum;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, String album,
            String localizedAlbum, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.localizedAlbum = localizedAlbum;
        this.year = year;
        this.type = type;
    }

    /** The shared item that stands for no item; its URI is null, so it matches no track. */
    public static AudioItem none() {
        return NONE;
    }

    /** Trims surrounding white space, so URIs typed into resources compare equal; null gives "". */
    public static String normalizeUri(String uri) {
        return (uri == null) ? "" : uri.trim();
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    private String scheme() {
        return (uri == null) ? null : Uri.parse(uri).getScheme();
    }

    public boolean isAsset() {
        // A null uri, as in none(), is neither an asset nor remote.
        return uri != null && scheme() == null;
    }

    public boolean isRemote() {
        String scheme = scheme();
        // The match ignores case, so "HTTP" also counts; other schemes such as "file" are neither
        // asset nor remote.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isDownloadable() {
        // Example: an https AUDIO_FILE is downloadable, an https LIVE_STREAM is not, and an asset
        // never is.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two items with the same uri but different titles are unequal;
        // hashCode uses the same fields to stay consistent with this.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(localizedAlbum, other.localizedAlbum) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, localizedAlbum, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(localizedAlbum);
        out.writeString(year);
        // The type goes as its constant name and comes back through valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the six reads fill uri through year in
            // the order writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
