/*
 * Reads a file's metadata off the main thread and delivers a TrackInfo, or null when the file
 * cannot be read, to the listener on the main thread.
 */
package com.brilemex.asmaeelmnawermp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track on storage; executed with the file's path.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(paths[0]);
            // TrackInfo is built while the retriever is still open; try-with-resources releases it
            // on return or failure.
            return new TrackInfo(retriever);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
