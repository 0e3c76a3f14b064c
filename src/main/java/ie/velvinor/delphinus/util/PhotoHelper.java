package ie.velvinor.delphinus.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class PhotoHelper {

	private static PhotoHelper instance;

	private PhotoHelper() {
	}

	public static synchronized PhotoHelper getInstance() {
		if (instance == null) {
			instance = new PhotoHelper();
		}
		return instance;
	}

	/**
	 * Asks the media scanner to add the photo file, so it shows in the device gallery.
	 */
	public void galleryAddPic(Context context, String filePath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(filePath)));
		context.sendBroadcast(mediaScanIntent);
	}
}
