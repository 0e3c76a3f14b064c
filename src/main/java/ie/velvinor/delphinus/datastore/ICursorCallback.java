package ie.velvinor.delphinus.datastore;

import android.database.Cursor;

/**
 * Reads the rows of a query's cursor. The cursor is closed once map returns, so it must not be
 * kept.
 */
public interface ICursorCallback {

    void map(Cursor cursor);
}
