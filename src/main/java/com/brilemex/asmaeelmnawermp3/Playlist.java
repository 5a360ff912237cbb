/*
 * Models an ordered track list with a current index and the shuffle and repeat rules that choose
 * the next track. next and previous walk positions in a playing order: item indexes directly when
 * sequential, or through travelPlan when shuffling, which is rebuilt whenever its size stops
 * matching the items. PlaylistBuilder collects tracks, expanding .m3u assets, and produces a
 * Playlist; PlaylistFile saves and restores one as UTF-8 JSON through toJson and fromJson. Both
 * helpers publish a volatile state so another thread can follow their progress.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes, and the order
 * to travel in when shuffling.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum BuildType { AUTOMATIC, MANUAL }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String category;
    public String descriptorId;
    public String displayName;
    public String description;
    public String assetFolder;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public BuildType buildType = BuildType.AUTOMATIC;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in the shuffled order. */
    public List<Integer> travelPlan = new ArrayList<Integer>();
    /**
     * Not written by toJson, so a playlist read back from a file starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means no current track; values outside the items are kept, but getCurrentItem then
     * returns null.
     */
    private int currentIndex = -1;

    /**
     * Used by the builder and by fromJson, which fill the fields themselves.
     */
    Playlist() {
    }

    /** A playlist read from a file by PlaylistFile.read. */
    public Playlist(PlaylistFile file, Context context) {
        // PlaylistFile.read must have succeeded first, since file.playlist is null before it;
        // every field but playerState is copied, and the item and plan lists are shared, not
        // copied.
        Playlist source = file.playlist;
        id = source.id;
        name = source.name;
        category = source.category;
        descriptorId = source.descriptorId;
        displayName = source.displayName;
        description = source.description;
        assetFolder = source.assetFolder;
        activityClassName = source.activityClassName;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        buildType = source.buildType;
        lastUpdated = source.lastUpdated;
        items = source.items;
        travelPlan = source.travelPlan;
        currentIndex = source.currentIndex;
    }

    /** True when one of the app's track files is an .m3u list that has to be expanded. */
    public static boolean isExpandable(Context context) {
        // Any single .m3u name in the track array makes the whole list expandable.
        for (String file : context.getResources().getStringArray(R.array.Audio153469_track_files)) {
            if (isM3u(file))
                return true;
        }
        return false;
    }

    /**
     * Called before playlists are compared. Playlists keep no derived or cached state (the
     * compared fields are plain values), so there is nothing to prepare.
     */
    public static void prepare() {
    }

    private static boolean isM3u(String file) {
        // Case-insensitive with a fixed locale, so "SONGS.M3U" matches in every default locale.
        return file != null && file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Out-of-range indexes, including -1, give null instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not checked against the items; next and previous treat an invalid index as position -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The same playlist (same id, same activity), not necessarily the same contents. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids and null activity names match, since ObjectUtils.equal
        // treats two nulls as equal.
        return other != null && ObjectUtils.equal(id, other.id)
            && ObjectUtils.equal(activityClassName, other.activityClassName);
    }

    /** Makes a new random travel plan over all items. */
    public void shuffle() {
        List<Integer> plan = new ArrayList<Integer>();
        for (int index = 0; index < size(); index++)
            plan.add(index);
        // Uses Collections.shuffle's default random source, so each call gives a fresh order; the
        // current index is not moved.
        Collections.shuffle(plan);
        travelPlan = plan;
    }

    /**
     * Moves to the next track and returns its index. MANUAL wraps around; AUTOMATIC keeps the
     * track with ONE_TRACK, wraps with ALL_TRACKS and returns -1 (playback stops, the current
     * index stays) after the last track with OFF. -1 for an empty playlist.
     */
    public int next(AdvanceType advanceType) {
        if (size() == 0)
            return -1;
        // ONE_TRACK repeats only on automatic advance with a valid current track; a manual skip
        // still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex))
            return currentIndex;
        // positionOf gives -1 for no current track, so the first call starts at position 0.
        // Sequential with 3 items and current 2: position 3 wraps to 0 unless AUTOMATIC with OFF.
        // Shuffled with plan [2,0,1] and current 0: position is 1 + 1 = 2, and the next index is
        // 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            // Returns before touching currentIndex, which still names the last track.
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track (wrapping to the last) and returns its index, -1 when empty. */
    public int previous() {
        if (size() == 0)
            return -1;
        // From no current track (-1), position is -2, which also wraps to the last track.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = size() - 1;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** True when the travel plan gives the order; makes one if it doesn't fit the items. */
    private boolean followsTravelPlan() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // Rebuilt when null or when its length differs from the item count, as after adding or
        // removing items; this reshuffles and loses the old order.
        if (travelPlan == null || travelPlan.size() != size())
            shuffle();
        return true;
    }

    /** Position of an item index in the playing order, -1 when not in it. */
    private int positionOf(int index) {
        // indexOf is a linear search and gives -1 when the index is not in the plan.
        if (followsTravelPlan())
            return travelPlan.indexOf(index);
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        // position must be within 0 to size()-1; callers only pass values already wrapped into
        // that range.
        return followsTravelPlan() ? travelPlan.get(position) : position;
    }

    /**
     * Enums are stored by name; a null field is left out, and fromJson reads it back as null
     * through isNull. lastUpdated, currentIndex and travelPlan are saved too.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("category", category);
        json.put("descriptorId", descriptorId);
        json.put("displayName", displayName);
        json.put("description", description);
        json.put("assetFolder", assetFolder);
        json.put("activityClassName", activityClassName);
        json.put("shuffleMode", shuffleMode == null ? null : shuffleMode.name());
        json.put("repeatMode", repeatMode == null ? null : repeatMode.name());
        json.put("buildType", buildType == null ? null : buildType.name());
        json.put("lastUpdated", lastUpdated);
        json.put("currentIndex", currentIndex);
        // Written as is, even if its length no longer matches the items; followsTravelPlan
        // rebuilds it when next used.
        json.put("travelPlan", new JSONArray(travelPlan));
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("uri", item.uri);
            entry.put("album", item.album);
            entry.put("artist", item.artist);
            entry.put("year", item.year);
            entry.put("trackType", item.trackType == null ? null : item.trackType.name());
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.name = string(json, "name");
        playlist.category = string(json, "category");
        playlist.descriptorId = string(json, "descriptorId");
        playlist.displayName = string(json, "displayName");
        playlist.description = string(json, "description");
        playlist.assetFolder = string(json, "assetFolder");
        playlist.activityClassName = string(json, "activityClassName");
        // valueOf throws IllegalArgumentException for an unknown name, which PlaylistFile.read
        // turns into an IOException.
        playlist.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.buildType = json.isNull("buildType") ? null : BuildType.valueOf(json.getString("buildType"));
        // lastUpdated, currentIndex and both arrays are required; a missing one throws
        // JSONException.
        playlist.lastUpdated = json.getLong("lastUpdated");
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray plan = json.getJSONArray("travelPlan");
        for (int i = 0; i < plan.length(); i++)
            playlist.travelPlan.add(plan.getInt(i));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // Items keep the order of the array, so the saved current index and travel plan still
            // point at the same tracks.
            AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                string(entry, "description"),
                entry.isNull("trackType") ? null : TrackType.valueOf(entry.getString("trackType")));
            item.album = string(entry, "album");
            item.artist = string(entry, "artist");
            item.year = string(entry, "year");
            playlist.items.add(item);
        }
        return playlist;
    }

    /** A string member, null when absent (JSONObject.put leaves out null values). */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * A playlist stored as JSON (UTF-8) in the app's files dir, with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState { CREATED, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a thread other than the reader or writer sees cancellation and completion.
         */
        public volatile FileState state = FileState.CREATED;
        /** When the file was written (System.currentTimeMillis()). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Needs the playlist given to the constructor; timestamp is set only after the bytes were
         * written, so a failed write keeps the previous value.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                long now = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                json.put("timestamp", now);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
            } catch (JSONException ex) {
                // JSON errors are wrapped so callers handle a single IOException type.
                throw new IOException(ex);
            }
        }

        /** Reads the named file; FileNotFoundException when there is none. */
        public void read(Context context, String filename) throws IOException {
            // Reads the whole file into memory before parsing, since JSONObject needs the full
            // text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                AppUtils.copy(in, bytes);
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException ex) {
                // Malformed JSON and unknown enum names both mark the file FAILED; the playlist
                // field is replaced only when fromJson succeeds.
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, ex);
            }
            // A cancel that came in while reading is kept, so callers can still discard the
            // result.
            if (state != FileState.CANCELLED)
                state = FileState.DONE;
        }
    }

    /**
     * Collects the options and tracks of a playlist and builds it.
     */
    public static class PlaylistBuilder {
        public enum BuilderState { CREATED, OPTIONS_SAVED, BUILDING, BUILT, FAILED, CANCELLED }

        /**
         * volatile for the same reason as PlaylistFile.state: progress is read from other threads.
         */
        public volatile BuilderState state = BuilderState.CREATED;
        public String id;
        public String name;
        public String category;
        public String descriptorId;
        public String displayName;
        public String description;
        /**
         * .m3u assets are looked up under this folder, so set it before addTracks.
         */
        public String assetFolder = "audio";
        public String activityClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public BuildType buildType = BuildType.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so cancel can be called from another thread while addTracks runs.
         */
        private volatile boolean cancelled;
        /**
         * Set when an .m3u asset cannot be read; build then returns null even though other tracks
         * were added.
         */
        private boolean failed;

        /** A builder for the playlist of the given activity. */
        public PlaylistBuilder(Context context) {
            // Uses the runtime class of the context, so pass the activity itself, not the
            // application context.
            activityClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry, as given. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Unlike addTracks, there is no .m3u expansion, no cancellation check and no state
            // change; titles, descriptions and types may be shorter or null.
            for (int i = 0; i < files.length; i++)
                addTrack(files, titles, descriptions, types, i);
        }

        /** Adds the entries, replacing each .m3u entry (an asset) by the tracks it lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = BuilderState.BUILDING;
            // Cancellation is checked before each entry, so a cancel keeps the tracks added so
            // far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (isM3u(files[i]))
                    addM3uTracks(files[i]);
                else
                    addTrack(files, titles, descriptions, types, i);
            }
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                TrackType.fromString(entry(types, i))));
        }

        private static String entry(String[] array, int i) {
            // Missing or short arrays give null, so files alone decides how many tracks are added.
            return array != null && i < array.length ? array[i] : null;
        }

        /** "#EXTINF:<secs>,<title>" titles the next entry; other '#' lines are comments. */
        private void addM3uTracks(String file) {
            // Read as UTF-8 from assets; lines are trimmed, so indentation and a trailing CR are
            // ignored.
            String path = AudioItem.getAssetPath(assetFolder, file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    AndromoApplication.getAppContext().getAssets().open(path), StandardCharsets.UTF_8));
                try {
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:123,Track One" gives the title "Track One"; a line with no
                            // comma clears the title.
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Without an EXTINF title, the entry's file name is used; each title
                            // applies to one entry only.
                            String trackTitle = title != null && title.length() > 0 ? title : AudioItem.getFileName(line);
                            items.add(new AudioItem(line, trackTitle, null, TrackType.AUDIO));
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException ex) {
                // An unreadable list is logged and marks the builder failed; entries read before
                // the error stay, but build will return null.
                ex.printStackTrace();
                failed = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The playlist, or null when the build was cancelled or an .m3u list could not be read. */
        public Playlist build() {
            // Checks cancel before failure, so a cancelled build reports CANCELLED even after a
            // read error.
            state = BuilderState.BUILDING;
            if (isCancelled()) {
                state = BuilderState.CANCELLED;
                return null;
            }
            if (failed) {
                state = BuilderState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.category = category;
            playlist.descriptorId = descriptorId;
            playlist.displayName = displayName;
            playlist.description = description;
            playlist.assetFolder = assetFolder;
            playlist.activityClassName = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.buildType = buildType;
            playlist.lastUpdated = System.currentTimeMillis();
            // Copied so later additions to the builder do not change the built playlist.
            playlist.items = new ArrayList<AudioItem>(items);
            // A shuffled playlist gets its travel plan at once; the current index stays -1 until
            // next or setCurrentIndex.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            state = BuilderState.BUILT;
            return playlist;
        }
    }
}
