/*
 * ShareHost registers it under AUTHORITY before each launch, and ShareHost.share builds the stream
 * URIs of its intents with uri(), so the app under test reads shared files through it. openFile
 * ignores the requested mode and always opens the file read-only. Query, insert, update and delete
 * do nothing.
 */
package ai.prirebex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/** Stands for the app that shares: serves files by their path, with the mime type of their name. */
public class SharingApp extends ContentProvider {
    static final String AUTHORITY = "sharing.app";

    static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // An extension that URLConnection does not know gives a null type.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
