/*
 * Works on the IntentService worker thread. It opens the track from assets under AUDIO_FOLDER or
 * from a file path, then picks the shared folder from the ringtone type. From API 29 it inserts a
 * MediaStore row and writes through it; before that, it writes the file directly and registers its
 * path. The resulting content uri becomes the default for the type, and every outcome ends in one
 * broadcast.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, registers it in the
 * MediaStore and makes it the default sound of that type. Answers with a RINGTONE_SET or ERROR
 * broadcast carrying RINGTONE_TYPE and TITLE (and ERROR_MESSAGE on error).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.brilemex.asmaeelmnawermp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry AUDIO_ITEM, since item.title is read before the try.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // The action is set only once the outcome is known; the type and title travel with either
        // result.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        result.putExtra(PREFIX + "TITLE", item.title);
        try (InputStream in = item.isAsset() ? getAssets().open(AudioItem.getAssetPath(folder, item.uri))
                : new FileInputStream(item.uri)) {
            String name = AudioItem.getFileName(item.uri);
            String directory = getDirectory(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file name's extension; may be null for an unknown one.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only the flag of the chosen type is true, so a track set as an alarm is not listed
            // as a ringtone.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the MediaStore makes the file in the shared folder, the track is
                // written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("MediaStore did not register " + name);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    AppUtils.copy(in, out);
                }
            } else {
                // Before scoped storage, mkdirs creates the public folder when missing, and the
                // file's absolute path goes into DATA so the row points at it.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    AppUtils.copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("MediaStore did not register " + file);
            }

            // Runs only after the copy and registration succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.set_ringtone_error, item.title));
        }
        sendBroadcast(result);
    }

    /**
     * Any type other than notification or alarm uses the ringtones folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
