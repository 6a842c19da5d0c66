/*
 * Capacitor plugin through which the web layer hands ShareUploader its key and asks whether native
 * share receiving is on; store either saves the key and flushes queued shares at once, or clears
 * it.
 */
package ai.prirebex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Мост веб → нативный share-upload: веб передаёт сюда Share-Key, которым
 * авторизуется нативный слой отправки (ShareUploader).
 */
@CapacitorPlugin(name = "PrirebexShareKey")
public class PrirebexShareKeyPlugin extends Plugin {

  /** Сохранить Share-Key и дослать очередь (или очистить ключ, если он пустой). */
  @PluginMethod
  public void store(PluginCall call) {
    // A missing "key" defaults to empty, so such a call clears the stored key.
    String key = call.getString("key", "");
    try {
      if (key == null || key.isEmpty()) {
        ShareUploader.clearKey(getContext());
      } else {
        ShareUploader.saveKey(getContext(), key);
        // Ключ появился — досылаем очередь сразу.
        ShareUploader.flushQueue(getContext());
      }
      call.resolve();
    } catch (Exception e) {
      // Any failure while saving, clearing or flushing rejects the call.
      call.reject("ключ не сохранён");
    }
  }

  /** Готова ли приёмка «Отправить» в Домовик на этом билде. */
  @PluginMethod
  public void pushReady(PluginCall call) {
    JSObject ret = new JSObject();
    // Read from a boolean resource, so the answer is fixed per build.
    ret.put("ready", getContext().getResources().getBoolean(R.bool.prirebex_push));
    call.resolve(ret);
  }
}
