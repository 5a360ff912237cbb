// Stand-in for the ad network's session: no ad session is ever opened, so there is none to release.
package com.brilemex.asmaeelmnawermp3;

public final class AdSession {
    private AdSession() {
    }

    public static void release() {
    }
}
