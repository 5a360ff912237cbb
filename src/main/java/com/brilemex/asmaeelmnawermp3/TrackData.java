/*
 * Immutable value passed from TrackDataLoader to its listener. Its fields are public finals set
 * once by the package-private constructor, so only code in this package can create instances.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * The status line of a SHOUTcast server: listener counts, whether the stream is online, its
 * bitrate and the song now playing.
 */
public class TrackData {
    /**
     * Shared marker for a failed load. Its numbers are all zero and its title is empty, and a
     * parsed status line could hold those same values, so it must be recognised by identity rather
     * than by its contents.
     */
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackData(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The one instance meaning "no data"; callers compare with ==. */
    public static TrackData empty() {
        return EMPTY;
    }
}
