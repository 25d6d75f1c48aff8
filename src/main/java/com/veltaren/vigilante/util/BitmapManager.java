package com.veltaren.vigilante.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This helper class downloads images from the Internet and keeps them in
 * memory.
 * 
 */
public class BitmapManager {
	private static BitmapManager mBitmapManager = null;
	/**
	 * -1 means unset. While unset, adjustImageIcon returns images unscaled.
	 */
	private int mDpi = -1;
	
	/**
	 * Resized marker icons are kept here without a size limit, unlike the LRU image cache. Nothing
	 * in this class removes entries.
	 */
	private final Map<String, Bitmap> mIconsMap = new HashMap<String, Bitmap>();
	private LruCache<String, Bitmap> mImagesCache;

	/**
	 * Default private constructor for singleton.
	 */
	private BitmapManager() {
		// Heap limit in kilobytes. For example, a 64 MB heap gives 65536 KB and a cache of 13107
		// KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/5th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 5;

		mImagesCache = new LruCache<String, Bitmap>(cacheSize) {
			// Must return kilobytes to match the unit of cacheSize.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static BitmapManager getBitmapManager() {
		if (mBitmapManager == null) {
			mBitmapManager = new BitmapManager();
		}

		return mBitmapManager;
	}

	/**
	 * Get the bitmap icon of the provided image url, if already loaded.
	 * 
	 * @param url
	 * @return bitmap
	 */
	public Bitmap getBitmapIcon(String url) {
		Bitmap bitmap;

		if (mIconsMap.containsKey(url)) {
			bitmap = mIconsMap.get(url);
		} else {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Download the specified image from the Internet, resize it to the marker
	 * size and keep it in the icon map. The cached icon is returned if
	 * present. Returns null if an error occurs.
	 * 
	 * @param url
	 *            The URL of the image to download.
	 */
	public Bitmap fetchBitmapIcon(String url) {
		Bitmap bitmap = null;
		if (mIconsMap.containsKey(url)) {
			bitmap = mIconsMap.get(url);
		} else {
			Log.d(this.getClass().getSimpleName(), "image url:" + url);
			try {
				InputStream is = this.fetch(url);
				Bitmap fetched = BitmapFactory.decodeStream(is);
				if (fetched != null) {
					fetched = adjustImageIcon(fetched);
					mIconsMap.put(url, fetched);
					Log.d("BITMAP CREATED!", "Dpi, width, height: "
							+ fetched.getDensity() + " " + fetched.getWidth()
							+ " " + fetched.getHeight());
				} else {
					Log.w(this.getClass().getSimpleName(),
							"could not get thumbnail");
				}
				bitmap = fetched;
			} catch (MalformedURLException e) {
				Log.e(this.getClass().getSimpleName(), "fetchBitmap failed", e);
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "fetchBitmap failed", e);
			} catch (OutOfMemoryError e) {
				Log.e(this.getClass().getSimpleName(), "fetchBitmap failed", e);
				System.gc();
			}
		}

		return bitmap;
	}
	
	/**
	 * Keeps the first bitmap stored for a URL and does not overwrite it.
	 */
	private void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		if (getBitmapImage(url) == null) {
			mImagesCache.put(url, bitmap);
		}
	}

	
	/**
	 * Get the bitmap image of the provided image url.
	 * 
	 * @param url
	 * @return bitmap
	 */
	public Bitmap getBitmapImage(String url) {
		return mImagesCache.get(url);
	}

	/**
	 * Download the specified image from the Internet and keep it in the
	 * memory cache. The cached image is returned if present. Returns null if
	 * an error occurs.
	 * 
	 * @param url
	 *            The URL of the image to download.
	 * @return 
	 * @throws OutOfMemoryError
	 */
	public Bitmap fetchBitmapImage(String url) throws OutOfMemoryError {
		Bitmap bitmap = null;
		Bitmap bmp = getBitmapImage(url);
		if (bmp != null) {
			bitmap = bmp;
		} else {
			Log.d(this.getClass().getSimpleName(), "image url:" + url);
			try {
				InputStream is = this.fetch(url);
				bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null) {
					addBitmapToMemoryCache(url, bitmap);
					Log.d("BITMAP CREATED!", "Dpi, width, height: "
							+ bitmap.getDensity() + " " + bitmap.getWidth()
							+ " " + bitmap.getHeight());
				} else {
					Log.w(this.getClass().getSimpleName(),
							"could not get image");
				}
			} catch (MalformedURLException e) {
				Log.e(this.getClass().getSimpleName(), "fetchBitmap failed", e);
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "fetchBitmap failed", e);
			}
		}

		return bitmap;
	}

	/**
	 * Download the specified image from the Internet.
	 * 
	 * @param urlString
	 *            The URL of the image to download.
	 * @return The stream of the downloaded image.
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private InputStream fetch(String urlString) throws MalformedURLException,
			IOException {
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
	 * Scales to the marker size for mDpi; DENSITY_XHIGH, for example, gives 54x78. Returns the
	 * input unchanged if setDpi was never called or scaling yields null.
	 */
	protected Bitmap adjustImageIcon(Bitmap image) {
		if(mDpi == -1){
			Log.e("ERRO ao usar BitmapManager!", "Tenha certeza de pegar a instancia de BitmapManager e chamar setDpi() antes de chamar adjustImageIcon() ou fetchBitmapIcon().");
		}
		else {
			Bitmap resized_icon = null;
			if(image != null)
				resized_icon = Bitmap.createScaledBitmap(image, BitmapUtil.getMarkerWidth(mDpi), BitmapUtil.getMarkerHeight(mDpi), true);
			
			if(resized_icon != null)
				image = resized_icon;
		}
		
		return image;
	}
	
	public int getDpi() {
		return mDpi;
	}

	public void setDpi(int dpi) {
		this.mDpi = dpi;
	}
	
	
}
