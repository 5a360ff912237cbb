/*
 * Looks up an activity's display label by its index in a string-array resource of class names,
 * falling back to the app name when the index is out of range or the class is not an activity of
 * this package.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as listed in R.array.activity_000_classes.
 */
public class ActivityTitles {
    /** The label of the activity at that index, or the app name when there is none. */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager packageManager = context.getPackageManager();
            // Entries are simple class names in the app package, so "Main" becomes
            // "com.brilemex.asmaeelmnawermp3.Main".
            ComponentName name = new ComponentName(context,
                context.getPackageName() + "." + classes[index]);
            try {
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager)
                    .toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app: the app name is used.
            }
        }
        return context.getString(R.string.app_name);
    }
}
