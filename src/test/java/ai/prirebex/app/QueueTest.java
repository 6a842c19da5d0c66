/*
 * Tests the share outbox: shares that stay queued while no key is stored or the server is stopped,
 * and how storing a key or resuming the activity sends them. queue() shares text to the running
 * activity and finds the folder it left; textsSince() reads the texts the loopback server kept
 * after a given count. SERVER is static and shared by every test, so each test counts its items
 * before it starts. Folder ages are set through modification times, not by sharing at different
 * moments.
 */
package ai.prirebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.getcapacitor.PluginCall;

import inbox.ShareInboxServer;
import keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.security.Security;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    /**
     * One hour in milliseconds, used to backdate outbox folders with setLastModified.
     */
    private static final long HOUR = 60 * 60 * 1000;

    /**
     * Compares outbox listings taken before and after the share, so it fails with "nothing queued"
     * whenever deliver leaves no new folder behind.
     */
    private static File queue(ActivityController<MainActivity> app, String text) {
        Set<String> before = Set.of(ShareHost.outbox());
        ShareHost.deliver(app, List.of(), text);
        for (String name : ShareHost.outbox()) {
            // If more than one name is new, the first in listing order is taken; File.list gives
            // no particular order.
            if (!before.contains(name)) return new File(ShareUploader.outbox(app.get()), name);
        }
        throw new AssertionError("nothing queued");
    }

    private static List<String> textsSince(int before) {
        List<ShareInboxServer.Item> items = ShareHost.SERVER.items();
        // items() returns a copy in arrival order, so the sublist after before holds just this
        // test's items, oldest first.
        return items.subList(before, items.size()).stream().map(item -> item.text).toList();
    }

    @Test
    public void storedKeySendsTheQueueOldestFirstAndAMissingKeyClearsIt() throws Exception {
        int before = ShareHost.SERVER.items().size();
        ActivityController<MainActivity> app = ShareHost.launch(new Intent(Intent.ACTION_MAIN));
        File first = queue(app, "первое");
        File second = queue(app, "второе");
        // The older one gets the later name, so that name order is not age order.
        boolean firstLater = first.getName().compareTo(second.getName()) > 0;
        long now = System.currentTimeMillis();
        // Worked case: if firstLater is true, first gets now − 2h and second now − 1h, so first is
        // the older and is expected first below; otherwise second is the older and comes first.
        first.setLastModified(now - (firstLater ? 2 : 1) * HOUR);
        second.setLastModified(now - (firstLater ? 1 : 2) * HOUR);

        // store waits for the worker, so by the next line the whole queue has been sent.
        PluginCall stored = ShareHost.store(app.get(), ShareHost.KEY);

        assertNull(stored.getRejected());
        assertEquals(firstLater ? List.of("первое", "второе") : List.of("второе", "первое"),
            textsSince(before));
        // An empty outbox shows that each sent folder was deleted.
        assertEquals(0, ShareHost.outbox().length);

        // With null no key field goes into the call data; the call is expected to resolve, and the
        // share that follows is queued with the sign-in toast instead of being sent.
        assertNull(ShareHost.store(app.get(), null).getRejected());
        queue(app, "после выхода");
        assertEquals("Войдите в Домовик, отправим сразу после входа", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKeyThatCannotBeSavedRejectsTheCall() throws Exception {
        ActivityController<MainActivity> app = ShareHost.launch(new Intent(Intent.ACTION_MAIN));
        // Without the keystore provider the key cannot be saved; the provider list is global to
        // the JVM, so finally installs it again for the tests that follow.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        try {
            assertEquals("ключ не сохранён", ShareHost.store(app.get(), ShareHost.KEY).getRejected());
        } finally {
            AndroidKeyStoreProvider.install();
        }
    }

    @Test
    public void resumeDropsOldFoldersSkipsDraftsAndStopsWhenOffline() throws Exception {
        int before = ShareHost.SERVER.items().size();
        ActivityController<MainActivity> app = ShareHost.launch(new Intent(Intent.ACTION_MAIN));
        File old = queue(app, "старое");
        File one = queue(app, "раз");
        File two = queue(app, "два");
        // Made with collect directly rather than shared; this folder is expected to stay in the
        // outbox through both resumes.
        File draft = ShareUploader.collect(RuntimeEnvironment.getApplication(), List.of(), "черновик");
        long now = System.currentTimeMillis();
        // Worked ages: old is 8 days old, one 2 hours and two 1 hour, so one is expected before
        // two once sending works.
        old.setLastModified(now - 8 * 24 * HOUR);
        one.setLastModified(now - 2 * HOUR);
        two.setLastModified(now - HOUR);
        ShareUploader.saveKey(app.get(), ShareHost.KEY);

        // start reuses the port after a stop, which matters because ShareUploader reads the server
        // address only once.
        ShareHost.SERVER.stop();
        try {
            // Resuming starts a pass over the outbox and awaitWorker waits for it; with the server
            // stopped nothing arrives, yet the 8-day folder is already gone after this pass.
            app.pause().resume();
            ShareHost.awaitWorker();
        } finally {
            ShareHost.SERVER.start();
        }
        assertEquals(Set.of(one.getName(), two.getName(), draft.getName()), Set.of(ShareHost.outbox()));
        assertEquals(List.of(), textsSince(before));

        // The server is up again, so this resume sends the two kept shares oldest first and leaves
        // only the collected folder.
        app.pause().resume();
        ShareHost.awaitWorker();
        assertEquals(List.of("раз", "два"), textsSince(before));
        assertEquals(Set.of(draft.getName()), Set.of(ShareHost.outbox()));
    }
}
