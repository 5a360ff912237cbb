/*
 * Drives one MediaPlayer through a playlist. onStartCommand maps action intents to play, pause,
 * stop, next and previous. playTrack resets or creates the player, sets its source and prepares it
 * asynchronously, and onPrepared starts it. Every state change goes through setState, which
 * mirrors the state into the playlist and broadcasts it; onCompletion asks the playlist for the
 * next index. The playlist must be set through setPlaylist before play, next and previous do
 * anything, and callers holding the service object use the public getters and seekTo.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from the playlist's asset
 * folder, files by path and http streams. Clients bind to it (action START) and send it the
 * play, pause, stop, next and previous actions; it reports through broadcasts of category
 * DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the gap between prepareAsync and onPrepared; position and duration are only
     * available in Playing or Paused.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.brilemex.asmaeelmnawermp3.audio.action.";
    private static final String BROADCAST = "com.brilemex.asmaeelmnawermp3.broadcast.";
    private static final String EXTRA = "com.brilemex.asmaeelmnawermp3.extra.";

    /**
     * Where (ms) the next prepared track starts when resumeOnPrepare is set; otherwise a track
     * starts at its beginning.
     */
    public int startPosition;
    private boolean resumeOnPrepare;

    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Kept from the last PLAY intent and echoed in every state broadcast; the service doesn't
     * otherwise use the value.
     */
    private int playerType;
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // A PLAY intent without PLAYER_TYPE keeps the previous type; without TRACK_INDEX, -1
            // lets play pick the current track.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        }
        else if (getPauseAction().equals(action)) {
            // Pause is ignored unless playing, so a PAUSE during Preparing leaves the track to
            // start once prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action) && playlist != null)
            playTrack(playlist.next(Playlist.AdvanceType.MANUAL));
        else if (getPreviousAction().equals(action) && playlist != null)
            playTrack(playlist.previous());
        // START_NOT_STICKY: if the process is killed, the service isn't restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at that index of the playlist; without a valid index, the current one.
     * When that track is the one paused, it resumes.
     */
    private void play(int trackIndex) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        // Resumes from the paused position only when the chosen track equals the paused one; any
        // other track restarts preparation.
        if (state == State.Paused && AudioItem.isSame(currentItem, playlist.getItem(trackIndex))) {
            player.start();
            setState(State.Playing);
        }
        else
            playTrack(trackIndex);
    }

    /** Loads the track at that index and prepares it; with no such track, playback stops. */
    private void playTrack(int trackIndex) {
        AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
        if (item == null) {
            // Covers a null playlist and any index the playlist has no item for.
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        // Both broadcasts go out before preparation, so the UI shows the new track even if loading
        // then fails.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else
            player.reset();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd =
                    getAssets().openFd(AudioItem.getAssetPath(playlist.assetFolder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            }
            else {
                if (item.isHttp())
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(item.uri);
            }
            // Preparing is announced before prepareAsync, so it always precedes the Playing that
            // onPrepared sets.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source takes the same path as a player error: stop,
            // then an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        // reset rather than release keeps the player for the next track.
        if (player != null)
            player.reset();
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The seek applies to each track prepared while the flag is set; a startPosition of 0
        // starts at the beginning.
        if (resumeOnPrepare && startPosition > 0)
            mediaPlayer.seekTo(startPosition);
        mediaPlayer.start();
        setState(State.Playing);
    }

    /** Advances by the playlist's shuffle and repeat modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A null playlist counts as the end, which stops playback.
        int next = playlist == null ? -1 : playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (next == -1)
            stop();
        else
            playTrack(next);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Stopped first: the activity clears the title on Stopped, and the error then stays.
        stop();
        sendBroadcast(broadcast("ERROR")
            .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track)));
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion
        // and advance.
        return true;
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored into the playlist, so code holding only the playlist can read the player's
        // state.
        if (playlist != null)
            playlist.playerState = newState;
        sendBroadcast(broadcast("STATE_CHANGED")
            .putExtra(EXTRA + "STATE", newState.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType)
            .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True once the current track is prepared: while it plays or is paused. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isHttp();
    }

    /** The position (ms) in the current track, -1 when none is loaded. */
    public int getCurrentPosition() {
        // Guarded so the player is only queried after it is prepared; Stopped and Preparing give
        // -1.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The length (ms) of the current track, -1 when none is loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // Broadcast only when a seek was actually issued; seeks before preparation are
            // dropped.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /** The current track's title, or its uri when it has none; empty with no track. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        // May be null when an untitled item has no uri.
        return currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    /** Whether the next prepared track starts at startPosition. */
    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Defaults when no playlist is set: sequential order and no repeat.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public String getPlayAction() {
        // Action strings are built from ACTION, so intents must use these exact values for
        // onStartCommand to match.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
