/*
 * Decodes images from a file, a path or a stream into Bitmaps that fit a requested box.
 * calculateTargetSize is called twice, with the axes swapped, to fit the request to the source
 * aspect ratio. calculateInSampleSize then picks a power-of-two subsampling factor for those
 * targets. decodeBitmapFromStream reads the bounds first, rewinds the marked stream, decodes with
 * subsampling and scales down whatever is still too large. The file and path variants open a
 * buffered stream, delegate to it, and close the stream in a finally block.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Returns the size along the first axis. With no request the source width is kept, and a zero
	 * width is derived from the height ratio. With both set, the width shrinks if the height would
	 * overflow. Example: a 100x100 request on a 400x200 source gives 100, and the swapped call
	 * (100,100,200,400) has ratio 2, so 100*2 > 100 and the result is 50.
	 */
	public static int calculateTargetSize(int requestWidth, int requestHeight, int width,
			int height) {
		if (requestWidth == 0 && requestHeight == 0) {

			return width;
		} else if (requestWidth == 0) {

			return (int) (width * ((double) requestHeight / height));
		} else if (requestHeight == 0) {
			return requestWidth;
		} else {
			final double ratio = (double) height / width;
			if (requestWidth * ratio > requestHeight) {

				requestWidth = (int) (requestHeight / ratio);
			}
			return requestWidth;
		}
	}

	/**
	 * Doubles n while twice n still fits under the smaller ratio, giving the largest power of two
	 * not above it, and at least 1. Example: 1000x800 to 300x200 gives ratios 3.33 and 4, so min
	 * 3.33 and the result is 2.
	 */
	public static int calculateInSampleSize(int width, int height, int requestWidth,
			int requestHeight) {
		double widthRatio = (double) width / requestWidth;
		double heightRatio = (double) height / requestHeight;
		double sampleSize = Math.min(widthRatio, heightRatio);
		float n = 1.0f;
		while ((n * 2) <= sampleSize) {
			n *= 2;
		}
		return (int) n;
	}

	public static Bitmap decodeBitmapFromFile(File localFile, Bitmap.Config preferredConfig,
			int requestWidth, int requestHeight) {
		Bitmap bitmap = null;
		try {
			if (!localFile.exists())
				return bitmap;

			InputStream fileStream = new BufferedInputStream(new FileInputStream(localFile));
			try {
				bitmap = decodeBitmapFromStream(fileStream,
						preferredConfig, requestWidth, requestHeight);
			} finally {
				fileStream.close();
			}
		} catch (IOException ex) {

		}
		return bitmap;
	}

	public static Bitmap decodeBitmapFromStream(InputStream inStream,
			Bitmap.Config preferredConfig, int requestWidth, int requestHeight) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {

			if (requestWidth == 0 && requestHeight == 0) {

				options.inPreferredConfig = preferredConfig;
				bitmap = BitmapFactory.decodeStream(inStream, new Rect(), options);
			} else {

				if (!inStream.markSupported())
					inStream = new BufferedInputStream(inStream);
				// Marking with Integer.MAX_VALUE lets reset rewind after the bounds pass, however
				// many header bytes it consumed.
				inStream.mark(Integer.MAX_VALUE);
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeStream(inStream, new Rect(), options);
				int width = options.outWidth;
				int height = options.outHeight;

				int targetWidth = calculateTargetSize(requestWidth, requestHeight, width, height);
				int targetHeight = calculateTargetSize(requestHeight, requestWidth, height, width);
				options.inJustDecodeBounds = false;
				options.inSampleSize = calculateInSampleSize(width, height, targetWidth,
						targetHeight);
				inStream.reset();
				bitmap = BitmapFactory.decodeStream(inStream, new Rect(), options);

				// Subsampling only steps in powers of two, so the result can still exceed the
				// targets; it is scaled to exactly the target size and the larger bitmap is
				// recycled.
				if (bitmap != null && (bitmap.getWidth() > targetWidth
						|| bitmap.getHeight() > targetHeight)) {
					Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight,
							true);
					bitmap.recycle();
					bitmap = result;
				}
			}
		} catch (OutOfMemoryError e) {

			// Returns whatever bitmap was last assigned, which is null if the failure came before
			// the full decode.
			return bitmap;
		} catch (IOException e) {

			return null;
		}

		return bitmap;
	}

	public static Bitmap decodeBitmapFromPath(String pathName, Bitmap.Config preferredConfig,
			int requestWidth, int requestHeight) {
		Bitmap bitmap = null;
		try {
			if (pathName == null || pathName.equals(""))
				return bitmap;

			File inputFile = new File(pathName);
			if (!inputFile.exists())
				return bitmap;

			InputStream fileStream = new BufferedInputStream(new FileInputStream(inputFile));
			try {
				bitmap = decodeBitmapFromStream(
						fileStream, preferredConfig,
						requestWidth, requestHeight);
			} finally {
				fileStream.close();
			}
		} catch (IOException exception) {

		}
		return bitmap;
	}
}
