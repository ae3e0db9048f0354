/*
 * Holds one track's uri, display fields and Source, and passes between components as a Parcelable.
 * Source.fromType turns a screen's type string into a Source, and the helper methods derive
 * behaviour from it: only REMOTE items are cacheable, and only non-asset items have links. Track
 * identity is source plus uri, ignoring titles and tags.
 */
package com.bridetix.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote audio file, a live stream or a remote
 * internet-radio playlist still to be expanded. Parcelable (and deliberately not Serializable).
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; parsed from the screens' track type strings. */
    public enum Source {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live"), REMOTE_PLAYLIST("playlist");

        final String typeName;

        Source(String typeName) {
            this.typeName = typeName;
        }

        /** The source for a track type string; unknown or null types count as remote files. */
        static Source fromType(String type) {
            for (Source s : values()) {
                // Matching trims and ignores case, so " Live " gives LIVE_STREAM; a null type is
                // compared as blank and matches no type name.
                if (s.typeName.equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return s;
                }
            }
            return REMOTE;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Asset file name (relative to the playlist folder) or remote URL. */
    String uri;
    String title;
    String artist;
    String album;
    String year;
    String description;
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * As an ASSET, the empty item has no link and is not cacheable.
     */
    static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    boolean isLiveStream() {
        return source.isLiveStream();
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when the uri is a web address worth showing or sharing. */
    boolean hasLink() {
        return source != Source.ASSET && uri != null && uri.length() > 0;
    }

    /** True for a remote audio file, which the audio cache can download. */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    boolean isSameTrack(AudioItem other) {
        // Two items with the same uri but different sources are different tracks; a null uri
        // matches only a null uri.
        return other != null && source == other.source
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    static boolean tracksMatch(AudioItem a, AudioItem b) {
        // Two nulls match through a == b; a single null never does.
        return a == b || (a != null && a.isSameTrack(b));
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
        // The enum is written by name so createFromParcel can restore it with valueOf; the read
        // order there must stay in step with this write order.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first two strings are uri and title; description is null only until its own read
            // below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Source.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
