package com.soldaza.savvydev;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist: where its audio is (an asset, a raw resource, a local file, an http
 * URL, a live stream, or a podcast feed that the playlist's Builder expands into episodes) and
 * what is known about it. Duration is in seconds, 0 when unknown; year holds a year or, for a
 * podcast episode, the feed's date text.
 */
public class AudioItem implements Parcelable {

    /** The kind of source, named in the track-types array by its type string. */
    public enum Source {
        ASSET("asset"),
        RAW_RESOURCE("raw"),
        LOCAL_FILE("file"),
        HTTP("http"),
        LIVE_STREAM("live"),
        PODCAST_FEED("podcast");

        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** The source a track-types entry names; an unknown entry is taken for an asset. */
        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.type.equals(type)) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public int duration;
    public Source source;
    /** The downloaded copy of an http track, as AudioService last heard of it from the cache. */
    String cachePath;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        duration = in.readInt();
        source = Source.valueOf(in.readString());
        cachePath = in.readString();
    }

    /** The item that stands for "no track": its uri is empty, so it is no other item's track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isResource() {
        return source == Source.RAW_RESOURCE;
    }

    public boolean isLocalFile() {
        return source == Source.LOCAL_FILE;
    }

    /** True for audio fetched over http: a track or a live stream. */
    public boolean isDownloadable() {
        return source == Source.HTTP || source == Source.LIVE_STREAM;
    }

    /** True when the uri is a web address someone else can open. */
    public boolean hasShareableUri() {
        return isDownloadable() || source == Source.PODCAST_FEED;
    }

    /** True when a downloaded copy of this http track is on disk. */
    public boolean isCached() {
        return cachePath != null && new File(cachePath).isFile();
    }

    /** Same uri and same title: the same track, though perhaps another item of another list. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** isSameTrack for two items either of which may be null; two nulls are the same. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeInt(duration);
        out.writeString(source.name());
        out.writeString(cachePath);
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
