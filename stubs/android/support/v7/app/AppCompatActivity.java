// Stand-in for the support library's AppCompatActivity: hands the work to the platform Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The window's action bar, wrapped; null when the screen has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // Makes a new wrapper on every call, where the support library returns one kept instance.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    /** The platform asks here on a configuration change; subclasses answer in the custom hook. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
