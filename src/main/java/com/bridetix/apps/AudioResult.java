/*
 * Holds one reading of a live stream's status as immutable numbers and a title. A single shared
 * EMPTY instance stands for "no status", so callers test for it by identity rather than by
 * comparing fields.
 */
package com.bridetix.apps;

/** A live stream's status as its SHOUTcast server reports it (the 7.html page). */
public class AudioResult {
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the stream's source is connected. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Arguments come in the order current listeners, online, peak, max, unique, bitrate, title.
     * This is not the field order, so callers must match it by position.
     */
    AudioResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared "no stream status" result; compare with ==. */
    public static AudioResult empty() {
        return EMPTY;
    }

    /** The current song, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
