/*
 * Fetches a SHOUTcast status page over HTTP and parses it into TrackData, reporting failures to a
 * ProgressListener with a code instead of throwing. The network step can only report -1 and the
 * parsing step can only report -3; both return the shared empty instance.
 */
package com.brilemex.asmaeelmnawermp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of a stream's SHOUTcast server, whose body is one line:
 * current listeners, status (1 online), peak, max, unique listeners, bitrate, song title.
 */
public class TrackDataLoader {
    public interface ProgressListener {
        void onLoaded(TrackData trackData);

        /** -1: the server could not be reached or read; -3: its answer was not a status line. */
        void onStatus(String url, int status);
    }

    private final ProgressListener listener;

    public TrackDataLoader(ProgressListener listener) {
        this.listener = listener;
    }

    /** Runs on a worker thread; a failure is reported to onStatus and gives TrackData.empty(). */
    public TrackData load(String streamUrl) {
        String body;
        try {
            URL url = new URL(streamUrl);
            // Keeps the stream's scheme, host and port but replaces its path with /7.html. A URL
            // with no explicit port gives -1 here, which URL treats as the scheme's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(),
                    url.getHost(), url.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The try-with-resources closes the stream before the finally block disconnects. An
            // HTTP error status makes getInputStream throw IOException, which leads to the -1
            // report.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                AppUtils.copy(in, out);
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onStatus(streamUrl, -1);
            return TrackData.empty();
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Fewer than seven fields, for example a page with no commas, falls through to the -3
            // report. The title field is kept untrimmed.
            if (fields.length == 7)
                return new TrackData(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // Not a status line; reported below.
        }
        listener.onStatus(streamUrl, -3);
        return TrackData.empty();
    }
}
