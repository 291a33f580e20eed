/*
 * Loads an image into an ImageView in the background: it tries a saved copy in the given folder,
 * then in storageDir, and only then downloads from the URL. The download is decoded at reduced
 * size and saved for next time. Parameters are the URL, the file name and an optional folder. A
 * loading drawable shows meanwhile, and a placeholder if nothing could be loaded.
 */
package com.zallaza.manga_spanish.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.zallaza.manga_spanish.R;

import java.io.InputStream;
import java.net.URL;

public final class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	public ImageLoadTask(ImageView paramImageView) {
		this.imageView = paramImageView;
	}

	private static Bitmap decodeBitmap(String... params) {
		String localObject2 = "";
		if (params.length > 2) {
			localObject2 = params[2];
		}
		Bitmap localBitmap = AppUtils.loadThumbnail(params[1], localObject2);
		int i = 100;
		int k = 120;

		if (localBitmap == null) {
			localBitmap = AppUtils.loadThumbnail(params[1], AppUtils.storageDir);
		}
		if (localBitmap == null) {
			// Determine screen size:
			if (localObject2 != AppUtils.coverDir) {
				DisplayMetrics localDisplayMetrics = Resources.getSystem().getDisplayMetrics();
				i = localDisplayMetrics.widthPixels;
				k = localDisplayMetrics.heightPixels;
			}
			try {
				// Only spaces are percent-encoded; other characters pass to URL as they are.
				String localObject3 = params[0].replaceAll(" ", "%20");
				InputStream localInputStream = new URL(localObject3).openStream();
				BitmapFactory.Options localOptions = new BitmapFactory.Options();
				// The first pass reads only the dimensions and consumes the stream, so a second
				// connection is opened for the real decode.
				localOptions.inJustDecodeBounds = true;

				// Determine how much to scale down the image:
				BitmapFactory.decodeStream(localInputStream, null, localOptions);
				localOptions.inSampleSize = AppUtils.calculateInSampleSize(localOptions, i, k);

				// Decode the image into a Bitmap with the computed sample size:
				localOptions.inJustDecodeBounds = false;
				localInputStream.close();
				localInputStream = new URL(localObject3).openStream();
				localBitmap = BitmapFactory.decodeStream(localInputStream, null, localOptions);

				// Close stream and save bitmap:
				localInputStream.close();
				// A failed decode yields null, which saveBitmap rejects by returning false, so
				// nothing usable is saved.
				AppUtils.saveBitmap(localBitmap, params[1], localObject2);
			} catch (Exception localO) {
				if (localO.getLocalizedMessage() != null) {
					Log.e("DownloadImageTask Error", localO.getLocalizedMessage());
				}
				localO.printStackTrace();
			}
		}
		return localBitmap;
	}

	@Override
	protected final Bitmap doInBackground(String[] urlString) {
		return decodeBitmap(urlString);
	}

	@Override
	protected final void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			this.imageView.setImageBitmap(bitmap);
		} else {
			this.imageView.setImageResource(R.drawable.placeholder);
		}
	}

	@Override
	protected final void onPreExecute() {
		this.imageView.setImageResource(R.drawable.loading);
	}
}
