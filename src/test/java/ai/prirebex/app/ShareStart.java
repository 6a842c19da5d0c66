/*
 * Run by hand rather than as a check: it asserts nothing. It reads the system properties key,
 * share (comma-separated file paths) and text, and counts the server's items before delivering so
 * that only the new ones are printed. Image parts also report their pixel size from a bounds-only
 * decode, and the last line shows how many shares stayed in the outbox.
 */
package ai.prirebex.app;

import android.content.Intent;
import android.webkit.WebView;

import inbox.ShareInboxServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches MainActivity, hands it a key as the web layer does, shares the given files
 * and text to it and prints what came back. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStart {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = ShareHost.launch(new Intent(Intent.ACTION_MAIN));
        // Defaults to the key the loopback server accepts, so leaving the property unset gives a
        // working send.
        String key = System.getProperty("key", ShareHost.KEY);
        String stored = ShareHost.store(app.get(), key).getRejected();
        // The label comes from the key, not from the answer: a rejection prints its message,
        // otherwise an empty key prints "cleared" and any other key prints "stored".
        System.out.println("key: " + (stored != null ? stored : key.isEmpty() ? "cleared" : "stored"));

        List<File> files = new ArrayList<>();
        // Splitting the default "" gives one blank entry, and a trailing comma gives another; both
        // are skipped, and each path is trimmed and made absolute because SharingApp serves files
        // by the absolute path in their URI.
        for (String path : System.getProperty("share", "").split(",")) {
            if (!path.isBlank()) files.add(new File(path.trim()).getAbsoluteFile());
        }
        int before = ShareHost.SERVER.items().size();
        // An unset text property gives null, and then share() puts no EXTRA_TEXT.
        ShareHost.deliver(app, files, System.getProperty("text"));

        WebView webView = app.get().getBridge().getWebView();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("WebView: " + Shadows.shadowOf(webView).getLastLoadedUrl());
        List<ShareInboxServer.Item> items = ShareHost.SERVER.items();
        System.out.println("server received: " + (items.size() - before) + " item(s)");
        for (ShareInboxServer.Item item : items.subList(before, items.size())) {
            System.out.println("  item " + item.id + ", text: \"" + item.text + "\"");
            for (ShareInboxServer.Part file : item.files) {
                String size = "";
                // Only image parts are decoded, and only for their bounds, so a PDF prints just
                // its byte count.
                if (file.contentType.startsWith("image/")) {
                    int[] side = ShareHost.size(file.data);
                    size = ", " + side[0] + "x" + side[1] + " px";
                }
                System.out.println("  file " + file.filename + ", " + file.contentType + ", "
                    + file.data.length + " bytes" + size);
            }
        }
        System.out.println("queued in the outbox: " + ShareHost.outbox().length);
    }
}
