/*
 * Contract for tracking each remote audio file's download status, progress, local path and cached
 * flag by source uri, with one listener told of status changes; AudioCacheMap implements it.
 */
package com.brilemex.asmaeelmnawermp3;

/** The audio cache, keyed by the uri a file was (or is to be) downloaded from. */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    CacheItem.Status getStatus(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    String buildPath(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    boolean isCached(String fromUri);

    void setPath(String fromUri, String toPath);

    void setStatus(String fromUri, CacheItem.Status status);

    /**
     * Sets progress and status together; in AudioCacheMap the new progress is already stored when
     * the listener fires.
     */
    void setStatus(String fromUri, int progress, CacheItem.Status status);

    void setProgress(String fromUri, int progress);

    void setCached(String fromUri, boolean cached);

    boolean contains(String fromUri);
}
