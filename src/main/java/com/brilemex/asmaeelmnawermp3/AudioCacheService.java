/*
 * Keeps an in-memory map of audio items keyed by source URI, and runs the downloading, deleting,
 * saving and loading of that map through separate services. Start commands reach onStartCommand,
 * which calls download, deleteCachedFile, saveCache or loadCache; these update the map and start
 * FileDownloader, AudioCacheSaver or AudioCacheLoader. The three inner receivers registered in
 * onCreate take those services' result broadcasts, update the map and send the matching AudioCache
 * broadcasts. Every status change in the map is also broadcast and passed to an optional listener.
 * The saving and loading flags and file names make a load wait while a save runs, and a completed
 * load replaces the whole map.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.brilemex.asmaeelmnawermp3.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Created and registered once in onCreate, unregistered and cleared in onDestroy; the null
     * checks in onCreate stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * True from the moment saveCache starts the saver until the saver reports a result for
     * savingFileName; while it is true, loadCache defers its request instead of starting a load.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Set by loadCache and cleared by the loader receiver; loadingFileName is what the receiver
     * compares each result against, and results for any other name are ignored.
     */
    private boolean loading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the last file whose load completed; onDestroy saves the map back under this name,
     * and while it is empty saveCache returns at once, so nothing is written.
     */
    String loadedFileName = "";
    /**
     * Holds at most one deferred load: a second request during the same save replaces the first,
     * and the saver receiver starts whichever name is left here.
     */
    String pendingLoadFileName = "";

    /**
     * Starts as an empty map so lookups work before any load, is replaced by the loaded map and is
     * set to null in onDestroy, which is why every delegating method checks it for null.
     */
    AudioCache cache = new AudioCacheMap();

    private AudioCache.StatusListener statusListener;
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {

        // Accepts either null or the shared EMPTY instance as "no map yet", so the listener below
        // is never attached to that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Each status change inside the map is turned into a STATUS_CHANGE broadcast and then
        // handed to the listener set through setStatusListener, if there is one.
        cache.setStatusListener(new AudioCache.StatusListener() {

            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatus(fromUri, status);
                if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
            }
        });

        if (downloaderReceiver == null) {
            // The downloader reports progress, completion, cancellation and failure; all four are
            // handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilemex.asmaeelmnawermp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brilemex.asmaeelmnawermp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brilemex.asmaeelmnawermp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The save state is reset when the receiver is registered, so a service created
                // again starts with no save in progress.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilemex.asmaeelmnawermp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brilemex.asmaeelmnawermp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brilemex.asmaeelmnawermp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Same reset for loading, so loadCache is not blocked by a name left over from an
                // earlier run.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts sent from inside the app reach it; older releases use the two-argument form
     * without the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only has to bring the service up so the map and receivers exist; it does nothing
        // else.
        if(action.equals("com.brilemex.asmaeelmnawermp3.AudioCache.action.START")) {

            // nothing to do, the service only needs to be running

        } else if (action.equals("com.brilemex.asmaeelmnawermp3.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
            // A missing or empty file name falls back to one fixed default, so SAVE_CACHE and
            // LOAD_CACHE without the extra read and write the same file.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.brilemex.asmaeelmnawermp3_cache.dat";
            }
            saveCache(fileName);

        } else if (action.equals("com.brilemex.asmaeelmnawermp3.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.brilemex.asmaeelmnawermp3_cache.dat";
            }
            loadCache(fileName);

        } else if (action.equals("com.brilemex.asmaeelmnawermp3.AudioCache.action.SET_ITEM")) {

            // not handled

        } else if (action.equals("com.brilemex.asmaeelmnawermp3.AudioCache.action.DOWNLOAD")) {

            // OVERWRITE and AUTOPLAY default to false when the extras are absent; a missing
            // FROM_URI makes download return false.
            download(
                    intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brilemex.asmaeelmnawermp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brilemex.asmaeelmnawermp3.extra.AUTOPLAY", false));

        } else if (action.equals("com.brilemex.asmaeelmnawermp3.AudioCache.action.DELETE")) {

            deleteCachedFile(intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI"));

        }

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service until another start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so this service gets no SAVED,
        // CANCELLED or ERROR result for that save.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFileName is cleared here, so the duplicate-name check in saveCache cannot skip
            // the save requested just below.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        // The listener is detached and the map dropped; after this every delegating getter returns
        // its neutral default and every setter does nothing.
        if (cache != null) cache.setStatusListener(null);
        cache = null;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a new LocalBinder built around this instance on each bind.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public final void setStatusListener(AudioCache.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Each getter forwards to the current map and falls back to NONE, an empty item, an empty
     * string or false once onDestroy has cleared the map.
     */
    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : Status.NONE;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        return (cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String buildPath(String fromUri) {
        return (cache != null) ? cache.buildPath(fromUri) : "";
    }

    @Override
    public final String getPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    /**
     * The setters forward to the map, which fires its status listener on changes, and do nothing
     * when the map is null.
     */
    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) cache.setPath(fromUri, toPath);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status s) {
        if (cache != null) cache.setStatus(fromUri, s);
    }

    @Override
    public final void setStatus(String fromUri, int progress, CacheItem.Status s) {
        if (cache != null) cache.setStatus(fromUri, progress, s);
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) cache.setCached(fromUri, cached);
    }

    @Override
    public final boolean contains(String fromUri) {
        return (cache != null && cache.contains(fromUri));
    }

    /**
     * Returns true when the file is already usable or a download was started, and false for a null
     * map, an empty URI or no network; in the false cases the map is left unchanged.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {

        if (cache == null || fromUri == null || fromUri.length() == 0) return false;

        // The cached flag alone is not trusted; the file must still exist on disk. If it is gone,
        // the code falls through and downloads again, as it does whenever overwrite is true.
        if (overwrite == false && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            final File tmpFile = new File(path);
            if (tmpFile.exists()) {
                // READY plus an ALREADY_IN_CACHE broadcast carrying the path and the autoplay flag
                // lets a player start at once without a network request.
                cache.setStatus(fromUri, Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.TO_PATH", path);
                intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (NetworkUtil.isNetworkAvailable()) {

            // QUEUED is set first so listeners see it before any DOWNLOADING report. The cache
            // directory is created, and the target path is built and stored in the map, because
            // TO_PATH is read back from it below.
            cache.setStatus(fromUri, Status.QUEUED);
            new File(cache.getCacheDirectory()).mkdirs();
            String savePath = cache.buildPath(fromUri);
            cache.setPath(fromUri, savePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.AUTOPLAY", autoplay);
            // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
            // whether the existing-file check above is skipped.
            intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.OVERWRITE", false);
            ArrayList<String> al = new ArrayList<String>();
            al.add("text/html");
            intent.putStringArrayListExtra("com.brilemex.asmaeelmnawermp3.extra.UNACCEPTABLE_MIME_TYPES", al);
            startService(intent);

            return true;

        } else return false;

    }

    /**
     * Returns false only for a null map, an empty URI or an item not marked cached; otherwise it
     * returns true at once. A cached item with an empty path also returns true without any change.
     * The outcome of the actual delete arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0) return false;
        if (cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                final boolean exists = file.exists();
                if (exists) {
                    // The delete runs through FileDeleteTask on the path. On success the item is
                    // marked not cached and set back to READY, not NONE, and DELETED carries both
                    // the URI and the old path. On failure only an ERROR with a formatted message
                    // is sent.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, Status.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI", fromUri);
                                intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                String msg = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.ERROR_MESSAGE", msg);
                                intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(path);
                } else {
                    // When the file is already missing, the map is corrected right away; apart
                    // from the status-change broadcast from the listener, no DELETED event is
                    // sent.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, Status.READY);
                }
            }
        } else return false;
        return true;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; used when a failure report
     * carries no message of its own.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fromUri, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum constant name, so a receiver can turn it back with
        // Status.valueOf.
        intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.STATUS", status.name());
        intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Only a repeat of the save already running is skipped. A different name starts another save
     * and replaces savingFileName, after which the saver receiver ignores any result for the
     * earlier name.
     */
    final void saveCache(final String fileName) {

        if (fileName == null || fileName.length() == 0 || cache == null) return;

        if (fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast holds because every map assigned to the field here is an AudioCacheMap: the
        // initializer, onCreate and the LOADED result.
        intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(intent);

    }

    final void loadCache(final String fileName) {

        if (fileName == null || fileName.length() == 0 || cache == null) return;
        // A repeat of the load already running is dropped, so two LOAD_CACHE commands for the same
        // file start only one load.
        if (fileName.equals(loadingFileName)) return;
        // A load asked for while a save runs waits in pendingLoadFileName; the saver's result
        // starts it.
        if (saving) {
            pendingLoadFileName = fileName;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        // Clears the deferred name once that load has started, so the saver receiver will not
        // start it a second time.
        if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Each handler acts only on URIs the map already contains, so reports for other URIs are
     * ignored apart from reading their extras.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.TO_PATH");
                    // DOWNLOADING is mirrored as a status change and as an AudioCache DOWNLOADING
                    // broadcast carrying the target path.
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.TO_PATH");
                    // The cached flag is set before the status, so a listener reacting to
                    // DOWNLOADED already finds isCached true.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);
                    // AUTOPLAY comes back from the downloader's broadcast, having been passed in
                    // by download, and is forwarded so a listener can start playback.
                    boolean autoplay = intent.getBooleanExtra("com.brilemex.asmaeelmnawermp3.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.TO_PATH", path);
                    broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }

            } else if ("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Cancellation only changes the status; apart from the status-change
                    // broadcast, no AudioCache event is sent.
                    cache.setStatus(fromUri, Status.CANCELLED);
                }

            } else if ("com.brilemex.asmaeelmnawermp3.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.ERROR_MESSAGE");
                    // A failure with a message is forwarded with that message and the URI; without
                    // one, the generic broadcastError is sent, which has an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    } else broadcastError();
                }

            }
        }
    }

    /**
     * Each handler acts only on the save named in savingFileName. Every outcome clears the saving
     * state and then starts a load that was deferred during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brilemex.asmaeelmnawermp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
                // Example: saveCache("a.dat") then loadCache("b.dat") leaves b.dat pending; SAVED
                // for a.dat clears saving, so loadCache("b.dat") now starts the loader.
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // Cleared after the call as well, because loadCache can return early, for
                        // example when the same name is already loading, and then leaves the
                        // pending name in place.
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.brilemex.asmaeelmnawermp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.brilemex.asmaeelmnawermp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            }

        }
    }

    /**
     * A LOADED result replaces the whole map. CANCELLED and ERROR only report the outcome and
     * clear the loading state, keeping the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brilemex.asmaeelmnawermp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the name makes onDestroy later save the map back to the file it
                    // came from.
                    loadedFileName = fileName;
                    // The map is taken as a Parcelable from the loader's result and replaces the
                    // current one entirely. It has none of this service's listener, which is why
                    // the listener is attached again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.brilemex.asmaeelmnawermp3.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
                    cache.setStatusListener(new AudioCache.StatusListener() {

                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatus(fromUri, status);
                            if (statusListener != null) statusListener.onStatusChanged(fromUri, status);

                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brilemex.asmaeelmnawermp3.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // The loading state is cleared only after the LOADED broadcast has been sent,
                    // so a load request made while handling that broadcast is still treated as a
                    // duplicate if it has the same name.
                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.brilemex.asmaeelmnawermp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Cancellation sends CANCELLED with the file name; the map in use is left as
                    // it was.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.brilemex.asmaeelmnawermp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A failed load sends only the generic error with an empty FILE extra; the
                    // file name is not included.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }

            }

        }
    }

}
