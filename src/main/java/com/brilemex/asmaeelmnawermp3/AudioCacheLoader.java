/*
 * Runs on the IntentService worker thread. It reads a saved cache file named in the intent, then
 * broadcasts LOADED with the map or ERROR without it. The file name is echoed either way, so
 * receivers can tell which request finished.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads the map AudioCacheSaver wrote to FILENAME and sends it back in AUDIO_CACHE. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
        AudioCacheMap map = null;
        // A missing or empty name skips reading and ends in ERROR.
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                map = AudioCacheMap.read(in);
            } catch (IOException e) {
                map = null;
            }
        }
        Intent broadcast = new Intent("com.brilemex.asmaeelmnawermp3.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME", fileName);
        if (map != null) broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
