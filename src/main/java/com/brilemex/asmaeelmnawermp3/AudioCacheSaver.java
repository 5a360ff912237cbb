/*
 * Counterpart of AudioCacheLoader. On its worker thread it writes the parcelled map to a private
 * file, in the format AudioCacheMap.write defines. It then broadcasts SAVED or ERROR with the file
 * name.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to the file FILENAME in the app's files folder. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.brilemex.asmaeelmnawermp3.extra.AUDIO_CACHE");
        // Starts as SAVED and is only switched to ERROR by the checks below.
        String result = "SAVED";
        if (fileName == null || fileName.length() == 0 || map == null) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                map.write(out);
            } catch (IOException e) {
                // The stream is already closed here; removing the partial file keeps the loader
                // from reading a half-written map.
                deleteFile(fileName);
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brilemex.asmaeelmnawermp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brilemex.asmaeelmnawermp3.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
