package com.brilemex.asmaeelmnawermp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brilemex.asmaeelmnawermp3.Playlist.PlaylistBuilder;
import com.brilemex.asmaeelmnawermp3.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles loading, expanding and saving of playlists and tracking their statuses.
 */
public class Audio153469_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFERENCES_NAME = "com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistFile fileStore;
	private volatile PlaylistBuilder builder;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance and activities can
	 * read it after the service stops.
	 */
	private static Playlist currentPlaylist;

	public Audio153469_PlaylistManager() {
		// The name passed to super is used for the worker thread.
		super("Audio153469_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		fileStore = new PlaylistFile();

		if (fileStore != null) {
			try {
				// get the current time in milliseconds (so the playlist age calculation works).
				final long nowMilliseconds = System.currentTimeMillis();

				// read the playlist file.
				fileStore.read(this, filename);

				if (!fileStore.isCancelled() && fileStore.state != PlaylistFile.FileState.FAILED) {
					// get the age of the file in milliseconds.
					long ageMilliseconds = nowMilliseconds - fileStore.timestamp;

					// A maxAgeMilliseconds of zero or less turns off the age check. A negative age
					// means the timestamp is in the future, for example after the clock was set
					// back, and is treated as stale.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						// file is too old.

						// set the status about the playlist file.
						setStatus(PlaylistStatus.STALE);
					} else {
						// file is not too old. create the playlist object from the file.
						playlist = new Playlist(fileStore, this);

						// set the status about the playlist file.
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.state == PlaylistFile.FileState.FAILED) {
					// save the status about the playlist file.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				// save the status about the playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();

				// save the status about the playlist file.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// get the status of the playlist loading/expanding/saving process.
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, so renaming a constant breaks reading an old stored value.
			playlistStatus = PlaylistStatus.valueOf(name);
		}

		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// save the status about the playlist file.
			setStatus(PlaylistStatus.ERROR_SAVING);

			// broadcast the status about the playlist file.
			broadcastError(filename, null);
			return;
		}

		// save the status about the playlist file.
		setStatus(PlaylistStatus.SAVING);

		fileStore = new PlaylistFile(playlist);
		try {
			if (fileStore != null) {
				// mark the playlist file as being written.
				fileStore.state = PlaylistFile.FileState.WRITING;

				DataOutputStream out = null;
				try {
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

					fileStore.write(out);

					fileStore.state = PlaylistFile.FileState.DONE;
				} catch (IOException ex) {
					// Marks the file as FAILED before rethrowing. The outer catch then sets
					// ERROR_SAVING and broadcasts the error.
					fileStore.state = PlaylistFile.FileState.FAILED;
					throw ex;
				} finally {
					// If flush or close throws after a successful write, the file state stays DONE
					// but the outer catch still reports ERROR_SAVING.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}

				// save the status about the playlist file.
				setStatus(PlaylistStatus.SAVED);

				// send a broadcast to inform the UI the playlist has been saved.
				Intent intent = new Intent();
				// Receivers match on this action string together with CATEGORY_DEFAULT.
				intent.setAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
		} catch (IOException ex) {
			ex.printStackTrace();

			// save the status about the playlist file.
			setStatus(PlaylistStatus.ERROR_SAVING);

			// broadcast the status about the playlist file.
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;

		// persist the status so it can be read with readStatus().
		SharedPreferences prefs = getSharedPreferences("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				// commit() writes synchronously, so a readStatus() call made right after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// send a broadcast to inform the UI that the playlist operation failed or was cancelled.
		Intent intent = new Intent();
		intent.setAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status that was set just before this call, so the caller must call
		// setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus storedStatus = readStatus(ctx);
		return storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus storedStatus = readStatus(ctx);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus storedStatus = readStatus(ctx);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// while saving, leave the file state untouched.
		// otherwise mark an in-progress file operation as cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.state == PlaylistFile.FileState.CREATED || fileStore.state == PlaylistFile.FileState.WRITING) {
				fileStore.state = PlaylistFile.FileState.CANCELLED;
			}
		}

		// Only a builder that has not finished is cancelled; a finished build is left as it is.
		if (builder != null && (builder.state == PlaylistBuilder.BuilderState.CREATED || builder.state == PlaylistBuilder.BuilderState.BUILDING)) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// indicate that the playlist is loading in preferences.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					// load the playlist from storage.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked after the read, so a cancel that arrives during
					// loading wins over a successful result.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (builder != null && builder.isCancelled())) {
						// save the status about the playlist file.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// broadcast the status about the playlist file.
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// send a broadcast to inform the UI that the playlist has been successfully
							// loaded.
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// store the loaded playlist so other activities can access it.
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					} else {
						// send a broadcast to inform the UI that the playlist could not be loaded.
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING). A cancelled read is reported above as CANCELLED_LOADING.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				} else {
					// save the status about the playlist file.
					setStatus(PlaylistStatus.ERROR_LOADING);

					// broadcast the status about the playlist file.
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// indicate that the playlist is expanding in preferences.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					// Captured before building so the error broadcasts carry the id of the base
					// playlist.
					final String baseId = basePlaylist.id;

					// load the expansion details.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false.
					// savePlaylist then rejects the null filename with ERROR_SAVING.
					final boolean save = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist extendedPlaylist = null;

					if (cancelled) {
						// save the status about the playlist file.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast the status about the playlist file.
						broadcastError(null, basePlaylist.id);

						// no build runs for this intent, so a builder left from an earlier
						// expansion (cancelled with it) is not reported a second time below.
						builder = null;
					} else {
						// if we can get the resources of the app, expand the playlist from the given
						// resources.
						Resources res = getResources();
						if (res != null) {
							// create a builder for the playlist.
							builder = new PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (builder != null) {
								// load the arrays that are used to populate the playlist from the resources.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// build the playlist.
								builder.category = basePlaylist.category;
								builder.descriptorId = basePlaylist.descriptorId;
								builder.displayName = basePlaylist.displayName;
								builder.description = basePlaylist.description;

								extendedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (builder != null && builder.isCancelled()) {
						// save the status about the playlist expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast the status about the playlist file.
						broadcastError(null, baseId);
					} else if (extendedPlaylist != null) {
						// save the status of the playlist expansion.
						setStatus(PlaylistStatus.EXPANDED);

						if (extendedPlaylist != null) {
							// send a broadcast to inform the UI that the playlist has been successfully
							// expanded.
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// store the expanded playlist so other activities can access it.
							setCurrentPlaylist(extendedPlaylist);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
							sendBroadcast(resultIntent);
						}

						if (save) {
							// save the playlist.
							savePlaylist(extendedPlaylist, filename);
						}
					} else if (!cancelled) {
						// (a cancel that came before the build was reported above.)
						// save the status about the playlist expansion.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// broadcast the status about the playlist file.
						broadcastError(null, baseId);
					}
				} else {
					// no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// broadcast the status about the playlist expansion.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// indicate that the playlist is saving in preferences.
				setStatus(PlaylistStatus.SAVING);

				// save the current playlist to the given filename.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared static playlist. If nothing has been loaded or expanded yet, it
				// is null and savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// take no further action. cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread, not the worker thread, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
	 * super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// flag the playlist manager to cancel the current operation and stop
				// any running file operation or playlist build.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = PlaylistFile.FileState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf() without a start id asks the service to stop whatever intents are
				// still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
