/*
 * Ties a caller's action to an interstitial. show() stores the action, asks the subclass to
 * display through tryShow(), and runs the action at the point getState() picks, or defers it to
 * handleResume() or handleDestroy(). Each run clears the action, so one show() runs it at most
 * once, and each run is followed by AdSession.release(). A single static receiver, shared by all
 * helpers, separately records the item from a paused-state broadcast while awaitingItem is set.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for showing an interstitial. A pending action is run before or after the
 * interstitial, or later on handleResume()/handleDestroy(), depending on getState().
 */
public abstract class InterstitialHelperBase {
    /**
     * Set by show(); a later show() before it runs replaces it, and the earlier action is dropped.
     */
    private Runnable pendingAction;
    boolean enabled = true;

    static boolean shown;
    static AudioItem currentItem;
    /**
     * Cleared once a paused broadcast is handled, so only the first pause after it is set updates
     * currentItem.
     */
    static boolean awaitingItem;
    static Context appContext;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check comes first so getAction() is never called on a null intent.
            if (intent == null || !"com.brilemex.asmaeelmnawermp3.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;

            String stateStr = intent.getStringExtra("com.brilemex.asmaeelmnawermp3.extra.STATE");
            // The state extra must hold the exact name of a State constant; a missing or
            // unknown value throws here.
            AudioService.State state = AudioService.State.valueOf(stateStr);
            // Only Paused acts; every other state is ignored.
            switch (state) {
                case Paused:
                    // Remember the paused item if one is being awaited
                    if (awaitingItem) {
                        currentItem = intent.getParcelableExtra("com.brilemex.asmaeelmnawermp3.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null means no receiver is registered.
     */
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers only when none exists, so repeated calls add no duplicate receivers.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilemex.asmaeelmnawermp3.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * The reference is dropped even when the context throws IllegalArgumentException because the
     * receiver was not registered, so a later registerReceiver() registers afresh.
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract boolean tryShow(Activity activity);

    /**
     * Read again at each decision point rather than cached, so it should return one of the
     * InterstitialState constants.
     */
    protected abstract int getState();

    protected void onPrepare(Activity activity) {}

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * AdSession.release() runs here whatever the state, even when no action ran.
     */
    protected final void handleResume() {
        if (getState() == InterstitialState.RUN_ON_RESUME || getState() == InterstitialState.RUN_ON_RESUME_OR_DESTROY) {
            runPendingAction();
        }
        AdSession.release();
    }

    /**
     * Unlike handleResume(), only RUN_ON_RESUME_OR_DESTROY runs the action here.
     */
    protected final void handleDestroy() {
        if (getState() == InterstitialState.RUN_ON_RESUME_OR_DESTROY) {
            runPendingAction();
        }
        AdSession.release();
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdSession.release();
        }

        boolean showAd = tryShow(activity);

        // Example: with RUN_BEFORE_SHOW the action already ran and pendingAction is null, so
        // nothing runs twice. With RUN_ON_RESUME and a successful tryShow(), the action waits for
        // handleResume(). If tryShow() returns false, it runs here instead.
        if (!showAd || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdSession.release();
        }

        return showAd;
    }
}
