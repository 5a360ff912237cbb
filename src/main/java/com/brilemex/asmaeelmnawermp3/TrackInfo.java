/*
 * Takes a snapshot of three tags from a MediaMetadataRetriever. The retriever needs its data
 * source set beforehand, because the constructor reads from it straight away.
 */
package com.brilemex.asmaeelmnawermp3;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a field is null when the file has no such tag.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
