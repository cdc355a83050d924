/*
 * A test ContentProvider that plays the document picker's result. pick registers the provider
 * under AUTHORITY and gives the shadow content resolver a byte-stream supplier for a content Uri.
 * Opening that Uri then yields the given bytes, while getType and query answer the MIME type and
 * display name from the Uri's last path segment. Insert, delete and update change nothing.
 */
package org.weltebex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the document picker hands the app: a content Uri with a name and a type
 * (content://org.weltebex.picked/<name>), read as the given bytes.
 */
public class PickedFiles extends ContentProvider {

    /**
     * Must match the authority built into the Uri in pick, or lookups will not reach this
     * provider.
     */
    static final String AUTHORITY = "org.weltebex.picked";

    /** Registers the provider and returns the Uri of a picked file holding these bytes. */
    static Uri pick(String name, byte[] bytes) throws Exception {
        Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
        // The name is Uri-encoded so spaces or slashes stay in one path segment;
        // getLastPathSegment decodes it back for getType and query.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name));
        // The supplier builds a new stream on each open, so the same Uri can be read more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Suffix checks are case sensitive: report.pdf maps to application/pdf, while report.PDF
        // falls through to text/plain.
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A one-column, one-row cursor holding only the display name; the projection, selection
        // and sort are ignored.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        c.addRow(new Object[]{uri.getLastPathSegment()});
        return c;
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
