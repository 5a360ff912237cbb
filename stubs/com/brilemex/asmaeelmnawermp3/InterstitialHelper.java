// Stand-in for the ad network's interstitial helper: no ad is ever loaded, so show(activity, action)
// runs the action at once.
package com.brilemex.asmaeelmnawermp3;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean canShow(Activity activity) {
        return true;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    /** Nothing to show without a loaded ad. */
    @Override
    protected boolean tryShow(Activity activity) {
        return isLoaded();
    }

    @Override
    protected int getState() {
        return InterstitialState.RUN_AFTER_SHOW;
    }
}
