/*
 * Holds the state of one cached download as public fields; empty() gives a fresh entry with an
 * empty path, no progress, not cached and status NONE.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * One entry of the audio cache: where the downloaded file of a uri lives, whether it is there,
 * the playback position kept for it, and its current status.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public int progress;
    public boolean cached;
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
