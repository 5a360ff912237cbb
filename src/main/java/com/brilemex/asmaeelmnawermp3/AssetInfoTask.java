/*
 * Builds a TrackInfo from an asset's byte range in doInBackground and passes it to the listener in
 * onPostExecute, or passes null when reading fails.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; executed with the asset's open descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; both it and the retriever are closed when the block
        // exits, even on failure.
        try (AssetFileDescriptor descriptor = descriptors[0];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | IllegalArgumentException e) {
            // A null result still reaches onPostExecute, so listeners must accept null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
