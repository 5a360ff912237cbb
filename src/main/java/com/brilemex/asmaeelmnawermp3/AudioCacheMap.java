/*
 * In-memory audio cache keyed by source uri, with two serial forms: a DataOutputStream file format
 * used by AudioCacheSaver and AudioCacheLoader, and a Parcel form for passing the map in intents.
 * Reads never create entries. Every setter goes through item, which creates a default CacheItem on
 * first use. Only setStatus notifies the listener, and only when the status actually changes.
 */
package com.brilemex.asmaeelmnawermp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache as a map from uri to CacheItem. The list screen's background task and the
 * main thread both use it, hence the concurrent map. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    private volatile StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Check-then-putIfAbsent: if another thread inserts first, its item wins and is returned, so
     * both callers update the same object.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(fromUri, item);
            if (old != null) item = old;
        }
        return item;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A miss returns CacheItem.empty() instead of null and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio_cache").getPath();
    }

    @Override
    public String buildPath(String fromUri) {
        return getCacheDirectory() + "/" + getFileName(fromUri);
    }

    @Override
    public String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The stored path, not buildPath's; "" when unset, never null.
        return item != null && item.path != null ? item.path : "";
    }

    /** The last path segment of the uri, "" when it has none. */
    @Override
    public String getFileName(String fromUri) {
        String name = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        CacheItem.Status old = item.status;
        item.status = status;
        // The listener is read once into a local, so a concurrent setStatusListener(null) between
        // the check and the call can't cause a NullPointerException.
        StatusListener listener = statusListener;
        // Setting the same status again stays silent; the new status is stored before the
        // callback, so the listener can read it back.
        if (old != status && listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, int progress, CacheItem.Status status) {
        // Progress is stored before setStatus, so a listener fired there already sees it.
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    @Override
    public boolean contains(String fromUri) {
        // Null is checked first because ConcurrentHashMap rejects null keys.
        return fromUri != null && items.containsKey(fromUri);
    }

    /** Writes the entries for AudioCacheSaver: a count, then uri, path, progress, cached, status. */
    void write(DataOutputStream out) throws IOException {
        // The count is taken before the loop; read trusts it to know how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // writeUTF can't take null, so a missing path is written as "" and comes back as ""
            // after read.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
            // Status travels by enum name, so renaming a Status constant makes older files fail to
            // load.
            out.writeUTF(item.status.name());
        }
    }

    /** Reads what write wrote, for AudioCacheLoader. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, which AudioCacheLoader reports as
                // ERROR.
                throw new IOException(e);
            }
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel exactly, because the parcel carries no
        // field names.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            // Unlike the file format, a null path survives the parcel as null.
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            // Cached is sent as 1 or 0 and read back as nonzero.
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.path = in.readString();
                item.progress = in.readInt();
                item.cached = in.readInt() != 0;
                item.status = CacheItem.Status.valueOf(in.readString());
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
