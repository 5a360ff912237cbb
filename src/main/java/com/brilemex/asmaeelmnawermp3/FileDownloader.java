/*
 * Downloads one url to a file per queued intent on the worker thread and reports through
 * broadcasts: DOWNLOADING when it starts, then one of ERROR, CANCELLED or DOWNLOADED. Cancellation
 * crosses threads through the volatile cancelled and currentUri fields: onStartCommand sets
 * cancelled on the main thread, and the copy loop checks it between buffers. Responses that are
 * not 2xx, or whose MIME type is in the refused list, are reported as errors without writing the
 * file.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time. The CANCEL action, handled on the main
 * thread in onStartCommand, stops the running download of its FROM_URI (or of any uri when it
 * has none).
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.brilemex.asmaeelmnawermp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brilemex.asmaeelmnawermp3.extra.";

    /**
     * Uri of the download in progress, null between downloads; a cancel only takes effect when it
     * matches.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            String running = currentUri;
            // A cancel without FROM_URI stops whatever is running; one for another uri, or one
            // arriving while idle, is dropped, since cancelled is reset at the start of each
            // download.
            if (running != null && (uri == null || uri.equals(running))) cancelled = true;
        }
        // The cancel intent is still queued so the service stops once the queue is done;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // An intent missing the url or the target path is dropped without any broadcast.
        if (fromUri == null || toPath == null) return;
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);

        // Reset before each download so a cancel aimed at an earlier one does not carry over.
        cancelled = false;
        currentUri = fromUri;
        Intent started = broadcast("DOWNLOADING", fromUri);
        started.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(started);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type: "text/html; charset=utf-8" becomes "text/html"; a missing
            // header gives an empty string.
            String mime = type != null ? type.split(";")[0].trim() : "";
            // Integer division groups status codes: 200 to 299 give 2, while a 404 gives 4 and is
            // reported as an error.
            if (code / 100 != 2) {
                error = getString(R.string.download_error_http, code, fromUri);
            } else if (refused != null && containsIgnoreCase(refused, mime)) {
                error = getString(R.string.download_error_type, fromUri, mime);
            } else {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    // The loop ends at end of stream or as soon as cancelled is seen between
                    // reads; a partial file is deleted below.
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // A failed download leaves no partial file behind.
            file.delete();
            error = getString(R.string.download_error_io, fromUri, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
            // Cleared in finally so a cancel arriving after this point no longer matches and is
            // ignored.
            currentUri = null;
        }

        Intent done;
        if (error != null) {
            done = broadcast("ERROR", fromUri);
            done.putExtra(EXTRA + "ERROR_MESSAGE", error);
        } else if (cancelled) {
            file.delete();
            done = broadcast("CANCELLED", fromUri);
            done.putExtra(EXTRA + "TO_PATH", toPath);
        } else {
            done = broadcast("DOWNLOADED", fromUri);
            done.putExtra(EXTRA + "TO_PATH", toPath);
            done.putExtra(EXTRA + "AUTOPLAY", autoplay);
        }
        sendBroadcast(done);
    }

    /**
     * Builds an action of BROADCAST plus the event name, carrying the source uri so receivers can
     * tell downloads apart.
     */
    private static Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    private static boolean containsIgnoreCase(ArrayList<String> types, String mime) {
        for (String type : types) if (type.equalsIgnoreCase(mime)) return true;
        return false;
    }
}
