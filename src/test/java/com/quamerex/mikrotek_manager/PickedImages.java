/*
 * Serves test images through a content provider so the app's image picking flow reads them as it
 * would a real picked file. image writes a square PNG into the app cache and registers this
 * provider under the picked.images authority; query and openFile then map the URI's last segment
 * back to that cached file. Only reads are served; insert, delete and update change nothing.
 */
package com.quamerex.mikrotek_manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a picker hands the app: content://picked.images/<name>.png, a PNG of the given side. */
public class PickedImages extends ContentProvider {

    /**
     * Registers the provider on every call before writing, so a test may call image many times; a
     * second call with the same name overwrites the file.
     */
    static Uri image(String name, int side) throws IOException {
        Robolectric.setupContentProvider(PickedImages.class, "picked.images");
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // Sides above 64 get opaque random pixels seeded by the side, so the PNG stays large and
        // the same across runs; smaller sides are one solid colour. For example side 200 gives
        // 40000 noisy pixels, side 40 a flat square.
        Random noise = new Random(side);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) bitmap.setPixel(x, y, side > 64 ? noise.nextInt() | 0xFF000000 : 0xFF2E7D32);
        }
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            // PNG is lossless, so the quality 100 has no effect on the bytes written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.parse("content://picked.images/" + name);
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // One row with the two OpenableColumns fields, the name from the URI and the cached file's
        // byte length.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri.getLastPathSegment()).length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opened read-only whatever mode is asked; a name with no cached file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; the files are made by image.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
