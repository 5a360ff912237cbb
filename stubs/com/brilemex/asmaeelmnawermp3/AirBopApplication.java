// Stand-in for the AirBop push library's Application: the push service is not rebuilt, so this is
// the platform Application.
package com.brilemex.asmaeelmnawermp3;

import android.app.Application;

public class AirBopApplication extends Application {
}
