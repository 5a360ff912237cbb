// Stand-in for the ad network's banner helper: there is no ad network, so no banner is loaded.
package com.brilemex.asmaeelmnawermp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** No ad comes, so the banner's layout takes no room. */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /** No banner was loaded, so there is nothing to reload. */
    public static void onActivityRestart() {
    }
}
