/*
 * Two ways remote tracks are played, read by name from preferences by PodcastPreferences.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlaybackType {
    STREAM,
    DOWNLOAD
}
