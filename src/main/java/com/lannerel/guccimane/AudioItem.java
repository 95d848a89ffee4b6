/*
 * Describes one playlist track and how it is classified. fromType turns a track-type entry and its
 * address into a Stream, and the is* checks read that stream to decide how the track is played and
 * whether it can be downloaded. Items move between components as Parcelables, with every field
 * written in a fixed order and the stream sent as its constant name.
 */
package com.lannerel.guccimane;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (url), what kind of source it is (stream) and what is
 * known about it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of source, named as the track-type arrays name them.
     */
    public enum Stream {
        /** A file in the playlist's assets folder. */
        ASSET("asset"),
        /** A file on a server, which can be downloaded. */
        REMOTE("remote"),
        /** A live stream. */
        LIVE("live"),
        /** A playlist file on a server, expanded into its tracks. */
        PLAYLIST("playlist");

        /**
         * Matched without regard to case against track-type entries; it is never parcelled.
         */
        final String typeName;

        Stream(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The kind a track-type entry names. An unknown or empty name is an asset for a plain
         * file name and a remote file for an address.
         */
        static Stream fromType(String type, String url) {
            for (Stream stream : values()) {
                if (stream.typeName.equalsIgnoreCase(type)) {
                    return stream;
                }
            }
            return (url != null && url.contains("://")) ? REMOTE : ASSET;
        }
    }

    /**
     * artist, album and year stay null in this shared instance, as in every item built by the
     * public constructor.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Stream.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public Stream stream;

    /**
     * Leaves artist, album and year null; callers set them through the public fields afterwards.
     */
    public AudioItem(String url, String title, String description, Stream stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /**
     * The "no current item" value. It matches no item, not even another empty one.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return stream == Stream.ASSET;
    }

    public boolean isDownloadable() {
        return stream == Stream.REMOTE;
    }

    /**
     * True for every item played over the network.
     */
    public boolean isStreaming() {
        return stream == Stream.REMOTE || stream == Stream.LIVE;
    }

    /**
     * The same track: the same address and kind. The empty item matches nothing.
     */
    public boolean isSameItem(AudioItem other) {
        // Compared by reference to EMPTY, so a separately built item with empty fields still
        // matches an equal one. A null url never matches, not even against the same item.
        return other != null && this != EMPTY && other != EMPTY
                && stream == other.stream && url != null && url.equals(other.url);
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        // Handles null in either argument: a null first gives false without a call, and a null
        // second is rejected inside.
        return first != null && first.isSameItem(second);
    }

    @Override
    public String toString() {
        // May be null, since title is never given a default.
        return title;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        // valueOf takes the constant name written by name(); a name with no matching constant
        // makes it throw IllegalArgumentException.
        stream = Stream.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(url);
        out.writeString(stream.name());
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
