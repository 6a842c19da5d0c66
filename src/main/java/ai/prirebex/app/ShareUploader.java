/*
 * Takes photos, PDFs and text from a system share intent, stores them as a folder on disk and
 * uploads each folder as one multipart POST. accept reads the intent on the caller's thread, then
 * collect, send and keep or delete run on one background thread, and the outcome is posted back on
 * the main thread. Each share gets a folder under the outbox. It starts with a draft prefix, and
 * keep renames it to a queued folder when the upload must be retried. flushQueue later resends
 * queued folders and drops any folder older than seven days. The bearer key lives in encrypted
 * preferences and is read on every send.
 */
package ai.prirebex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Принимает фото и PDF, которыми пользователь поделился в системном меню
 * «Отправить» в любом приложении и уносит их в Домовик.
 *
 * Каталог-очередь, draft→committed, заголовок Idempotency-Key == поле
 * idempotency_key, TTL 7 суток, порог 20 МБ, фото ≤2048px/JPEG-85,
 * ≤10 вложений, ключ в EncryptedSharedPreferences.
 */
public final class ShareUploader {

    /**
     * Base address that send joins with the share endpoint path; the prirebex.server property
     * points it elsewhere.
     */
    public static final String SERVER = System.getProperty("prirebex.server", "https://app.share-inbox.example");
    static final int MAX_FILES = 10;
    static final int MAX_TEXT = 10_000;
    static final int MAX_PHOTO_SIDE = 2_048;
    /**
     * Equals 20 971 520 bytes. read returns null once the running total passes it, so collect
     * skips that attachment.
     */
    static final long MAX_FILE_BYTES = 20L * 1024 * 1024;
    /**
     * Equals 604 800 000 ms. flushQueue compares this with a folder's last-modified time.
     */
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    private static final String PREFS = "prirebex_share";
    private static final String KEY = "share_key";
    /**
     * Folders with this prefix are never picked up by flushQueue. keep strips the prefix to queue
     * a folder.
     */
    private static final String DRAFT = "draft-";

    /**
     * One thread runs every collect, send and flush one at a time in submission order, so two
     * uploads never overlap.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * SENT and REJECTED end a folder's life because callers delete it. NO_KEY and OFFLINE leave it
     * for a later flushQueue.
     */
    enum Outcome { SENT, NO_KEY, REJECTED, OFFLINE }

    static final class Result {
        final Outcome outcome;
        final String itemId;   // у SENT — id пришедшей в Prirebex inbox-карточки
        final String message;

        Result(Outcome outcome, String itemId, String message) {
            this.outcome = outcome;
            this.itemId = itemId;
            this.message = message;
        }
    }

    public interface Listener {
        void onSent(String itemId);
        void onMessage(String message);
    }

    private ShareUploader() {}

