/*
 * Maps the playback_type preference to a PlaybackType, using STREAM when it is unset.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's playback settings from the default shared preferences.
 */
public class PodcastPreferences {
    public static PlaybackType getPlaybackType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("playback_type", PlaybackType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text names no constant.
        return PlaybackType.valueOf(type);
    }
}
