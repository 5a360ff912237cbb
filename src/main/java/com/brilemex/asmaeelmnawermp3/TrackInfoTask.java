package com.brilemex.asmaeelmnawermp3;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's information off the main thread, so Audio153469 can keep
 * and cancel whichever one runs. A task stopped with cancel(true) delivers nothing: AsyncTask
 * then calls onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