    /**
     * Builds encrypted preferences on each call, creating the keystore master key on first use. It
     * can throw, and callers either pass that on or swallow it.
     */
    private static SharedPreferences prefs(Context context) throws Exception {
        return EncryptedSharedPreferences.create(
            PREFS, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context.getApplicationContext(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /** Ключ — в EncryptedSharedPreferences. */
    public static void saveKey(Context context, String key) throws Exception {
        // commit writes synchronously and reports failure, which becomes an IOException so the
        // caller knows no key was stored.
        if (!prefs(context).edit().putString(KEY, key).commit()) {
            throw new IOException("ключ не записан");
        }
    }

    public static void clearKey(Context context) throws Exception {
        prefs(context).edit().remove(KEY).commit();
    }

    /**
     * A missing key, an empty key and any keystore or preferences failure all give null, which
     * send reports as NO_KEY.
     */
    static String loadKey(Context context) {
        try {
            String key = prefs(context).getString(KEY, "");
            return (key == null || key.isEmpty()) ? null : key;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isShare(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * Each share is one subfolder here, named by a random UUID with or without the draft prefix.
     */
    static File outbox(Context context) {
        return new File(context.getCacheDir(), "share-outbox");
    }

    /**
     * Принимает «Отправить» целиком: снимает копии с content-uri, складывает
     * в очередь и, есть ключ и сеть — уносит. Что не ушло, останется в очереди
     * до flushQueue.
     */
    public static void accept(Context context, Intent intent, Listener listener) {
        // Uses the application context, so the background task holds no reference to the calling
        // component.
        Context appContext = context.getApplicationContext();
        // The intent is read here, before the task is queued, and only the URI list and text cross
        // to the worker.
        List<Uri> uris = streams(intent);
        String text = textOf(intent);
        WORKER.execute(() -> {
            File dir = collect(appContext, uris, text);
            // null means the folder could not be made, nothing usable was found, or copying
            // failed.
            if (dir == null) {
                post(listener, null, "Здесь нет фото, PDF или текста для Домовика");
                return;
            }
            Result result = send(appContext, dir);
            switch (result.outcome) {
                case SENT:
                    delete(dir);
                    post(listener, result.itemId, null);
                    return;
                case NO_KEY:
                    // The draft becomes a queued folder, and its UUID stays the same, so a later
                    // retry resends the same idempotency key.
                    keep(dir);
                    post(listener, null, "Войдите в Домовик, отправим сразу после входа");
                    return;
                case REJECTED:
                    delete(dir);
                    post(listener, null, result.message);
                    return;
                // Reached only for OFFLINE.
                default:
                    keep(dir);
                    post(listener, null, "Нет связи. Отправим, когда появится сеть");
            }
        });
    }

    /** Шлём накопленное в прошлые разы, самое старое - первым. */
    public static void flushQueue(Context context) {
        Context appContext = context.getApplicationContext();
        WORKER.execute(() -> {
            // null when the outbox was never created, so there is nothing to flush.
            File[] folders = outbox(appContext).listFiles();
            if (folders == null) return;
            Arrays.sort(folders, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            long now = System.currentTimeMillis();
            for (File dir : folders) {
                // The age check runs before the draft check, so a draft left behind is also
                // removed once it is older than seven days.
                if (now - dir.lastModified() > MAX_AGE_MS) {
                    delete(dir);
                    continue;
                }
                // Drafts are never sent from here. Only folders that keep has renamed are sent.
                if (dir.getName().startsWith(DRAFT)) continue;
                Result result = send(appContext, dir);
                if (result.outcome == Outcome.SENT || result.outcome == Outcome.REJECTED) {
                    delete(dir);
                    continue;
                }
                return;   // связи нет — дальше смысла ломиться нет, ключа тоже
            }
        });
    }

    /**
     * The choice is by itemId alone. A SENT result always carries a non-null id because optString
     * returns an empty string when the field is absent, so onSent can receive an empty string.
     */
    private static void post(Listener listener, String itemId, String message) {
        if (listener == null) return;
        MAIN.post(() -> {
            if (itemId != null) listener.onSent(itemId);
            else listener.onMessage(message);
        });
    }

    /**
     * On API 33 and up the typed getter is used, and older releases use the untyped one. A missing
     * extra gives an empty list.
     */
    static List<Uri> streams(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> extra = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (extra != null) uris.addAll(extra);
        } else {
            Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) uris.add(uri);
        }
        return uris;
    }

    static String textOf(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }

    /** Копирует вложения и meta.json в черновик; пустой черновик удаляется. */
    static File collect(Context context, List<Uri> uris, String text) {
        // The UUID is both the folder name and the id in meta.json, which send uses as the
        // idempotency key.
        String id = UUID.randomUUID().toString();
        File dir = new File(outbox(context), DRAFT + id);
        // With a fresh random name, false here means the folder could not be created.
        if (!dir.mkdirs()) return null;
        ContentResolver resolver = context.getContentResolver();

        JSONArray items = new JSONArray();
        try {
            for (Uri uri : uris) {
                // The cap counts only saved attachments. For example, 12 shared images where 2
                // fail to decode still yield 10 files.
                if (items.length() >= MAX_FILES) break;
                // An unknown type becomes an empty string and falls through to the skip branch.
                String mime = resolver.getType(uri);
                if (mime == null) mime = "";
                String name;
                byte[] data;
                if (mime.equals("application/pdf")) {
                    data = read(resolver, uri);
                    // Numbering is shared across types by saved count, so a PDF then an image
                    // become 1.pdf and 2.jpg and never collide.
                    name = (items.length() + 1) + ".pdf";
                } else if (mime.startsWith("image/")) {
                    data = photoJPEG(resolver, uri);
                    name = (items.length() + 1) + ".jpg";
                    // photoJPEG always re-encodes, so a shared PNG is stored and declared as JPEG.
                    mime = "image/jpeg";
                } else {
                    continue;
                }
                // null comes from the size limit, a stream that cannot be opened, or an
                // undecodable image.
                if (data == null || data.length == 0) continue;
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(data);
                }
                items.put(new JSONObject().put("name", name).put("mime", mime));
            }

            String body = text.trim();
            // The cut counts UTF-16 chars after trimming, so 12 000 chars keep the first 10 000.
            if (body.length() > MAX_TEXT) body = body.substring(0, MAX_TEXT);
            // A share with no files and blank text leaves no folder behind.
            if (items.length() == 0 && body.isEmpty()) {
                delete(dir);
                return null;
            }
            JSONObject meta = new JSONObject()
                .put("id", id)
                .put("text", body)
                .put("files", items);
            // meta.json is written last. If anything fails earlier, the catch removes the whole
            // draft.
            try (OutputStream out = new FileOutputStream(new File(dir, "meta.json"))) {
                out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            }
            return dir;
        } catch (Exception e) {
            delete(dir);
            return null;
        }
    }

    /**
     * Buffers the whole stream in memory. It returns null if the stream cannot be opened or grows
     * past the size limit.
     */
    static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                total += read;
                if (total > MAX_FILE_BYTES) return null;
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** Большую сторону режем до 2048px по степени двойки и доводим точно, JPEG-85. */
    static byte[] photoJPEG(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        // This finds the largest power of two that keeps the long side at 2048 or more. For
        // 6000×4000, 6000/2=3000 gives 2, 6000/4=1500 stops, so it decodes about 3000×2000. For
        // 4096 it gives 2, and for 3000 it gives 1.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PHOTO_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        // The stream is reopened because the bounds pass consumed the first one.
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) return null;

        Matrix transform = new Matrix();
        // Continuing 3000×2000, the scale is 2048/3000≈0.683, so the image becomes 2048×1365.
        // Images already within 2048 are not enlarged.
        float scale = Math.min(1f, (float) MAX_PHOTO_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        transform.postScale(scale, scale);
        transform.postRotate(rotation(resolver, uri));
        // Scale and EXIF rotation are applied in one filtered pass. createBitmap can return the
        // source itself when nothing changes, hence the identity check before recycling.
        Bitmap fitted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fitted.compress(Bitmap.CompressFormat.JPEG, 85, out);
        if (fitted != bitmap) fitted.recycle();
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Opens the stream a third time. Only the three plain rotations map to an angle, and mirrored
     * orientations or any read error give 0.
     */
    static int rotation(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) return 0;
            switch (new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Отправляет черновик одним multipart POST. */
    static Result send(Context context, File dir) {
        String key = loadKey(context);
        // The key is checked before any disk or network work, so a missing key is reported as
        // NO_KEY at once.
        if (key == null) return new Result(Outcome.NO_KEY, null, null);
        JSONObject meta;
        try {
            meta = new JSONObject(new String(
                readFile(new File(dir, "meta.json")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // An unreadable meta.json cannot succeed later, so REJECTED makes the caller delete
            // the folder.
            return new Result(Outcome.REJECTED, null, "Не получилось прочитать файлы");
        }
        String id = meta.optString("id");
        String boundary = "prirebex-" + UUID.randomUUID();

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SERVER + "/api/v1/inbox/share").openConnection();
            // 20 s to connect and 90 s to wait for the reply. A timeout lands in the catch as
            // OFFLINE.
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(90_000);
            connection.setDoOutput(true);
            // The body is streamed in chunks instead of being buffered whole in memory.
            connection.setChunkedStreamingMode(0);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            // The same id goes both in this header and in the first form field.
            connection.setRequestProperty("Idempotency-Key", id);
            connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

            try (OutputStream stream = connection.getOutputStream()) {
                field(stream, boundary, "idempotency_key", id);
                String text = meta.optString("text");
                // Blank text is omitted instead of being sent as an empty field.
                if (!text.isEmpty()) field(stream, boundary, "text", text);
                JSONArray files = meta.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); i++) {
                    JSONObject descriptor = files.getJSONObject(i);
                    File file = new File(dir, descriptor.getString("name"));
                    // A listed file that has disappeared is skipped silently, and the rest still
                    // upload.
                    if (!file.exists()) continue;
                    line(stream, "--" + boundary);
                    line(stream, "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"");
                    line(stream, "Content-Type: " + descriptor.getString("mime"));
                    line(stream, "");
                    stream.write(readFile(file));
                    line(stream, "");
                }
                // The closing delimiter with a trailing double dash ends the multipart body.
                line(stream, "--" + boundary + "--");
            }

            // Blocks until the server answers. Failures here are caught as OFFLINE.
            int code = connection.getResponseCode();
            // Error replies come from the error stream, which may be null. In that case an empty
            // reply is used.
            InputStream body = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
            JSONObject reply;
            try (InputStream stream = body) {
                reply = (stream != null)
                    ? new JSONObject(new String(readAll(stream), StandardCharsets.UTF_8))
                    : new JSONObject();
            } catch (Exception e) {
                // An unparsable body becomes an empty object, so the status code alone still
                // decides the outcome.
                reply = new JSONObject();
            }
            if (code == 200 || code == 201) {
                return new Result(Outcome.SENT, reply.optString("inbox_item_id"), null);
            }
            // An unauthorized reply is treated like a missing key, so the folder is kept for after
            // login.
            if (code == 401) return new Result(Outcome.NO_KEY, null, null);
            if (code >= 400 && code < 500 && code != 408 && code != 429) {
                // The server's message is shown if present, otherwise a generic fallback is used.
                return new Result(Outcome.REJECTED, null,
                    reply.optString("message", "Не получилось отправить"));
            }
            return new Result(Outcome.OFFLINE, null, null);   // 408, 429, 5xx - попробуем позже
        } catch (Exception e) {
            return new Result(Outcome.OFFLINE, null, null);   // нет связи - попробуем позже
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void field(OutputStream out, String boundary, String name, String value)
            throws IOException {
        line(out, "--" + boundary);
        line(out, "Content-Disposition: form-data; name=\"" + name + "\"");
        line(out, "");
        line(out, value);
    }

    private static void line(OutputStream out, String value) throws IOException {
        out.write((value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return readAll(stream);
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = stream.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /** Не ушло - черновик в очередь, чтобы flushQueue отправил позже. */
    static void keep(File dir) {
        // Only drafts are renamed. The folder keeps its UUID, which is the same id meta.json
        // holds.
        String name = dir.getName();
        if (name.startsWith(DRAFT)) {
            dir.renameTo(new File(dir.getParentFile(), name.substring(DRAFT.length())));
        }
    }

    static void delete(File dir) {
        // Removes one level only, which is enough because share folders hold just plain files.
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) file.delete();
        dir.delete();
    }
}
