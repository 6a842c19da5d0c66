/* Stand-in for Capacitor's native runtime: the base of a native plugin, made by the Bridge. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }
}
