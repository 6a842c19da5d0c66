/*
 * Stand-in for Capacitor's native runtime: the host activity. onCreate builds the Bridge over a
 * WebView shown as the content view, with the plugins registered before it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        try {
            bridge = new Bridge(this, webView, pluginClasses);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plugin not created", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
