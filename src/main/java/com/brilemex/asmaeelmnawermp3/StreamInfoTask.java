/*
 * Fetches a live stream's status off the main thread by handing the stream address to a
 * TrackDataLoader, then passes the result back on the main thread to the same listener, so one
 * listener object serves both the loader and the task.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * Reads a live stream's status from its SHOUTcast server; executed with the stream's address.
 * The listener hears failures from the loader (on the worker thread) and gets the data, or
 * TrackData.empty(), on the main thread.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackData> {
    private final TrackDataLoader.ProgressListener listener;

    public StreamInfoTask(TrackDataLoader.ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        return new TrackDataLoader(listener).load(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        listener.onLoaded(trackData);
    }
}
