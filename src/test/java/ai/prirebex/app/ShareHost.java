package ai.prirebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import inbox.ShareInboxServer;
import keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the tests and the start: the share-inbox server and keystore stand-ins, the
 * sharing app, MainActivity launched as Android launches it, and the web layer's plugin calls.
 */
final class ShareHost {
    static final String KEY = "share-key-1";
    static final long MAX_REQUEST = 25L * 1024 * 1024;
    static final ShareInboxServer SERVER = new ShareInboxServer(MAX_REQUEST, KEY);

    static {
        try {
            SERVER.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Read once, when ShareUploader is first loaded.
        System.setProperty("prirebex.server", SERVER.address());
        AndroidKeyStoreProvider.install();
    }

    private ShareHost() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        Robolectric.setupContentProvider(SharingApp.class, SharingApp.AUTHORITY);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, intent).setup();
        awaitWorker();
        return controller;
    }

    /** PrirebexShareKey.store({key}) through the bridge, as the web layer calls it. */
    static PluginCall store(MainActivity activity, String key) throws Exception {
        JSObject data = new JSObject();
        if (key != null) data.put("key", key);
        PluginCall call = activity.getBridge().call("PrirebexShareKey", "store", data);
        awaitWorker();
        return call;
    }

    /** What the sharing app sends: ACTION_SEND for one file or text alone, else SEND_MULTIPLE. */
    static Intent share(List<File> files, String text) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(SharingApp.uri(file));
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /** Shares the files and text to the running activity and waits for the answer. */
    static void deliver(ActivityController<MainActivity> app, List<File> files, String text) {
        app.newIntent(share(files, text));
        awaitWorker();
    }

    /** Waits until the upload worker has done all that was queued and its answers are shown. */
    static void awaitWorker() {
        CountDownLatch done = new CountDownLatch(1);
        ShareUploader.accept(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SEND),
            new ShareUploader.Listener() {
                @Override public void onSent(String itemId) { done.countDown(); }
                @Override public void onMessage(String message) { done.countDown(); }
            });
        long deadline = System.currentTimeMillis() + 60_000;
        while (done.getCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Share folders left in the outbox. */
    static String[] outbox() {
        String[] names = ShareUploader.outbox(RuntimeEnvironment.getApplication()).list();
        return names == null ? new String[0] : names;
    }

    /** A received photo's width and height. */
    static int[] size(byte[] photo) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photo, 0, photo.length, bounds);
        return new int[] {bounds.outWidth, bounds.outHeight};
    }
}
