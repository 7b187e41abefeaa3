package com.milarel.cardiotrainer.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	/**
	 * Decodes an image resource scaled down by the largest power-of-two sample size that keeps it
	 * at least reqWidth wide and reqHeight high.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only reads the size into outWidth and outHeight and allocates no pixels.
		BitmapFactory.decodeResource(res, resId, options);

		int sampleSize = 1;
		// Integer division is used. Example: 1000x800 with 200x200 requested: 2 gives 500x400 and
		// 4 gives 250x200, but 8 gives 125, so the sample size is 4.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
