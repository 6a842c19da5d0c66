/*
 * Stand-in for Capacitor's native runtime: one call from the web layer, with its data and, once the
 * plugin answers, its outcome (resolved data or rejection message) for the caller to read.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        resolved = value;
    }

    public void reject(String message) {
        rejected = message;
    }

    /** The resolved data, or null while unresolved or after a rejection. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The rejection message, or null. */
    public String getRejected() {
        return rejected;
    }
}
