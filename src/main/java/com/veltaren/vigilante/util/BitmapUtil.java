package com.veltaren.vigilante.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BitmapUtil {
	/**
	 * Marker width in pixels: 27 at medium density, doubled and tripled at xhigh and xxhigh. Any
	 * other density, including unlisted ones, gets 40.
	 */
	public static int getMarkerWidth(int dpi) {
		int size;
		switch (dpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			size = 27;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			size = 54;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			size = 81;
			break;
		default:
			size = 40;
			break;
		}
		return size;
	}

	/**
	 * Heights follow the same scheme as the widths (39, 78, 117, default 58).
	 */
	public static int getMarkerHeight(int dpi) {
		int size;
		switch (dpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			size = 39;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			size = 78;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			size = 117;
			break;
		default:
			size = 58;
			break;
		}
		return size;
	}
	
	/**
	 * Only builds a name from the current milliseconds under DCIM; the file itself is not created.
	 * Returns null if building the path throws.
	 */
	public static File getNewImageFile() {
		File file = null;
		try {
			File root = Environment.getExternalStorageDirectory();
			file = new File(root + "/DCIM/", "image" + new Date().getTime()
					+ ".png");
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}

		return file;
	}
	
	/**
	 * Get real file path from URI
	 * 
	 * @return String
	 */
	public static String getImagePath(Uri contentUri, Context context) {
		String pathResult = "";
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				pathResult = cursor.getString(column_index);
			cursor.close();
		} else
			pathResult = contentUri.getPath();

		return pathResult;
	}
	
	public static String getImagePathWorkaround(Uri uri) {
		// Esta em forma de content://
		// com.android.providers.media.documents/document/image%3A137
		// Precisa normalizar

		// content://com.android.providers.media.documents/document/image%3A136
		String str_uri = uri.toString();
		Log.d("Image uri workaround--", str_uri);
		String photo_uri_recode = null;

		if (str_uri.startsWith("content://com.android") && str_uri.contains("%3A")) {
			String[] photo_split = str_uri.split("%3A");
			photo_uri_recode = "content://media/external/images/media/"
					+ photo_split[1];
			Log.d("Image uri changed--", photo_uri_recode);

			return photo_uri_recode;
		} else {
			// content://media/external/images/media/136
			Log.d("Image uri --", "default: getPath = " + uri.getPath());
			return uri.getPath();
		}
	}
	
	/** Return Bitmap */
	public static Bitmap decodeFile(String tmpPath) {
        Bitmap b = null;
        try {
			BitmapFactory.Options o = imageOptions(tmpPath);
	        b = BitmapFactory.decodeFile(tmpPath, o);
        }
        catch(Throwable e) {
        	e.printStackTrace();
        }
		return b;
	}
	
	/**
	 * Picks a power-of-two sample size that keeps both sides at least 500 px. For example, a
	 * 3000x2000 image gets scale 4 and decodes to 750x500. An unreadable file reports size 0 and
	 * gets 1.
	 */
	public static BitmapFactory.Options imageOptions(String tmpPath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(tmpPath, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = 500;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		// Stops as soon as another halving would take either side below 500.
		while (true) {
			if (width_tmp / scale / 2 < REQUIRED_SIZE
					|| height_tmp / scale / 2 < REQUIRED_SIZE) {
				break;
			}

			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		return o2;
	}
	
	/**
	 * Download the specified image from the Internet.
	 * 
	 * @param urlString
	 *            The URL of the image to download.
	 * @return The bitmap of the downloaded image, or null on failure.
	 */
	public static Bitmap fetchBitmap(String urlString) {
		Bitmap bitmap = null;
		
		Log.d("BitmapUtil", "image url:" + urlString);
		try {
			InputStream is = fetch(urlString);
			bitmap = BitmapFactory.decodeStream(is);
			if (bitmap != null) {
				Log.d("BITMAP CREATED!", "Dpi, width, height: "
						+ bitmap.getDensity() + " " + bitmap.getWidth()
						+ " " + bitmap.getHeight());
			} else {
				Log.e("BitmapUtil",
						"erro ao carregar bitmap (get null): " + urlString);
			}
		} catch (MalformedURLException e) {
			Log.e("BitmapUtil", "fetchBitmap failed: " + urlString, e);
		} catch (IOException e) {
			Log.e("BitmapUtil", "fetchBitmap failed: " + urlString, e);
		}

		return bitmap;
	}
	
	private static InputStream fetch(String urlString)
			throws MalformedURLException, IOException {
		Log.i("image url", "image url: " + urlString);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		// The body is read whole and the client's connection closed before the stream is handed on.
		try {
			HttpResponse response = httpClient.execute(request);
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Get bitmap with memory adjust
	 * @param picturePath Path to the image in SD card
	 * @return Bitmap with scale
	 */
	public static Bitmap getScaledBitmap(String picturePath, int width, int height) throws OutOfMemoryError {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, width, height);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(picturePath, options);
	}

	/**
	 * Get bitmap with memory adjust
	 * @param picture File descriptor representing image
	 * @return Bitmap with scale
	 */
	public static Bitmap getScaledBitmap(FileDescriptor picture, int width, int height) throws OutOfMemoryError {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(picture, null, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, width, height);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(picture, null, options);
	}

	/**
	 * Calculate image to be downloaded with a good resolution not pixelated 
	 * @param options Bitmap options
	 * @param reqWidth Width required
	 * @param reqHeight Height required
	 * @return Sample size
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			// Choose the smallest ratio
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}
}
