/*
 * Maps a textual track type to the enum. Matching is exact and case-sensitive, so "Live" or null
 * both give AUDIO.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * Kind of a track, as named in R.array.Audio153469_track_types ("audio" or "live").
 */
public enum TrackType {
    AUDIO,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** "live" gives LIVE_STREAM, anything else AUDIO. */
    public static TrackType fromString(String value) {
        return "live".equals(value) ? LIVE_STREAM : AUDIO;
    }
}
