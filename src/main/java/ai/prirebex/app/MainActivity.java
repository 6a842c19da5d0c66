/*
 * Activity that catches share intents natively before the web layer sees them: onCreate and
 * onNewIntent pass each intent to takeShare, which hands it to ShareUploader; its listener shows a
 * toast and, on success, points the WebView at the sent item, while onResume retries queued
 * uploads.
 */
package ai.prirebex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor-активити с нативным share-upload: интент «Отправить → Домовик»
 * обрабатывается нативно через ShareUploader, остальные интенты уходят в WebView.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge it builds includes this plugin.
    registerPlugin(PrirebexShareKeyPlugin.class);
    super.onCreate(savedInstanceState);
    takeShare(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    takeShare(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // При возврате в foreground досылаем накопившуюся очередь.
    ShareUploader.flushQueue(this);
  }

  /** Обработать шеринг; интент сбрасывается, чтобы не принять его заново. */
  private void takeShare(Intent intent) {
    if (!ShareUploader.isShare(intent)) return;
    // Сбрасываем интент синхронно, чтобы при повторном доступе к getIntent()
    // шеринг не обработался дважды.
    setIntent(new Intent(Intent.ACTION_MAIN));
    // The listener reports either the id of the sent item or a message to show.
    ShareUploader.accept(this, intent, new ShareUploader.Listener() {
      @Override public void onSent(String itemId) {
        Toast.makeText(MainActivity.this, "Отправлено в Домовик", Toast.LENGTH_SHORT).show();
        openItem(itemId);
      }
      @Override public void onMessage(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /** Открыть только что отправленный элемент во Входящих веба. */
  private void openItem(String itemId) {
    // If the bridge or WebView is not ready, the item is simply not opened; the toast still
    // appears.
    if (getBridge() == null || getBridge().getWebView() == null) return;
    if (itemId == null || itemId.isEmpty()) return;
    // The id is URL-encoded so any characters in it stay inside the query value.
    getBridge().getWebView().loadUrl(
        "https://app.example/home/inbox?item=" + Uri.encode(itemId));
  }
}
