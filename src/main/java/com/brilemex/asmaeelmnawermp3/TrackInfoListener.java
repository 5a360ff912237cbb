/*
 * Callback for the outcome of reading a single track's tags.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * Gets a track's tags, or null when the file could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
