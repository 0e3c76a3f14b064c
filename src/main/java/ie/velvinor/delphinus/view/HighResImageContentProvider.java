package ie.velvinor.delphinus.view;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import jalmeria.BuildConfig;

/**
 * Lets the camera app write a full-size photo into this app's private files directory. Every Uri
 * of this provider stands for the single file files/tripImage.jpg, which the screens read after
 * the capture.
 */
public class HighResImageContentProvider extends ContentProvider {

    private static final String IMAGE_FILE_NAME = "tripImage.jpg";

    public static final Uri CONTENT_URI = Uri.parse("content://" + BuildConfig.PROVIDER_AUTHORITY + "/" + IMAGE_FILE_NAME);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File imageFile = new File(getContext().getFilesDir(), IMAGE_FILE_NAME);
        return ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    /**
     * Answers the name and size columns that callers of an openable Uri may ask for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File imageFile = new File(getContext().getFilesDir(), IMAGE_FILE_NAME);
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = IMAGE_FILE_NAME;
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = imageFile.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
