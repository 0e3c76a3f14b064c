package ie.velvinor.delphinus.util;

import android.os.Environment;

import java.io.File;

/**
 * Resolves the album directory under the DCIM folder of the external storage.
 */
public final class AlbumDirStorageFactory {

    private static final String CAMERA_DIR = "/dcim/";

    /**
     * albumName is appended verbatim after the lowercase /dcim/ segment; a null name becomes
     * "null".
     */
    public static File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory()
                + CAMERA_DIR+ albumName);
    }
}
