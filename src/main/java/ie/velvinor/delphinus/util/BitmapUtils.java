package ie.velvinor.delphinus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();

	/**
	 * Longest side, in pixels, of a photo prepared for upload or for the vessel page.
	 */
	private static final int UPLOAD_MAX_SIZE = 1024;

	/**
	 * JPEG quality of a photo prepared for upload.
	 */
	private static final int UPLOAD_JPEG_QUALITY = 80;

	/**
	 * Decodes the image file at no less than the requested size (a power-of-two sample), turned
	 * upright according to its EXIF orientation. Returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		if (bitmap == null) {
			return null;
		}
		return rotate(bitmap, getExifRotation(filePath));
	}

	/**
	 * Decodes the photo file, scaled down to at most UPLOAD_MAX_SIZE on its longest side and turned
	 * upright, and returns it compressed as JPEG. Returns null if the file cannot be decoded.
	 */
	public static byte[] decodeAndCompressSampledBitmapFromFile(String filePath) {
		Bitmap bitmap = decodeSampledBitmapFromFile(filePath, UPLOAD_MAX_SIZE, UPLOAD_MAX_SIZE);
		if (bitmap == null) {
			return null;
		}
		bitmap = scaleDown(bitmap, UPLOAD_MAX_SIZE);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	/**
	 * Decodes the image behind a content or file Uri, sampled down to about UPLOAD_MAX_SIZE on its
	 * longest side.
	 */
	public static Bitmap decodeUri(Context context, Uri uri) throws Exception {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}

		options.inSampleSize = calculateInSampleSize(options, UPLOAD_MAX_SIZE, UPLOAD_MAX_SIZE);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size. Example: a
	 * 4000x3000 image and 1024x1024 give 2 (2000x1500).
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= maxSize && height <= maxSize) {
			return bitmap;
		}
		float scale = Math.min((float) maxSize / width, (float) maxSize / height);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	private static int getExifRotation(String filePath) {
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not read the EXIF orientation of " + filePath + ": " + e.getMessage());
			return 0;
		}
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
