/*
 * Stand-in for Capacitor's native runtime: holds the WebView and the plugins, each known by its
 * @CapacitorPlugin name, and carries the web layer's calls to their @PluginMethod methods.
 */
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Context context;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, WebView webView, List<Class<? extends Plugin>> pluginClasses)
            throws ReflectiveOperationException {
        this.context = context;
        this.webView = webView;
        for (Class<? extends Plugin> type : pluginClasses) {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public Context getContext() {
        return context;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The web layer's call: runs pluginName.methodName with data and returns the answered call. */
    public PluginCall call(String pluginName, String methodName, JSObject data)
            throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new NoSuchMethodException("no plugin " + pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(pluginName + "." + methodName + " is no @PluginMethod");
        }
        PluginCall call = new PluginCall(data);
        method.invoke(plugin, call);
        return call;
    }
}
