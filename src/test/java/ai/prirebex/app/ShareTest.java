/*
 * Tests a share end to end through SharingApp and the loopback server: photo scaling and rotation,
 * PDFs passed byte for byte, text trimming, limits on file count, file size and text length, the
 * toast for unusable input, queuing without a key or without a server, and a server rejection.
 * photo() and pdf() write the input files into a temporary folder that JUnit removes after each
 * test. Each test counts the shared server's items first and reads only the ones after.
 */
package ai.prirebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import inbox.ShareInboxServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Compresses a single-colour bitmap to JPEG, then writes the orientation tag into that file in
     * place with ExifInterface.
     */
    static File photo(File file, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    static File pdf(File file, int bytes) throws IOException {
        // Arrays.copyOf pads the 9-byte header with zero bytes up to exactly the given size, e.g.
        // pdf(f, 5000) is 9 header bytes and 4991 zeros.
        return Files.write(file.toPath(), Arrays.copyOf("%PDF-1.4\n".getBytes(), bytes)).toFile();
    }

    /** MainActivity running, with the key handed over by the web layer. */
    static ActivityController<MainActivity> running() throws Exception {
        ActivityController<MainActivity> app = ShareHost.launch(new Intent(Intent.ACTION_MAIN));
        // The key goes through the bridge as the web layer hands it over, so later shares are sent
        // instead of queued.
        ShareHost.store(app.get(), ShareHost.KEY);
        return app;
    }

    @Test
    public void photoPdfAndTextGoInOneRequestAndTheItemOpens() throws Exception {
        // Worked size: 3000×1500 with ROTATE_90; scaling the long side to 2048 gives 2048×1024,
        // and the quarter turn swaps it to the 1024×2048 checked below.
        File photo = photo(folder.newFile("big.jpg"), 3000, 1500, ExifInterface.ORIENTATION_ROTATE_90);
        File pdf = pdf(folder.newFile("bill.pdf"), 5000);
        int before = ShareHost.SERVER.items().size();
        // The key is saved before launch because this share arrives as the launch intent itself,
        // not through newIntent on a running activity.
        ShareUploader.saveKey(RuntimeEnvironment.getApplication(), ShareHost.KEY);

        // Leading spaces and the trailing newline in the text are expected to be trimmed away on
        // the server's side.
        MainActivity activity = ShareHost.launch(ShareHost.share(List.of(photo, pdf), "  Счёт за воду \n")).get();

        List<ShareInboxServer.Item> items = ShareHost.SERVER.items();
        assertEquals(before + 1, items.size());
        ShareInboxServer.Item item = items.get(before);
        assertEquals("Счёт за воду", item.text);
        // Parts are renamed by position and type, 1.jpg and 2.pdf, not by the shared names big.jpg
        // and bill.pdf.
        assertEquals("1.jpg", item.files.get(0).filename);
        assertEquals("image/jpeg", item.files.get(0).contentType);
        // Scaled to a long side of 2048 and turned by the EXIF rotation.
        assertArrayEquals(new int[] {1024, 2048}, ShareHost.size(item.files.get(0).data));
        assertEquals("2.pdf", item.files.get(1).filename);
        assertEquals("application/pdf", item.files.get(1).contentType);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), item.files.get(1).data);
        assertEquals("Отправлено в Домовик", ShadowToast.getTextOfLatestToast());
        // The WebView is sent to the inbox page of the item, using the id the server answered.
        assertEquals("https://app.example/home/inbox?item=" + item.id,
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals(0, ShareHost.outbox().length);
    }

    @Test
    public void atMostTenFilesNoneOver20MbAndTextCut() throws Exception {
        List<File> files = new ArrayList<>();
        // 21 MB is under the server's 25 MB request limit, so its absence below comes from the
        // app's own 20 MB limit, not from a 413.
        files.add(pdf(folder.newFile("huge.pdf"), 21 * 1024 * 1024));
        for (int i = 0; i < 11; i++) files.add(pdf(folder.newFile(i + ".pdf"), 100));
        ActivityController<MainActivity> app = running();
        int before = ShareHost.SERVER.items().size();

        ShareHost.deliver(app, files, "я".repeat(12_000));

        ShareInboxServer.Item item = ShareHost.SERVER.items().get(before);
        // Of the eleven 100-byte files only ten arrive, and every part is 100 bytes, so the huge
        // PDF is not among them.
        assertEquals(10, item.files.size());
        for (ShareInboxServer.Part file : item.files) assertEquals(100, file.data.length);
        // 12,000 characters are cut to the first 10,000.
        assertEquals(10_000, item.text.length());
    }

    @Test
    public void nothingUsableLeavesNoFolder() throws Exception {
        ActivityController<MainActivity> app = running();
        File note = Files.writeString(folder.newFile("note.txt").toPath(), "hi").toFile();
        // A plain text file with whitespace-only text is expected to give the toast and to leave
        // no outbox folder.
        ShareHost.deliver(app, List.of(note), " \n ");
        assertEquals("Здесь нет фото, PDF или текста для Домовика", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShareHost.outbox().length);
    }

    @Test
    public void noKeyOrNoServerQueuesTheShare() throws Exception {
        ActivityController<MainActivity> app = ShareHost.launch(new Intent(Intent.ACTION_MAIN));
        ShareHost.deliver(app, List.of(), "без ключа");
        assertEquals("Войдите в Домовик, отправим сразу после входа", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShareHost.outbox().length);
        // A queued share must not look like a collected draft folder.
        assertFalse(ShareHost.outbox()[0].startsWith("draft-"));

        ShareHost.SERVER.stop();
        try {
            // The key is stored while the server is down, so the share below fails to send and is
            // queued next to the first.
            ShareHost.store(app.get(), ShareHost.KEY);
            ShareHost.deliver(app, List.of(), "без связи");
            assertEquals("Нет связи. Отправим, когда появится сеть", ShadowToast.getTextOfLatestToast());
            assertEquals(2, ShareHost.outbox().length);
        } finally {
            ShareHost.SERVER.start();
        }
    }

    @Test
    public void aRejectedShareIsDroppedWithTheServersMessage() throws Exception {
        // Worked limit: each 13 MB file is under the app's 20 MB file limit, but the two together
        // come to 26 MB, over the server's 25 MB MAX_REQUEST, so the server answers 413.
        File a = pdf(folder.newFile("a.pdf"), 13 * 1024 * 1024);
        File b = pdf(folder.newFile("b.pdf"), 13 * 1024 * 1024);
        ShareHost.deliver(running(), List.of(a, b), null);
        assertEquals("Слишком большая отправка", ShadowToast.getTextOfLatestToast());
        // The share is dropped after the rejection rather than kept for a retry.
        assertEquals(0, ShareHost.outbox().length);
    }
}
