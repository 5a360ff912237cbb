/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar and a
 * per-track context menu. The playlist is either built directly from string-array resources or,
 * when expandable, loaded and expanded by Audio153469_PlaylistManager, whose results come back as
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so service-dependent fields are only
 * live between those two calls. Shuffle and repeat modes are persisted in shared preferences and
 * mirrored into both the activity's playlist and the service's copy.
 */
package com.brilemex.asmaeelmnawermp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that lists the tracks of an audio playlist and controls their
 * playback.
 */
public class Audio153469 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
	AudioListAdapter.OnTrackContextMenuListener {
	// Static data.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity
		.ParentChecker();
	private static boolean firstRun = true;

	// System data.
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the scroll position saved under "listIndex" in refreshPlaylistView and to
	 * read it back in savePlaylistState.
	 */
	protected LinearLayoutManager layoutManager;

	// Instance variables. These are not saved when the activity state
	// is persisted in onSaveInstanceState().
	int activityClassIndex = -1;
	/**
	 * Hold a ringtone request while a permission is pending: the code is the context-menu group (1
	 * ringtone, 2 notification, 3 alarm) and the value is the track index, with -1 in both meaning
	 * no request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlaybackType playerType = PlaybackType.STREAM;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested stops onStart and
	 * playTrack from calling bindService again while a connection is still on its way. onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the same Toast
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Filled in by cacheServiceConnection; while it is null the context-menu cache actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Placeholder tints used until applyToolbarTint derives them from the toolbar theme;
	 * activeTint colours the transport controls, texts and enabled modes, inactiveTint the
	 * disabled shuffle and repeat indicators.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Gate the entries offered in onCreateTrackContextMenu and are checked again in
	 * onContextItemSelected before each action runs.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on every blinker tick, so successive ticks alternate the elapsed-time label between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Cancelled and dropped in onStop if one is running.
	 */
	private RefreshCacheTask refreshTask;
	/**
	 * Last text passed to setTrackTitle; saved as "StatusText" and reapplied in onCreate so the
	 * title survives recreation even before the service reconnects.
	 */
	private String statusText;

	// Track info dialog state.
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2); onPrepareDialog reads them and onSaveInstanceState
	 * stores each under its own key.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched behind the progress dialog (id 3). It is saved as a
	 * parcelable, so when the managed dialog is recreated after a restart, onPrepareDialog can
	 * start the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the stream URL whose metadata request last reported status -1 or -3; while a stream's
	 * URL equals it, isNewErrorHtml returns false and the info dialog opens without querying the
	 * stream.
	 */
	volatile String lastErrorHtml;

	// Playlist and menu state.
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the playlist and the service are available;
	 * onServiceConnected or refreshPlaylistView clears it after acting on it.
	 */
	private boolean pendingPlaylistLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null while the options menu has not been created or the refresh action was removed;
	 * showRefreshProgress and hideRefreshProgress check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request that arrived before the menu existed; onCreateOptionsMenu applies it and
	 * it is saved as "StartProgressWhenActionReady".
	 */
	private boolean indeterminateProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from Playlist.isExpandable
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen; both its OK button and cancelling clear it.
	 */
	boolean showingTrackInfo;

	// Playlist.
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCache pendingLoader;

	// Seek bar control variables
	private SeekBar seekBar;
	/**
	 * Looked up lazily by their setters. onStop and playTrack set trackTitleView back to null,
	 * which makes updateSeekBar fetch the now-playing text from the service again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Handler and runnables for blinking the elapsed time and updating the
	// progress bar.
	private final Handler handler = new Handler();
	/**
	 * Each run of this runnable flips the elapsed-time label; startBlinking and stopBlinking post
	 * and remove it through the Blinker's own handler and running flag.
	 */
	private Blinker blinker =
		new Blinker(new Runnable() {
			@Override
			public void run() {
				// The label is only found by setCurrentTimeText, so a tick before any time text
				// was set does nothing.
				if (currentTimeView != null) {
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	/**
	 * Polls the service once a second to move the seek bar and elapsed time; it re-posts itself
	 * only while the service reports it is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The service reference may be dropped in onDestroy while a post is still queued.
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the label then reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// postDelayed on the seek bar ties the next tick to the view; updateSeekBar starts
				// a new chain when playback resumes.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	// Information about the display.
	private int rotation = -1;

	// Connections to services.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
			IBinder service) {
			// The binder is this app's LocalBinder, and serviceRef.get() returns the service
			// instance itself, so calls below go straight to the AudioService object in this
			// process.
			audioService =
				(AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			// Update things that depend on the state of the service.
			updateSeekBar();
			// A paused service gets the blinking elapsed time at once, the same as a Paused
			// broadcast would.
			if (audioService.getState() ==
				AudioService.State.Paused) {
				startBlinking();
			}
			// Reconciles playlists: an empty service receives ours with start position 0 and no
			// resume on prepare; a service already holding a matching playlist keeps its own
			// instance, which the activity and adapter then adopt so both sides share one object;
			// any other playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null ||
					servicePlaylist.size() == 0) {
					// Send the current playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
				}
				else {
					if (playlist.matches(servicePlaylist)) {
						// Use the service's copy of the playlist.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeOnPrepare(false);

						// Update the adapter's playlist to match.
						AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// Starts track 0 only once, now that both playlist and service exist.
				if (pendingPlaylistLoad) {
					// Start playing the first track.
					playTrack(0);
					pendingPlaylistLoad = false;
				}
			}
			// Called after the playlist decision because the modes may be read from the playlist
			// or the service.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
			IBinder service) {
			// Opens this activity's cache file in the shared cache service: loads it when no file
			// is open, does nothing further when it is already the open file, and otherwise
			// records it in pendingLoadFileName and asks the service to save the file that is
			// currently open.
			audioCacheService =
				(AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Set the file for loading or saving the cache contents.
			AudioCacheService thisCacheService = audioCacheService;
			if ("Audio153469_cache.dat".length() > 0) {
				if (thisCacheService.loadedFileName == null ||
					thisCacheService.loadedFileName.length() == 0) {
					// No cache file is open yet; load this activity's
					// cache file.
					thisCacheService.
						loadCache("Audio153469_cache.dat");
				}
				else {
					// Example: another activity's cache file is loaded, so this name becomes
					// pendingLoadFileName and saveCache writes out the other activity's file.
					if (!"Audio153469_cache.dat".equals(thisCacheService.
						loadedFileName)) {
						// Another cache file is open; remember this
						// activity's cache file and save the open one.
						thisCacheService.
							pendingLoadFileName =
							"Audio153469_cache.dat";
						thisCacheService.
							saveCache(thisCacheService.
								loadedFileName);
					}
					else {
						// The same cache file is already open.
						thisCacheService.pendingLoadFileName = "";
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the pending loader along with the connection.
			pendingLoader = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Delegates to the static ParentChecker shared by all instances, passing "material".
	 */
	@Override
	protected boolean isParentReachable() {
		boolean status = parentChecker.isParentReachable(this,
			"material");
		return status;
	}

	/**
	 * The same class-name array is scanned in onCreate to compute activityClassIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] result = getResources().getStringArray(R.array
			.activity_000_classes);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio153469_activity_title);
		// Inflate the music control views.
		ViewStub stub = (ViewStub) findViewById(R.id
			.music_controls);
		// Inflates the music controls into the ViewStub; NO_ID keeps the id given in the inflated
		// layout instead of overriding it, and the stub is hidden if inflation yields no view.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}

		// Every control is optional; only the ones present in the layout get this activity as
		// their click listener, and onClick dispatches on the view id.
		if (playButton == null)
			playButton =
				(ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton rewindButton =
			(ImageButton) findViewById(R.id.prev);
		if (rewindButton != null)
			rewindButton.setOnClickListener(this);
		ImageButton fastForwardButton =
			(ImageButton) findViewById(R.id.next);
		if (fastForwardButton != null)
			fastForwardButton.setOnClickListener(this);
		ImageButton shuffleButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView =
			(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Compute this activity's index from its class name.
		if (activityClassIndex == -1) {
			String[] classes =
				getResources().getStringArray(R.array
					.activity_000_classes);
			int cIndex = -1;
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			for (int index = 0; index < classes.length; ++index) {
				if (className.equals(prefix + classes[index])) {
					cIndex = index;
					break;
				}
			}
			activityClassIndex = cIndex;
		}

		// Restore the saved state, if any.
		boolean trackInfoPending = false;
		// Restores the fields written by onSaveInstanceState; the keys on both sides have to stay
		// identical.
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable
				("GettingTrackInfo");
			trackInfoPending =
				pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString
					("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString
					("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
				savedInstanceState.getString("StatusText");
			// Shows the saved title at once; the service's own text replaces it later through
			// updateSeekBar or broadcasts.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			indeterminateProgress =
				savedInstanceState.getBoolean
					("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Initialize the playlist.
		pendingPlaylistLoad = false;
		// When the playlist manager is idle, the playlist is either loaded from file (expandable
		// playlists) or built directly from the track resource arrays.
		if (!Audio153469_PlaylistManager.
			isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Show the refresh/expand menu.
				needRefreshAction = true;

				// Normally accepts a saved playlist up to 86400000 ms old; while a track-info
				// dialog is pending or shown, a max age of 0 is passed instead.
				if (!showingTrackInfo && !trackInfoPending)
					// Load the saved playlist, accepting one up to a
					// day old.
					startPlaylistLoad(86400000L);
				else
					startPlaylistLoad(0L);
			}
			else {
				// The playlist cannot be expanded. Just build it.
				Playlist.PlaylistBuilder playlistBuilder =
					new Playlist.PlaylistBuilder(this);
				// The id and OPTIONS_SAVED state, the four string arrays, the AUTOMATIC build type
				// and the modes from getShuffleMode and getRepeatMode define the static playlist.
				playlistBuilder.
					id = "Audio153469/playlist_621051_598190_153469";
				playlistBuilder.
					state = Playlist.PlaylistBuilder.BuilderState.OPTIONS_SAVED;
				Resources resources = getResources();
				playlistBuilder.setTracks(resources.
						getStringArray(R.array
							.Audio153469_track_files),
					resources.getStringArray(R.array
						.Audio153469_track_titles),
					resources.getStringArray(R.array
						.Audio153469_track_descriptions),
					resources.getStringArray(R.array
						.Audio153469_track_types));
				playlistBuilder.buildType = Playlist.BuildType.AUTOMATIC;
				playlistBuilder.
					shuffleMode = getShuffleMode();
				playlistBuilder.
					repeatMode = getRepeatMode();
				playlistBuilder.
					activityClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is busy loading or expanding: after a fresh start the expandable flag is
			// recomputed, while after recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			if (Audio153469_PlaylistManager.isExpanding(this)) {
				// Show the progress indicator until the expansion
				// completes.
				showRefreshProgress();
			}
		}

		// Allow the volume control buttons to adjust the media stream
		// volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a banner ad into contentAdLayout.
		AdHelper.loadBannerAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Records the display rotation; rotation stays -1 when no display is returned.
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarTint to derive the tints from the toolbar theme.
		applyToolbarTint(-1);
	}

	/**
	 * Requests a load of the saved playlist file from the playlist manager service; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
	 */
	private void startPlaylistLoad(long freshnessMilliSecs) {
		// Ask the playlist manager to load the saved playlist.
		Intent intent =
			new Intent("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.LOAD",
				null, this, Audio153469_PlaylistManager
				.class);
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.FILENAME",
			"Audio153469_playlist.json");
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			freshnessMilliSecs);
		// Started rather than bound, so the manager runs independently of this activity's
		// lifetime.
		startService(intent);
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use with this
	 * activity as all three listeners, then scrolls to the saved position and, if a load is
	 * pending, starts playback.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// Later calls swap the playlist into the existing adapter instead of creating a new
			// one.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter
					(this, this, this, playlist));
			}
			else {
				AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore saved state.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Uses the activity's own preferences; 0 when nothing was saved by
				// savePlaylistState.
				int listIndex = prefs.getInt("listIndex",
					0);
				if (layoutManager != null)
					layoutManager.
						scrollToPosition(listIndex);
			}

			// Playback restarts at track 0 if the service is stopped, or paused on some other
			// playlist; a service already playing or paused on this playlist is left untouched.
			if (pendingPlaylistLoad && playlist != null &&
				audioService != null) {
				// Restart playback if the service is stopped, or if it
				// is paused on a different playlist.
				boolean samePlaylist =
					playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
					// Start playing the first track.
					playTrack(0);
				pendingPlaylistLoad = false;
			}
		}
	}

	/**
	 * Reads "PLAYLIST_MODE" from the shared AudioActivity preferences with SEQUENTIAL as default,
	 * so a non-null preferences object always decides the result; the playlist and service are
	 * consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// Check if the shuffle mode has been explicitly set.
		SharedPreferences prefs =
			getSharedPreferences("com.brilemex.asmaeelmnawermp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String strShuffleMode =
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL
						.name());
			// The stored string must be a ShuffleMode constant name, as setShuffleMode writes it
			// with name().
			shuffleMode = Playlist.ShuffleMode.valueOf(strShuffleMode);
		}
		if (shuffleMode == null) {
			// Shuffle mode was not set explicitly.
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
	 * the indicator, persists it and optionally toasts. Menu callers pass null, so only the
	 * indicator button shows a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
		String message) {
		// Switching to SHUFFLE makes the activity's playlist build a new shuffled travel plan.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's copy follows the same shuffled order when possible so both sides agree
			// on what plays next.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Copy the shuffled travel plan into the service's
				// copy of the playlist.
				boolean copiedTravelPlan = false;
				if (playlist != null) {
					Playlist thisPlaylist = playlist;
					if (thisPlaylist != null &&
						thisPlaylist.travelPlan != null) {
						// Copying is allowed when the service's playlist has no items or the same
						// number of items as our travel plan. Example: 10 service items and a
						// 10-entry plan are copied; 12 service items make the service shuffle on
						// its own.
						boolean playlistCopy =
							(servicePlaylist.items == null ||
								servicePlaylist.items.size()
									== 0)
								||
								(thisPlaylist.travelPlan.size()
									==
									servicePlaylist.items.size());
						if (playlistCopy) {
							// Copy the shuffled travel plan.
							servicePlaylist.travelPlan =
								new ArrayList<Integer>(thisPlaylist.travelPlan);
							copiedTravelPlan = true;
						}
					}
				}
				// Without a usable plan to copy, the service's playlist shuffles itself, so its
				// order can differ from the list shown here.
				if (!copiedTravelPlan)
					// Generate a new travel plan.
					servicePlaylist.shuffle();
			}
		}

		// Update the indicator.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs =
			getSharedPreferences("com.brilemex.asmaeelmnawermp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// Save the new mode.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
					shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new mode right after.
				prefsEditor.commit();
			}
		}
		// null or empty messages are skipped, as in showToast itself.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Tints the shuffle button: SHUFFLE switches it to activeTint and keeps its current drawable,
	 * while SEQUENTIAL and any other value reset the drawable and use inactiveTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIcon.setImageDrawable(getResources().
						getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter
						(inactiveTint,
							PorterDuff.Mode
								.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIcon.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIcon.setImageDrawable(getResources().
						getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter
						(inactiveTint,
							PorterDuff.Mode
								.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Same lookup as getShuffleMode, with key "REPEAT_MODE" and default OFF; the stored string
	 * must be a RepeatMode constant name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Check if the repeat mode has been explicitly set.
		SharedPreferences prefs =
			getSharedPreferences("com.brilemex.asmaeelmnawermp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String strRepeatMode =
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
		}
		if (repeatMode == null) {
			// Repeat mode was not set explicitly.
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Unlike shuffle, the service is updated through setRepeatMode, and the activity's playlist
	 * field is set directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
		String message) {
		// Update the repeat mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the indicator.
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs =
			getSharedPreferences("com.brilemex.asmaeelmnawermp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// Save the new mode.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored as the enum name so getRepeatMode can parse it with valueOf.
				prefsEditor.putString("REPEAT_MODE",
					repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows the repeat state: ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS keeps the repeat
	 * icon, and both end with activeTint; OFF and any other value use the plain icon with
	 * inactiveTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatIcon.setColorFilter
						(inactiveTint,
							PorterDuff.Mode
								.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatIcon.
						setColorFilter(ThemeUtils.
							resolveColor(this,
								R.attr
									.colorPrimary));
					repeatIcon.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatIcon.setColorFilter
						(inactiveTint,
							PorterDuff.Mode
								.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Recomputes both indicators from the persisted modes; used after the service connects and
	 * after a new playlist arrives.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Managed dialogs: showDialog creates each id once through this method and calls
	 * onPrepareDialog before every display, and removeDialog discards it so the next showDialog
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info,
						null);
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(
					android.R.string.ok, new DialogInterface
					.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
						int id) {
						// Both closing paths clear the flag, so the dialog is not reported as
						// showing in saved state.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface
					.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			// Indeterminate progress shown while a metadata task runs; onPrepareDialog for this id
			// is what starts the task.
			case 3: {
				ProgressDialog progressDialog =
					new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string
					.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface
					.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the metadata task.
						if (trackInfoTask != null) {
							// Cancelling drops the task and pending item, and removes the dialog
							// so a later request builds a fresh one and restarts a fetch.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields and, for dialog 3, launches the metadata fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional section (artist, album, year, stream details, description) shows
				// its heading, separator line and text only when its field is non-empty, and hides
				// all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Update the track info dialog.
					TextView titleText = (TextView) trackInfoView
						.findViewById
						(R.id.title_text);
					if (titleText != null) {
						// An empty or null title falls back to the track_has_no_title string.
						if (trackInfoTitle != null &&
							trackInfoTitle.length()
								> 0)
							titleText.setText
								(trackInfoTitle);
						else
							titleText.setText(getString
								(R.string
									.track_has_no_title));
					}

					// Artist.
					View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
						.findViewById
						(R.id.artist_text);
					if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility
								(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility
								(View.VISIBLE);
						if (artistText != null) {
							artistText.setText
								(trackInfoArtist);
							artistText.setVisibility
								(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility
								(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility
								(View.GONE);
						if (artistText != null)
							artistText.setVisibility
								(View.GONE);
					}

					// Album.
					View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
						trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
						.findViewById
						(R.id.album_text);
					if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility
								(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility
								(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility
								(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility
								(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility
								(View.GONE);
					}

					// Year.
					View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
						trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
						.findViewById
						(R.id.year_text);
					if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility
								(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility
								(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility
								(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility
								(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility
								(View.GONE);
					}

					// Shoutcast metadata.
					View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
						.findViewById
						(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility
								(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility
								(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText
								(trackInfoShoutcast);
							shoutcastText.setVisibility
								(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility
								(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility
								(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility
								(View.GONE);
					}

					// Description.
					View descriptionHeading =
						trackInfoView.findViewById(R.id
							.description_heading);
					View descriptionLine =
						trackInfoView.findViewById(R.id
							.description_line);
					TextView descriptionText = (TextView) trackInfoView
						.findViewById
						(R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility
								(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility
								(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText
								(trackInfoDescription);
							descriptionText.setVisibility
								(View.VISIBLE);

							// The scroll position is applied in a post because the new text has
							// not been laid out yet when this runs.
							final ScrollView scrollView =
								(ScrollView) trackInfoView
									.findViewById
										(R.id.scrollview);
							if (scrollView != null) {
								// Restore the scroll position after the
								// layout has been updated.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
											trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility
								(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility
								(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility
								(View.GONE);
					}
				}
				break;
			case 3: {
				// Runs every time the progress dialog is prepared, including after recreation with
				// a restored pendingTrackItem.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Start the metadata task.
					if (trackItem.trackType.isLiveStream()) {
						// Read the metadata of a live stream, unless the
						// stream's address last failed.
						if (isNewErrorHtml(trackItem.uri)) {
							// Live streams are queried through StreamInfoTask; a stream whose URL
							// equals lastErrorHtml skips the query and gets TrackData.empty(),
							// which shows the dialog without stream details.
							pendingTrackItem = trackItem;
							TrackDataLoader.ProgressListener listener =
								new TrackDataLoader.ProgressListener() {
									@Override
									public void onLoaded
										(TrackData trackData) {
										showTrackInfoDialog(trackItem,
											trackData);
									}

									@Override
									public void onStatus(String url, int status) {
										// only the messages of failed requests are kept
										switch (status) {
											// Statuses -3 and -1 record the URL; any other status
											// leaves lastErrorHtml unchanged.
											case -3:
											case -1:
												lastErrorHtml = url;
												break;

											default:
												break;
										}
									}
								};
							// The task is stored before execute so cancelling the progress dialog
							// or onDestroy can stop it.
							StreamInfoTask streamTask =
								new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {
								trackItem.uri });
						}
						else
							showTrackInfoDialog(trackItem,
								TrackData.empty());
					}
					else {
						// Read the metadata of an asset file or an
						// on-disk file.
						pendingTrackItem = trackItem;
						// Shared by the asset and file tasks: removes the progress dialog, fills
						// the fields from TrackInfo (or empty strings when it is null) plus the
						// item's title and description, then opens dialog 2 scrolled to the top.
						TrackInfoListener listener =
							new TrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo trackInfo) {
									removeDialog(3);
									trackInfoTask = null;
									trackInfoTitle = trackItem.title;
									if (trackInfo != null) {
										trackInfoArtist = trackInfo.artist;
										trackInfoAlbum = trackInfo.album;
										trackInfoYear = trackInfo.year;
									}
									else {
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									// Here pendingTrackItem is cleared after the fields are filled, the
									// reverse of the fallback runnable.
									pendingTrackItem = null;
									// Dialog 2 is prepared with showingTrackInfo already true, so
									// onPrepareDialog fills it.
									showDialog(2);
								}
							};
						// Assets are opened through the AssetManager; other items are read by path
						// or address through FileInfoTask.
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask =
								new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetName = trackItem.uri;
								String assetFolder =
									playlist.assetFolder;
								// Example: folder "tracks" and item "a.mp3" give "tracks/a.mp3"; a
								// null or empty folder uses "a.mp3" alone.
								String assetPath =
									assetFolder != null &&
										!"".equals(assetFolder) ?
										assetFolder + "/" + assetName :
										assetName;
								assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(assetPath) });
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog is still shown, just
								// without artist, album or year.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								// Show the track info without metadata.
								if (handler != null) {
									// Posted so the progress dialog is removed and the info dialog
									// shown after the current prepare call has returned.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTask = null;
											pendingTrackItem = null;
											trackInfoTitle = trackItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							FileInfoTask fileTask =
								new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] {
								trackItem.uri });
						}
					}
				}
				else {
					// Nothing to show; remove the progress dialog.
					if (handler != null) {
						// No pending item means nothing to fetch; the posted runnable removes the
						// progress dialog after prepare finishes and reports the failure.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio153469.this, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; callers must pass ringtone, notification or
	 * alarm, as anything else throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string
					.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
					type);
		}
		return result;
	}

	/**
	 * Returns a "listening to" text for a track, including the track name,
	 * album, artist and year.
	 *
	 * @param audioItem The AudioItem object.
	 * @return The formatted text.
	 */
	private String getTrackTitle(AudioItem audioItem) {
		// Builds the text in parts. Example: title "Song", album "A", artist "B" and no year give
		// "Song (A, B)"; only year "1999" gives "Song (1999)"; an HTTP item then gets " " plus its
		// address. A missing title uses the address, or "" when that is empty too.
		String title = "";
		String trackFile = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Append the album, artist and year, if specified.
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;

				boolean haveAlbum = (trackAlbum != null &&
					trackAlbum.length() > 0);
				boolean haveArtist = (trackArtist != null &&
					trackArtist.length() > 0);
				boolean haveYear = (trackYear != null &&
					trackYear.length() > 0);

				// The parenthesised part appears only if at least one of album, artist or year is
				// non-empty, and they are joined with ", " in that order.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += trackAlbum;
						if (haveArtist) {
							title += ", " + trackArtist;
						}
						if (haveYear) {
							title += ", " + trackYear;
						}
					}
					else if (haveArtist) {
						title += trackArtist;
						if (haveYear) {
							title += ", " + trackYear;
						}
					}
					else if (haveYear) {
						title += trackYear;
					}
					title += ")";
				}

				// Show the HTTP URL of the track.
				if (audioItem.isHttp()) {
					// Only HTTP items append their address; local and asset items do not.
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
			}
			else {
				// With no title the address alone is used, with no metadata appended.
				trackFile = audioItem.uri;
				if (trackFile != null && trackFile.length() > 0)
					title = audioItem.uri;
				else
					title = "";
			}
		}

		// Return the fully formatted string.
		return getString(R.string.listening_to, title);
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// Mark the track as "now playing".
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is read from the adapter's playlist, which refreshPlaylistView keeps pointed at
		// the same playlist the activity holds.
		AudioListAdapter adapter =
			(AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			Playlist playlist = adapter.playlist;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
		}
		if (audioItem != null) {
			// Without a service the index is marked but nothing plays; the play button or a later
			// click must retry.
			if (audioService != null) {
				// Send the playlist to the service.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeOnPrepare(false);

				// Start playing.
				Intent intent =
					new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// The service receives the whole playlist plus the index to start with, instead of
				// a single track.
				intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.TRACK_INDEX",
					trackIndex);
				startService(intent);

				// Clearing the cached title view makes the next updateSeekBar pull the new
				// now-playing text from the service.
				trackTitleView = null;
				// Binding here covers a click that arrives before onStart's bind has connected;
				// once connected, onServiceConnected refreshes the seek bar.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection,
						BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so it can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * False whenever the service or playlist is missing; most controls use this to decide whether
	 * they act on the service or only on the local list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = (playlist.matches(audioService.getPlaylist()));
		}
		return result;
	}

	/**
	 * Refreshes the seek bar, time labels, title and play/pause buttons from the service; when the
	 * service is absent or playing another playlist, the bar is only disabled.
	 */
	private void updateSeekBar() {
		seekBar =
			(SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// isPlayingCurrentPlaylist also checks the service, so the explicit null test only
			// spares the call.
			if (audioService != null &&
				isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Without a loaded track the bar stays enabled at 0 and the time labels keep their
				// previous text.
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					// A position or duration of -1 from the service shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Start the automatic progress indicator update.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// The listener is replaced on each call; only user drags seek, and only while this
				// playlist is playing.
				seekBar.setOnSeekBarChangeListener
					(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
							// If the user moved the seek bar, let the
							// audio service reposition the current
							// track.
							if (fromUser && audioService != null) {
								// The label follows the drag even when no seek is sent.
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo
										(progress);
								}
								// Always update the "time elapsed"
								// label.
								setCurrentTimeText(TimeFormatter.
									format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

				// Keeps the buttons in step with the state the bar was just filled from.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disabled bars keep whatever progress they had.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Unlike updateSeekBar, this keeps any cached seek bar and only zeroes progress and the
	 * elapsed time.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar =
				(SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Stops blinking only when the label exists; the label is forced visible so it is not left
	 * hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			Blinker thisBlinker = blinker;
			thisBlinker.handler.removeCallbacks(thisBlinker.blinkRunnable);
			thisBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running flag makes repeated calls (service connect, Paused broadcast, playlist load)
	 * post only once; the first toggle comes after delayMillis.
	 */
	private void startBlinking() {
		if (blinker != null) {
			Blinker thisBlinker = blinker;
			if (!thisBlinker.running) {
				thisBlinker.handler.postDelayed(thisBlinker.blinkRunnable,
					thisBlinker.delayMillis);
				thisBlinker.running = true;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause while this playlist is playing, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service on another playlist counts as not playing here, so this activity shows
		// its play button.
		if (isPlaying && isPlayingCurrentPlaylist())
			isPlaying = true;
		else
			isPlaying = false;
		if (playButton == null)
			playButton =
				(ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is made once with empty text and reused for every later message.
			if (toast == null) {
				toast = Toast.makeText(this, "",
					Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resource arrays and save the
	 * result. A skeleton playlist with id, build type, modes and class name is handed over through
	 * the static setCurrentPlaylist before the intent starts, then the refresh spinner is shown.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio153469_PlaylistManager
				.class);
		// No tracks are set here; the manager receives the four array resource ids in the intent
		// instead.
		Playlist.PlaylistBuilder playlistBuilder =
			new Playlist.PlaylistBuilder(this);
		playlistBuilder.
			id = "Audio153469/playlist_621051_598190_153469";
		playlistBuilder.buildType = Playlist.BuildType.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.
			repeatMode = getRepeatMode();
		playlistBuilder.
			activityClassName = getClass().getName();

		Audio153469_PlaylistManager.
			setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio153469_track_files);
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio153469_track_titles);
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio153469_track_descriptions);
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio153469_track_types);
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.FILENAME",
			"Audio153469_playlist.json");
		// Tells the manager to save the expanded playlist to the same file that startPlaylistLoad
		// reads.
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		// Hidden again by PlaylistManagerReceiver on PLAYLIST_EXPANDED or ERROR_EXPANDING, or by
		// onStop.
		showRefreshProgress();
	}

	/**
	 * Both time setters look their view up once and keep it; missing views make them do nothing.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView =
				(TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Example: an empty list or one whose first row is only partly visible returns
			// NO_POSITION, which is stored as 0.
			int listIndex = layoutManager.
				findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			// Save this playlist's state.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor =
					prefs.edit();
				if (prefsEditor != null) {
					// Besides the scroll index, the playlist's player state name and current index
					// are stored in the activity's private preferences.
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.
							putString("playerState",
								playlist.playerState.name());
						prefsEditor.
							putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the playlist manager through its static slot, then starts the
	 * SAVE action for the same file name used when loading.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.SAVE",
				null,
				this, Audio153469_PlaylistManager.
				class);
		intent.putExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.FILENAME",
			"Audio153469_playlist.json");
		// The static playlist must be set before startService, because the manager reads it when
		// handling the intent.
		Audio153469_PlaylistManager.
			setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Makes the audio service use the given playlist, keeping the track that
	 * the service is currently playing selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new playlist is sent as is; otherwise the current track
		// and player state are carried over first.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				Playlist currentPlaylist = playlist;
				boolean samePlaylist;
				// The two playlists count as the same if they are one object, or if every listed
				// field, including items and travel plan, is equal; ObjectUtils.equal handles
				// nulls on either side.
				if (currentPlaylist == servicePlaylist)
					samePlaylist = true;
				else if (currentPlaylist instanceof Playlist) {
					samePlaylist =
						ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id) &&
						ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name) &&
						ObjectUtils.equal(servicePlaylist.activityClassName,
							currentPlaylist.activityClassName) &&
						ObjectUtils.equal(servicePlaylist.assetFolder,
							currentPlaylist.assetFolder) &&
						ObjectUtils.equal(servicePlaylist.shuffleMode,
							currentPlaylist.shuffleMode) &&
						ObjectUtils.equal(servicePlaylist.buildType,
							currentPlaylist.buildType) &&
						ObjectUtils.equal(servicePlaylist.repeatMode,
							currentPlaylist.repeatMode) &&
						ObjectUtils.equal(servicePlaylist.lastUpdated,
							currentPlaylist.lastUpdated) &&
						ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items) &&
						ObjectUtils.equal(servicePlaylist.travelPlan,
							currentPlaylist.travelPlan);
				}
				else
					samePlaylist = false;

				// For a different playlist the service is updated only when its playlist matches
				// the new one; otherwise the method returns and the service keeps what it has.
				if (!samePlaylist) {
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Find the track that the service is playing in the
					// new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is playing; otherwise the playing item is searched for in the new playlist.
					if (trackIndex == -1 ||
						!AudioItem.isSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							trackIndex = -1;
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int index = 0; index < size; index++) {
									// First pass matches whole items with equals; the second pass
									// below compares only addresses, ignoring case.
									if (playingItem.equals(newPlaylist.items.get(index))) {
										trackIndex = index;
										break;
									}
								}
							}
							// Example: the service plays "x.mp3", which is item 5 in the new list
							// but differs in some field, so the address pass yields index 5.
							if (trackIndex == -1) {
								// Try again, matching by address only.
								String playingUri = playingItem.uri;
								if (newPlaylist.items != null && playingUri != null) {
									int size = newPlaylist.items.size();
									for (int index = 0; index < size; index++) {
										if (playingUri.equalsIgnoreCase
											(newPlaylist.items.get(index).uri)) {
											trackIndex = index;
											break;
										}
									}
								}
							}
						}
						else
							trackIndex = -1;
					}
					// An index of -1 or one outside the new list leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist records the service's current state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached with start position 0 whether or not a comparison ran, as long as the
			// service and new playlist exist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indexes from the adapter are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem =
					playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// Each entry carries the track index as its item id and the action as its
					// group id; onContextItemSelected decodes both. Group 6 is track info, 1
					// ringtone, 2 notification sound, 3 alarm sound, 4 share.
					menu.add(6,
						trackIndex, 0,
						R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string
						.audio_context_menu_title);
				// The ringtone entry needs telephony, matching the check setRingtoneFromItem makes
				// again before acting.
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1,
						trackIndex, 0,
						R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
					menu.add(2,
						trackIndex, 0,
						R.string
							.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, trackIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4,
						trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu
			.audio_list_options_menu, menu);

		// Configure the share action.
		if (shareActionVisible) {
			// The share action is pinned to the toolbar and given its icon; when
			// shareActionVisible is false the item is removed instead.
			MenuItem shareItem = menu.findItem(R.id
				.share);
			if (shareItem != null) {
				shareItem.setShowAsAction
					(MenuItem
						.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction
						(MenuItem
							.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable
						.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Configure the refresh action.
		if (needRefreshAction) {
			// Remembering the item lets showRefreshProgress attach the spinner later; a deferred
			// spinner request is applied right here.
			refreshMenuItem =
				menu.findItem(R.id.refresh);
			if (indeterminateProgress)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes the menu with the inflater and flag passed here.
		boolean result = super.
			onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	/**
	 * Swaps the refresh action for an indeterminate progress view when the item exists; otherwise
	 * the request is stored and onCreateOptionsMenu applies it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Clearing the flag marks the request as handled.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout
				.actionbar_indeterminate_progress);
			indeterminateProgress = false;
		}
		else {
			// The menu hasn't been created yet. Remember the request so
			// it can be applied in onCreateOptionsMenu().
			indeterminateProgress = true;
		}
	}

	/**
	 * Removes the progress view and always drops any deferred request, even when no menu exists
	 * yet.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		indeterminateProgress = false;
	}

	/**
	 * Checks the radio items that match the persisted modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffle_mode_menu = item.getSubMenu();
			if (shuffle_mode_menu != null) {
				int itemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					itemId =
						R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				item =
					shuffle_mode_menu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeat_mode_menu = item.getSubMenu();
			if (repeat_mode_menu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Unknown repeat values check "off", as in the indicator.
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId =
							R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId =
							R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item =
					repeat_mode_menu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist, depending on its saved status.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			// Only expandable playlists reload: an EXPANDED status re-expands, SAVED loads a file
			// up to a day old, and any other status leaves the playlist as it is.
			PlaylistStatus savedPlaylistStatus =
				Audio153469_PlaylistManager
					.readStatus(this);
			if (savedPlaylistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (savedPlaylistStatus ==
				PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Writes the keys that onCreate reads back; the key names on both sides must stay identical.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending; onCreate then reads null when absent.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo",
				pendingTrackItem);
		outState.putString("LastBad7Html", lastErrorHtml);

		// Save the scrolling position of the track info dialog, if it is
		// visible.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only when it is showing; otherwise no
		// value is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id
				.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
			trackInfoDescription);

		// Keeps a spinner request that could not be applied yet.
		outState.putBoolean("StartProgressWhenActionReady",
			indeterminateProgress);
		outState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		// The last track title, restored and shown directly in onCreate.
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets the flag, then defers to the base class for the object to retain.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object result = super.
			onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reload the playback type preference.
		playerType = PodcastPreferences.getPlaybackType(this);

		// Binds once per start; bindService does not start playback, and the START action intent
		// carries player type 0.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// Bind to the audio service.
			Intent serviceIntent =
				new Intent("com.brilemex.asmaeelmnawermp3.audio.action.START",
					null, this, AudioService
					.class);
			// Player type 0 is also sent by the play button in onClick.
			serviceIntent.putExtra("com.brilemex.asmaeelmnawermp3.extra.PLAYER_TYPE",
				0);
			bindService(serviceIntent, serviceConnection,
				BIND_AUTO_CREATE);
		}

		// Register to receive messages from the audio service.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only if onStop has dropped the previous one, so a start
			// never registers twice.
			IntentFilter intentFilter =
				new IntentFilter("com.brilemex.asmaeelmnawermp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new AudioServiceReceiver
					();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
					intentFilter);
			}
		}
		// Receives the results of SetRingtoneService requests started from setRingtoneFromItem.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.brilemex.asmaeelmnawermp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
				new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver,
					intentFilter);
			}
		}
		// Receives the outcomes of the LOAD, EXPAND and SAVE requests sent to the playlist
		// manager.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
				new PlaylistManagerReceiver
					();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
					intentFilter);
			}
		}

		// Update controls.
		updateSeekBar();
	}

	/**
	 * Saves the list scroll position and current track on every pause, so they survive even if the
	 * process ends.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Persist the state corresponding to this playlist.
		savePlaylistState();

		// No longer retaining state for a configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it's expandable and the playlist manager
		// isn't already saving or expanding it.
		if (playlistExpandable) {
			// The save is skipped while the manager is already saving or expanding, because it
			// would hand the manager a playlist it is still working on.
			if (!Audio153469_PlaylistManager.
				isSavingOrExpanding(this))
				savePlaylist();
		}

		// Stop the refresh cache task if it's running.
		if (refreshTask != null) {
			// Cancelled so the background task does not keep working on the activity after it has
			// stopped.
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound) {
			// Unbinding only when connected; onServiceConnected sets the flag that this test
			// relies on.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Receivers are unregistered and nulled so onStart registers fresh ones.
		if (audioServiceReceiver != null) {
			// Stop listening for audio service broadcast messages.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references to dynamic UI controls.
		trackTitleView = null;
		// Cached views are dropped so later lookups fetch them again.
		seekBar = null;

		// Removes any spinner and forgets deferred requests; onRestart asks for a new expansion
		// when needed.
		hideRefreshProgress();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the track index set in onCreateTrackContextMenu; -1 means the item is not
		// a track entry and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 share one path: with write-settings access the storage permission
				// is checked next, otherwise the user is first sent to the system settings screen
				// and the request is kept for onActivityResult.
				case 1:
					// Set as ringtone.
					if (!ringtoneMenuEnabled)
						break;

					if (canWriteSettings())
						setRingtoneWithPermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
					break;

				case 2:
					// Set as notification sound.
					if (!notificationMenuEnabled)
						break;

					if (canWriteSettings())
						setRingtoneWithPermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
					break;

				case 3:
					// Set as alarm sound.
					if (!alarmMenuEnabled)
						break;

					if (canWriteSettings())
						setRingtoneWithPermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
					break;

				// Shares the track's formatted title as plain text; errors are reported by toast
				// and no share sheet opens.
				case 4: {
					// Share the track.
					if (!shareMenuEnabled)
						break;

					Intent shareIntent = null;
					if (playlist != null) {
						String trackName = "";
						AudioItem audioItem =
							playlist.getItem
								(trackIndex);
						if (audioItem != null) {
							trackName = getTrackTitle(audioItem);
							// getTrackTitle wraps its result in the listening_to string, and the
							// activity title from activityClassIndex is used only if that comes
							// back empty.
							if (trackName.length() == 0)
								trackName =
									getString(R.string
											.listening_to,
										ActivityTitles.
											getTitle(this,
												activityClassIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
								trackName);
						}
						else
							Toast.makeText(this, R.string
									.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(this, R.string
							.error_no_playlist, Toast
							.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					break;
				}
				case 6: {
					// Show track info, including its description.
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							// Setting the pending item before showDialog(3) is what lets
							// onPrepareDialog start the fetch.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Groups 11 and 12 both download a remote, non-live track into the cache; they
				// differ only in the autoplay flag, false in the bound call and true or false in
				// the intent extra.
				case 11: {
					// Cache the selected track, and then automatically
					// start playing it.
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem
								(trackIndex);
						if (audioItem != null && audioItem.isRemote() &&
							!audioItem.trackType.isLiveStream()) {
							// The bound cache service is called directly; without it an intent
							// with the DOWNLOAD action and the track address starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
									true);
							}
							else {
								Intent intent =
									new Intent("com.brilemex.asmaeelmnawermp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra
									("com.brilemex.asmaeelmnawermp3.extra.FROM_URI",
										audioItem
											.uri);
								intent.putExtra
									("com.brilemex.asmaeelmnawermp3.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12: {
					// Cache the selected track, but don't autoplay it
					// after caching is completed.
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem
								(trackIndex);
						if (audioItem != null && audioItem.isRemote() &&
							!audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
									false);
							}
							else {
								Intent intent =
									new Intent("com.brilemex.asmaeelmnawermp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra
									("com.brilemex.asmaeelmnawermp3.extra.FROM_URI",
										audioItem
											.uri);
								intent.putExtra
									("com.brilemex.asmaeelmnawermp3.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancels only when the cache reports DOWNLOADING for this address; queued or
				// finished items are left alone.
				case 13: {
					// Cancel an active download of the track.
					if (playlist != null &&
						audioCacheService != null) {
						AudioItem audioItem =
							playlist.getItem
								(trackIndex);
						if (audioItem != null) {
							AudioCacheService cacheService =
								audioCacheService;
							String uri = audioItem.uri;
							if (cacheService.cache != null &&
								uri != null && uri.length() > 0) {
								CacheItem.Status cacheStatus =
									cacheService.cache.getStatus(uri);
								// The cancel intent goes to FileDownloader and is started from the
								// cache service's context.
								if (cacheStatus != CacheItem.Status.QUEUED &&
									cacheStatus == CacheItem.Status.DOWNLOADING) {
									Intent intent =
										new Intent("com.brilemex.asmaeelmnawermp3.FileDownloader.action.CANCEL",
											null,
											cacheService.getApplicationContext(),
											FileDownloader.class);
									intent.putExtra
										("com.brilemex.asmaeelmnawermp3.extra.FROM_URI",
											uri);
									cacheService.startService(intent);
								}
							}
						}
					}
					break;
				}
				case 14: {
					playTrack(trackIndex);
					break;
				}
				case 15: {
					playTrack(trackIndex);
					break;
				}
				// Pause and stop (group 17) act only when the service plays this playlist and the
				// chosen track is its current one, and reset the start position and resume flag
				// first.
				case 16: {
					// Pause the track.
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setResumeOnPrepare(false);
						Intent intent =
							new Intent(audioService
									.getPauseAction(),
								null,
								this,
								audioService
									.getClass
										());
						startService
							(intent);
					}
					break;
				}
				case 17: {
					// Stop the track.
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setResumeOnPrepare(false);
						Intent intent =
							new Intent(audioService
									.getStopAction(),
								null,
								this,
								audioService
									.getClass
										());
						startService
							(intent);
					}
					break;
				}
				// The service seeks to 0 only for its current track of this playlist; the cache's
				// stored progress is reset whenever the cache service is available, and the list
				// is redrawn if either happened.
				case 18: {
					// Rewind the track to its start.
					if (audioService != null && playlist != null) {
						boolean rewound;
						if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setResumeOnPrepare(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
							}
							rewound = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(trackIndex), 0);
							rewound = true;
						}
						else
							rewound = false;
						if (rewound) {
							RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the cached copy, directly through the bound service or with a DELETE
				// intent otherwise.
				case 19: {
					// Delete the cached track.
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem
								(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null)
								audioCacheService.
									deleteCachedFile(audioItem.uri);
							else {
								Intent intent =
									new Intent("com.brilemex.asmaeelmnawermp3.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra
									("com.brilemex.asmaeelmnawermp3.extra.FROM_URI",
										audioItem
											.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Unknown groups go straight to the base class and skip the final return.
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Share text comes from the service's now-playing text when a track is loaded,
			// ignoring the no_track placeholder, plus an HTTP address; otherwise from the
			// playlist's current item; and as a last resort from the activity title.
			case R.id.share: {
				// Start a share action.
				String shareItem = "";
				if (audioService != null &&
					audioService.isTrackLoaded()) {
					String trackName =
						audioService.getNowPlayingText();
					if (trackName != null) {
						if (trackName.length() > 0 &&
							!trackName.equals
								(getString(R.string
									.no_track)))
							shareItem =
								getString(R.string
										.listening_to,
									trackName);
					}

					// Append the track's HTTP URL.
					AudioItem currentTrack =
						audioService.getCurrentItem();
					// Only HTTP items add their address, as in getTrackTitle.
					if (currentTrack != null) {
						if (currentTrack.isHttp()) {
							if (shareItem.length() > 0)
								shareItem += " ";
							shareItem +=
								currentTrack.uri;
						}
					}
				}
				else if (playlist != null) {
					// Share the playlist's current track, if any.
					if (playlist.getCurrentIndex() != -1)
						shareItem =
							getTrackTitle(playlist.getCurrentItem());
				}
				// Example: a loaded track whose text equals the no_track string and which is not
				// HTTP leaves the text empty, so the activity title is shared.
				if (shareItem.length() == 0)
					shareItem =
						getString(R.string.listening_to,
							ActivityTitles.
								getTitle(this,
									activityClassIndex));
				Intent shareIntent =
					new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
					shareItem);
				startActivity(shareIntent);
				break;
			}
			// Stops the service only when it is bound.
			case R.id.stop:
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Saving the list state first keeps the scroll position across the rebuild that
			// expansion causes.
			case R.id.refresh: {
				// Expand the playlist.
				savePlaylistState();
				expandPlaylist();
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
				// handled stays false after the mode changes, so the base class also receives the
				// shuffle items.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				// Turn shuffle off.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
				handled = false;
				break;
			}
			// Repeat changes need a playlist; without one the item is passed to the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode
						.ONE_TRACK, null);
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				// Repeat all.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode
						.ALL_TRACKS, null);
				}
				else
					handled = false;
				break;
			}
			// This item always shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string
						.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		// Anything this method did not fully handle is passed on to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int viewId = view.getId();
		// Play always hands the service this playlist, even when it was playing another, and
		// starts from the playlist's current index (0 when there is no playlist).
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Send the playlist to the service, regardless of
				// whether it is the current playlist or not.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent =
					new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex =
						playlist.getCurrentIndex();
				intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.TRACK_INDEX",
					trackIndex);
				intent.putExtra("com.brilemex.asmaeelmnawermp3.extra.PLAYER_TYPE",
					0);
				startService(intent);
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// While this playlist plays, previous and next are forwarded to the service; otherwise
			// only the local selection moves and the list is redrawn, with no playback started.
			if (isPlayingCurrentPlaylist()) {
				Intent intent =
					new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// Move the selection without starting playback.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string
						.error_no_playlist, Toast
						.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent =
					new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// Move the selection without starting playback.
				if (playlist != null) {
					// MANUAL marks the move as user-driven for the playlist's advance rules.
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string
						.error_no_playlist, Toast
						.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			Playlist.ShuffleMode shuffleMode =
				getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode
				.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string
						.audio_shuffle_is_on));
			else
				setShuffleMode
					(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string
							.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode =
				getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode
						(Playlist.RepeatMode
								.ONE_TRACK,
							getString(R.string
								.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode
						(Playlist.RepeatMode
								.ALL_TRACKS,
							getString(R.string
								.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode
							.OFF,
						getString(R.string
							.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context
				.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE, such
		// as on a device without a radio, returns false.
		boolean result = (tm == null ||
			tm.getPhoneType() != TelephonyManager
				.PHONE_TYPE_NONE);
		return result;
	}

	private void applyToolbarTint(int tint) {
		// -1 means no tint was supplied; the active tint is then derived from the toolbar theme,
		// and kept as it was when the theme attribute resolves to 0.
		if (tint == -1) {
			// No tint was specified; derive one from the toolbar theme.
			int toolbarThemeResId =
				ThemeUtils
					.resolveThemeResId(this, R.attr
						.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeTint =
					ThemeUtils.
						getForegroundColor(ThemeUtils.
								getThemeColor(this,
									toolbarThemeResId));
			}
		}
		else
			activeTint = tint;

		// Use different colors for active and inactive repeat and
		// shuffle buttons.
		inactiveTint = activeTint;
		int toolbarThemeResId =
			ThemeUtils
				.resolveThemeResId(this, R.attr
					.toolbar_theme);
		// The inactive tint is a dimmed version of the theme colour against activeTint; without a
		// toolbar theme it equals activeTint.
		if (toolbarThemeResId != 0) {
			inactiveTint =
				ThemeUtils.
					getDimmedColor(ThemeUtils.
							getThemeColor(this,
								toolbarThemeResId),
						activeTint);
		}

		// Apply the tints to the control widgets.
		ImageView ivPlay = (ImageView)
			findViewById(R.id.play);
		if (ivPlay != null)
			ivPlay.setColorFilter(activeTint,
				PorterDuff.Mode.SRC_IN);
		ImageView ivPause = (ImageView)
			findViewById(R.id.pause);
		if (ivPause != null)
			ivPause.setColorFilter(activeTint,
				PorterDuff.Mode.SRC_IN);
		TextView tvTrackTitle = (TextView)
			findViewById(R.id.track_title);
		if (tvTrackTitle != null)
			tvTrackTitle.setTextColor(activeTint);
		TextView tvTimeCurrent = (TextView)
			findViewById(R.id.time_current);
		if (tvTimeCurrent != null)
			tvTimeCurrent.setTextColor(activeTint);
		ImageView ivPrev = (ImageView)
			findViewById(R.id.prev);
		if (ivPrev != null)
			ivPrev.setColorFilter(activeTint,
				PorterDuff.Mode.SRC_IN);
		ImageView ivNext = (ImageView)
			findViewById(R.id.next);
		if (ivNext != null)
			ivNext.setColorFilter(activeTint,
				PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to activeTint for enabled modes.
		ImageView ivShuffle = (ImageView)
			findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null)
			ivShuffle.setColorFilter(inactiveTint,
				PorterDuff.Mode.SRC_IN);
		ImageView ivRepeat = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (ivRepeat != null)
			ivRepeat.setColorFilter(inactiveTint,
				PorterDuff.Mode.SRC_IN);
		TextView tvTimeTotal = (TextView)
			findViewById(R.id.time_total);
		if (tvTimeTotal != null)
			tvTimeTotal.setTextColor(activeTint);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 there is no separate write-settings permission, so access counts as
		// granted.
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		return result;
	}

	private void requestWriteSettingsPermission(int requestCode,
		final int trackIndex) {
		// Save the request so it can be retried once the permission is
		// granted.
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;

		// The positive button opens the system write-settings screen for this package with request
		// code 50; any other answer, or cancelling, drops the stored request.
		showPermissionDialog(getString(R.string
				.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
								new Intent(Settings
									.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse
								("package:com.brilemex.asmaeelmnawermp3"));
							// The result comes back in onActivityResult, which retries the stored
							// request if access is now granted.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			});
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// Save the request in case it must wait until the user allows
		// the operation.
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;
		// Without storage permission, the request is either explained first (when the system
		// advises a rationale) or requested directly; the request code doubles as the ringtone
		// kind, so onRequestPermissionsResult can tell them apart.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.
				shouldShowRequestPermissionRationale
					(this,
						Manifest.permission
							.WRITE_EXTERNAL_STORAGE)) {
				// Explain the need for the permission, then request it
				// if the user agrees.
				showPermissionDialog(getString(R.string
						.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
							int which) {
							switch (which) {
								case DialogInterface
									.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRequestValue = -1;
									break;
								// Reads the stored code at click time, since the user answers
								// after this method has returned.
								case DialogInterface
									.BUTTON_POSITIVE:
									ActivityCompat.
										requestPermissions(Audio153469
												.this,
											new String[] {
												Manifest
													.permission
													.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRequestValue = -1;
									break;
							}
						}
					}, new DialogInterface.
						OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestValue = -1;
						}
					});
			}
			else {
				// Request the permission. The answer is delivered to
				// onRequestPermissionsResult().
				ActivityCompat
					.requestPermissions(this, new String[] {
						Manifest.permission
							.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// The permission has already been granted.
			switch (requestCode) {
				// Codes 1, 2 and 3 map to ringtone, notification sound and alarm sound; other
				// codes do nothing.
				case 1:
					setRingtoneFromItem(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex,
						RingtoneManager
							.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackIndex,
						RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Clear any pending request.
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// The track index comes from pendingRequestValue stored before the request, because the
		// grant result itself carries no track.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
					grantResults[0] ==
						PackageManager
							.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
					grantResults[0] ==
						PackageManager
							.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue,
						RingtoneManager
							.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
					grantResults[0] ==
						PackageManager
							.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.
					onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		// Clear any pending request.
		pendingRequestCode = -1;
		// The pending request is cleared on every path, including codes passed to the base class.
		pendingRequestValue = -1;
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// Describe the need for the permission.
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Now that the permission has been granted, retry the
				// user's request.
				if (pendingRequestCode != -1 &&
					pendingRequestValue != -1) {
					// Retrying calls setRingtoneWithPermission again, which now goes on to check
					// the storage permission.
					setRingtoneWithPermission(pendingRequestCode,
						pendingRequestValue);
				}
			}
			else {
				// The user denied the request. Clear the pending
				// request.
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setRingtoneFromItem(int position, int type) {
		String externalState = Environment.getExternalStorageState();
		// External storage must be mounted for writing; otherwise the toast names the requested
		// kind through getRingtoneTypeName.
		if (Environment.MEDIA_MOUNTED.equals(externalState)) {
			// Fetch the item from the playlist.
			AudioItem audioItem = null;
			if (playlist != null) {
				// An invalid index leaves the item null and produces the could-not-get-item
				// message.
				if (playlist.isValidIndex(position))
					audioItem =
						playlist.getItem(position);
				if (audioItem != null) {
					// Live streams are refused for all three kinds, and a ringtone is refused on
					// devices without telephony.
					if (audioItem.trackType.isLiveStream()) {
						// A live stream can't be used as a sound.
						Toast.makeText(this,
							getString(R.string
								.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
								R.string
									.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else {
							// SetRingtoneService receives the item, the playlist's asset folder
							// and the RingtoneManager type, and reports back through
							// SetRingtoneReceiver.
							Intent intent = new Intent(this,
								SetRingtoneService.class);
							intent.putExtra("com.brilemex.asmaeelmnawermp3.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							intent
								.putExtra("com.brilemex.asmaeelmnawermp3.SetRingtoneService.AUDIO_FOLDER",
									playlist.assetFolder);
							intent.putExtra
								("com.brilemex.asmaeelmnawermp3.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this,
						R.string
							.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string
						.unable_to_set_no_external_storage,
					getRingtoneTypeName
						(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private boolean isCachedFileAvailable(String url) {
		// True only when the cache service is bound, the address is non-empty and the cached file
		// exists on disk at the path the service gives for it.
		return audioCacheService != null && url != null &&
			url.length() > 0 &&
			new File(audioCacheService.getPath(url)).exists();
	}

	private boolean isNewErrorHtml(String errorHtml) {
		// Example: with lastErrorHtml "u1", "u2" returns true and "u1" false; null always returns
		// false.
		boolean result = (errorHtml != null &&
			!errorHtml.equals(lastErrorHtml));
		return result;
	}

	private void showTrackInfoDialog(final AudioItem pendingTrackItem,
		final TrackData trackData) {
		// Display a dialog with information about the track.
		trackInfoTask = null;
		// The task and pending item are cleared immediately, so the fetch counts as finished even
		// before the posted runnable runs.
		this.pendingTrackItem = null;
		if (handler != null) {
			// The dialogs are switched in a posted runnable on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Metadata counts as missing when null or the TrackData.empty() instance,
					// compared by identity.
					boolean bNoMetaData =
						(trackData == null || trackData ==
							TrackData.empty());
					if (!bNoMetaData) {
						String lineSeparator =
							System.getProperty
								("line.separator");
						// Example: stream title "Radio" and song "Track" give "Radio", two line
						// separators, then "Track"; an empty song title leaves just "Radio".
						if (trackData.getSongTitle()
							.length() > 0) {
							trackInfoTitle =
								pendingTrackItem.title +
									lineSeparator +
									lineSeparator +
									trackData.getSongTitle();
						}
						else
							trackInfoTitle =
								pendingTrackItem.title;
						// Builds the stream details as separate lines: online or offline, current
						// and unique listeners, peak listeners, maximum listeners, then bitrate,
						// each from a formatted string resource.
						trackInfoShoutcast =
							(trackData.online !=
								0 ?
								getString(R.string
									.metadata_status_online) :
								getString(R.string
									.metadata_status_offline)) +
								lineSeparator +
								getString(R.string
										.metadata_current_listeners,
									trackData.currentListeners,
									trackData.uniqueListeners) +
								lineSeparator +
								getString(R.string
										.metadata_peak_listeners,
									trackData.peakListeners) +
								lineSeparator +
								getString(R.string
										.metadata_max_listeners,
									trackData.maxListeners)
								+
								lineSeparator +
								getString(R.string
										.metadata_bitrate,
									trackData.bitrate);
					}
					else {
						// Don't show any metadata, since it is not
						// available.
						trackInfoTitle =
							pendingTrackItem.title;
						trackInfoShoutcast = "";
					}
					// Streams have no artist, album or year, so those sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription =
						pendingTrackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewErrorHtml(pendingTrackItem.uri);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a running metadata fetch so it cannot reach the destroyed activity's dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// The service reference is released only here; unbinding in onStop leaves it set.
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
		int toolbarTint) {
		// A colour of -1 means none was picked, so the controls' background is left unchanged; the
		// tint is applied in either case.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout)
				findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.
					setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTint(toolbarTint);
	}

	/**
	 * Checks each playlist track against the cache service and the audio service off the UI thread
	 * and returns whether the list needs redrawing; onPostExecute then notifies the adapter.
	 */
	final class RefreshCacheTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads it without a null check.
		 */
		Audio153469 activity;

		@Override
		protected final Object doInBackground(Object[] notUsed) {
			boolean refreshNeeded = false;
			if (activity.playlist != null &&
				activity.audioCacheService != null) {
				// Cached files count as readable when storage is mounted, even read-only.
				String state = Environment.getExternalStorageState();
				boolean bMediaAvailable =
					Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY
							.equals(state);
				boolean bNetworkAvailable =
					NetworkUtil.isNetworkAvailable();

				if (activity.audioService != null) {
					// Without the current playlist playing in the service, the empty AudioItem
					// stands in, so no track is marked as now playing.
					boolean bPlayingCurrentPlaylist =
						(activity.playlist.matches
							(activity.audioService.getPlaylist()));
					AudioItem playingItem;
					if (bPlayingCurrentPlaylist)
						playingItem =
							activity.audioService.getCurrentItem();
					else
						playingItem =
							AudioItem.empty();

					int nPlaylistItems = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int trackIndex = 0; trackIndex <
						nPlaylistItems && !isCancelled(); ++trackIndex) {
						AudioItem playlistItem =
							activity.playlist.getItem(trackIndex);
						if (playlistItem != null) {
							String url = playlistItem.uri;

							// Consider this to be the now-playing track if
							// its file name matches that of the track
							// being played by the service.
							boolean bNowPlaying = false;
							// Now-playing is decided by comparing file names from
							// AudioItem.getFileName, ignoring case, so the same file reached
							// through different addresses still matches.
							if (playingItem != null && playlistItem.uri !=
								null && playingItem.uri != null) {
								bNowPlaying =
									(AudioItem.getFileName(playlistItem.uri)
										.equalsIgnoreCase
											(AudioItem
												.getFileName(playingItem.uri)));
							}
							if (activity.audioCacheService.contains
								(url)) {
								CacheItem cacheItem =
									activity.audioCacheService.getCacheItem
										(url);
								// A cached item whose file is gone, or whose storage is
								// unavailable, is marked as not cached.
								if (cacheItem.cached &&
									!(bMediaAvailable &&
										activity.isCachedFileAvailable(url))) {
									// The cached file has been deleted.
									activity.audioCacheService.
										setCached(url,
											false);
									refreshNeeded = true;
								}

								CacheItem.Status
									cacheStatus =
									cacheItem.status;
								// Queued items start downloading only when the network is up and
								// the track is remote and not a live stream; PLAYING or STREAMING
								// items that are no longer the now-playing track become STOPPED.
								if (bNetworkAvailable &&
									cacheStatus ==
										CacheItem.Status
											.QUEUED) {
									if (playlistItem.isRemote() &&
										!playlistItem.trackType.
											isLiveStream())
										activity.audioCacheService.
											download(playlistItem.uri,
												false,
												false);
								}
								else if ((cacheStatus ==
									CacheItem.Status
										.PLAYING ||
									cacheStatus ==
										CacheItem.Status
											.STREAMING) &&
									(!bPlayingCurrentPlaylist ||
										!bNowPlaying)) {
									// The item is no longer playing.
									activity.audioCacheService.
										setStatus(url,
											CacheItem.Status
												.STOPPED);
									refreshNeeded = true;
								}
							}
							// The now-playing track gets STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused.
							if (bPlayingCurrentPlaylist &&
								bNowPlaying) {
								// Mark the item that the service is
								// playing.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.
											setStatus(url,
												CacheItem.Status
													.STREAMING);
										refreshNeeded = true;
									}
									else {
										activity.audioCacheService.
											setStatus(url,
												CacheItem.Status
													.PLAYING);
										refreshNeeded = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.
										setStatus(url,
											CacheItem.Status
												.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the missing-file check runs.
					int nPlaylistItems = activity.playlist.size();
					for (int trackIndex = 0; trackIndex <
						nPlaylistItems && !isCancelled(); ++trackIndex) {
						AudioItem playlistItem =
							activity.playlist.getItem(trackIndex);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							if (activity.audioCacheService.contains(url) &&
								activity.audioCacheService.getCacheItem(url).cached &&
								!(bMediaAvailable &&
									activity.isCachedFileAvailable(url))) {
								// The cached file has been deleted.
								activity.audioCacheService.
									setCached(url, false);
								refreshNeeded = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService =
					activity.audioCacheService;
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return refreshNeeded;
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// A cancelled task never touches the adapter.
			if (!isCancelled()) {
				if (result &&
					activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.brilemex.asmaeelmnawermp3.SetRingtoneService.RINGTONE_SET".
				equals(action)) {
				"com.brilemex.asmaeelmnawermp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's playlist, keep the persisted modes,
			// sync the service and refresh the list; LOADED also saves the playlist and refreshes
			// the seek bar.
			if ("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_LOADED".
				equals(action)) {
				// Only update the service's playlist if it has none, or
				// if it is playing the current playlist.
				boolean bUpdateServicePlaylist =
					!(audioService == null ||
						(audioService.getPlaylist() != null &&
							!audioService.getPlaylist()
								.matches(playlist)));

				// Keep the repeat and shuffle mode settings in the new
				// playlist.
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				// The modes are read before the playlist field is replaced, so the persisted
				// choices override those stored in the loaded file.
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				// The manager passes the playlist through its static slot, not inside the
				// broadcast.
				Playlist receivedPlaylist =
					Audio153469_PlaylistManager.
						getCurrentPlaylist();
				if (receivedPlaylist != null) {
					// bUpdateServicePlaylist was computed against the old playlist, before this
					// replacement.
					playlist = receivedPlaylist;
					playlist.repeatMode =
						repeatMode;
					playlist.shuffleMode =
						shuffleMode;
					// syncServicePlaylist runs first and carries over the current track; the
					// setPlaylist below then replaces the service's playlist again when the flag
					// allows.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					// The flag is false only without a service, or when the service holds a
					// playlist that does not match the old one; then a service busy with another
					// activity's playlist keeps it.
					if (bUpdateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

					// A paused service on this playlist gets the blinking elapsed time right away.
					if (audioService != null &&
						isPlayingCurrentPlaylist() &&
						audioService.getState() ==
							AudioService.State.
								Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
				equals(action)) {
				// Start expanding the playlist.
				expandPlaylist();
			}
			else if ("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
				equals(action)) {
				// Only update the service's playlist if it has none, or
				// if it is playing the current playlist.
				boolean bUpdateServicePlaylist =
					!(audioService == null ||
						(audioService.getPlaylist() != null &&
							!audioService.getPlaylist()
								.matches(playlist)));

				// Keep the repeat and shuffle mode settings in the new
				// playlist.
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				// Same steps as for PLAYLIST_LOADED, except that nothing is saved here, because
				// the expand request already asked the manager to save.
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				Playlist receivedPlaylist =
					Audio153469_PlaylistManager.
						getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode =
						repeatMode;
					playlist.shuffleMode =
						shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (bUpdateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when no playlist was received.
				hideRefreshProgress();
			}
			else if (!"com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_SAVED".
				equals(action) &&
				"com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.ERROR".
					equals(action)) {
				// The status string must be a PlaylistStatus constant name; only ERROR_EXPANDING
				// changes anything here.
				String strStatus =
					intent.getStringExtra("com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(strStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another activity's playback does not move these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.brilemex.asmaeelmnawermp3.broadcast.STATE_CHANGED".
					equals(action)) {
					// The state extra must be an AudioService.State name, since valueOf parses it.
					String state = intent.getStringExtra
						("com.brilemex.asmaeelmnawermp3.extra.STATE");
					intent.getIntExtra
						("com.brilemex.asmaeelmnawermp3.extra.PLAYER_TYPE", 0);
					AudioService.State playerState =
						AudioService.State.valueOf(state);
					switch (playerState) {
						// Preparing shows the pause button early, resets the position to 0:00 and
						// takes the title from the service.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						// Stopped resets the bar and clears the title unless it already shows the
						// no_track text.
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							// Clear the track title.
							if (statusText != null &&
								!statusText.equals(getString
									(R.string
										.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						// updateSeekBar also restarts the one-second progress loop.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						// Paused keeps the position and blinks the elapsed time.
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						default: {
							break;
						}
					}
					// Every state change redraws the list so the row states follow the service.
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.brilemex.asmaeelmnawermp3.broadcast.POSITION_CHANGED".
					equals(action)) {
					// Show the current position.
					if (seekBar != null) {
						// The position comes from the broadcast, 0 when the extra is missing.
						int curTrackPosition =
							intent.getIntExtra
								("com.brilemex.asmaeelmnawermp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(curTrackPosition);
						setCurrentTimeText(TimeFormatter
							.format(curTrackPosition));
					}
				}
				else if ("com.brilemex.asmaeelmnawermp3.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals(action)) {
					// Update the now playing text.
					String metadata = intent
						.getStringExtra
							("com.brilemex.asmaeelmnawermp3.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while the service is stopped, any other text is
					// replaced by "" unless the title already reads no_track.
					if (metadata == null || metadata.length() == 0) {
						// Display the default text.
						metadata = getString(R.string.no_track);
					}
					else if (audioService != null &&
						(audioService.getState() ==
							AudioService.State.Stopped)) {
						// Don't show the text while playback is stopped.
						if (statusText != null &&
							!statusText
								.equals(getString(R.string
									.no_track)))
							metadata = "";
					}
					setTrackTitle(metadata);
				}
				else if (!"com.brilemex.asmaeelmnawermp3.broadcast.TRACK_CHANGED".
					equals(action) &&
					"com.brilemex.asmaeelmnawermp3.broadcast.ERROR".equals(action)) {
					// Show the error message as the track title.
					String errorMessage = intent
						.getStringExtra
							("com.brilemex.asmaeelmnawermp3.extra.ERROR_MESSAGE");
					// A null message leaves the current title.
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}
}
