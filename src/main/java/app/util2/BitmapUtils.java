/*
 * Bitmap helpers for a reader app. They load and downsample images from files, asset paths and
 * classpath raw paths, save and encode bitmaps, and compose book covers from an image or a solid
 * colour with nine-patch side strips, caching the covers in VolleyLoader under keys built from the
 * format constants. They also map numeric book type codes to labels and cover drawables, reshape
 * bitmaps (scale, circle, rounded corners, border), render wrapped text into a bitmap, and
 * snapshot views. Decoders follow the same two-pass order: a bounds-only decode fills outWidth and
 * outHeight, a sample size is derived from them, then the real decode runs with those options.
 * Most helpers report failure as null or an empty string rather than throwing.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Share.ShareLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.widget.ImageBlur;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 一些常用的Bitmap操作
 */

public class BitmapUtils
{
    /**
     * Ceiling for decodeScaledBitmap's size loop, which compares it with the source width times
     * height divided by the sample size and raises the sample size until the quotient fits.
     */
    public static final int    MAX_PIXELS            = 2764800;
    /**
     * Prefix that marks an asset path; loadBitmap and openStream drop its 8 characters before
     * AssetManager.open, so "/assets/a.png" opens asset "a.png".
     */
    public static final String ASSETS_PREFIX = "/assets/";
    /**
     * Prefix for classpath resources; openStream tries getResourceAsStream with the full path and,
     * if that gives null, drops these 9 characters and opens the rest as an asset.
     */
    public static final String RAW_PREFIX = "/res/raw/";

    /**
     * Key template for createColorCover; colour, width, height and side type all enter the key, so
     * each combination is a separate cache entry.
     */
    public static final String CACHE_KEY_COLOR_FORMAT = "BG_GL_C%d_W%d_H%d_S%d";
    /**
     * Key template for createPathCover; the %s slot receives the path with the file's
     * last-modified time appended, so a changed file gets a new key.
     */
    public static final String CACHE_KEY_PATH_FORMAT  = "BG_GL_P%s_W%d_H%d_S%d";
	
    // 绘制的书的的侧面类型。 
    public static final int SIDE_NONE = 0;		// 不绘制侧边栏
    /**
     * Accepted pathSide values for the cover builders; any value other than SIDE_LEFT, SIDE_RIGHT
     * and SIDE_BOTH draws no side strips.
     */
    public static final int SIDE_LEFT = 1;
    public static final int SIDE_RIGHT = 2;
    public static final int SIDE_BOTH = 3;
    
    /**
     * Decodes a bitmap from a filesystem path, an asset path or a raw path, in that order of
     * preference. Returns null for a null or empty path and for any exception during opening or
     * decoding. opts passes through unchanged, so a caller can set inSampleSize or request bounds
     * only.
     */
    public static final Bitmap loadBitmap(String path, BitmapFactory.Options opts)
    {
        if (StringUtils.isNullString(path))
        {
            return null;
        }
        
        InputStream in = null;
        try
        {
            // An existing file is decoded directly, so a real file whose name begins with an asset
            // prefix wins over the asset.
            if (FILE.isExist(path))
            {
                in = new BufferedInputStream(new FileInputStream(path));
                return decodeStreamSafe(in, opts);
            }

            if (path.startsWith(ASSETS_PREFIX))
                in = APP.getResources().getAssets().open(path.substring(8));
            else if (path.startsWith(RAW_PREFIX))
                in = BitmapUtils.class.getResourceAsStream(path);
            
            return decodeStreamSafe(in, opts);
        } 
        catch (Exception e)
        {
            return null;
        } 
        finally
        {
            // Runs on every exit, including when opening the asset or resource throws, so no
            // opened stream is left behind.
            FILE.close(in);
        }
    }

    /**
     * Recycles only a non-null bitmap that is not recycled yet, so repeated calls or a null
     * argument do nothing.
     */
    public static final void recycleBitmap(Bitmap bm)
    {
        if (bm != null && !bm.isRecycled())
        {
            bm.recycle();
        }
    }

    /**
     * Full-quality JPEG save; the return value follows saveJpeg, the path on success or "".
     */
    public static final String saveJpegDefault(Bitmap bitmap, String path)
    {
        return saveJpeg(bitmap, path, 100);
    }

    /**
     * Writes the bitmap as JPEG at the given quality (0 to 100 for Bitmap.compress) and returns
     * path. A null or recycled bitmap gives "" without touching the file.
     */
    public static final String saveJpeg(Bitmap bitmap, String path, int quality)
    {
        BufferedOutputStream bufferedOutputStream = null;
        try
        {
            if (isBitmapInvalid(bitmap)) return "";
            FILE.createEmptyFile(path);
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(path));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bufferedOutputStream);
        } 
        catch (Exception e)
        {
            // Any failure while creating the file, opening the stream or compressing is reported
            // to the caller as "" instead of an exception.
            path = "";
        } 
        finally
        {
            FILE.close(bufferedOutputStream);
        }
        return path;
    }

    /**
     * Turns a numeric book type code into an upper-case label. Code 1 uses the path's extension
     * upper-cased, or "TXT" when FILE.getExt gives an empty one; for an extension "log" the result
     * is "LOG". Code 13 gives "", 5 and 24 both give "EPUB", and codes without a case fall to the
     * localised unknown-info string resource.
     */
    public static String getBookTypeName(int fileType, String path)
    {
        // Default label, kept only by cases 26 and 27, since every other case, default included,
        // overwrites it.
        String fileTypeName = "\u6709\u58f0";
        switch (fileType)
        {
        case 1:
            // path is read only in this case, so callers passing any other code need not supply a
            // meaningful path.
            fileTypeName = FILE.getExt(path);
            if (TextUtils.isEmpty(fileTypeName))
                fileTypeName = "TXT";
            else
                fileTypeName = fileTypeName.toUpperCase();
            break;

        case 2:
            fileTypeName = "UMD";
            break;

        case 3:
            fileTypeName = "CHM";
            break;

        case 5:
        case 24:
            fileTypeName = "EPUB";
            break;

        case 8:
        case 9:
        case 10:
            fileTypeName = "EBK";
            break;

        case 12:
            fileTypeName = "PDF";
            break;

        case 13:
            fileTypeName = "";
            break;

        case 14:
            fileTypeName = "DOC";
            break;

        case 15:
            fileTypeName = "DOCX";
            break;

        case 16:
            fileTypeName = "WPS";
            break;

        case 17:
            fileTypeName = "XLS";
            break;

        case 18:
            fileTypeName = "XLSX";
            break;

        case 19:
            fileTypeName = "ET";
            break;

        case 20:
            fileTypeName = "PPT";
            break;

        case 21:
            fileTypeName = "PPTX";
            break;

        case 22:
            fileTypeName = "DPS";
            break;

        case 25:
            fileTypeName = "MOBI";
            break;

        case 26:
        case 27:
            // 保持默认名称
            break;

        case 29:
            fileTypeName = "HWN";
            break;

        default:
            fileTypeName = APP.getResources().getString(R.string.book_detail_unknow_info);
            break;
        }

        return fileTypeName;
    }
	
	/**
	 * Decodes a file scaled to fit inside width by height (clip false) or to cover it and then
	 * centre-cropped to exactly that size (clip true). Returns null for a null or empty path, a
	 * non-positive size, a failed decode or an OutOfMemoryError. The sample size cuts decode
	 * memory and createScaledBitmap then reaches the exact size.
	 */
	public static Bitmap decodeScaledBitmap(String path, int width, int height, boolean clip)
	{
		if (path == null || path.equals("") || width <= 0 || height <= 0)
			return null;

		Bitmap result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try
		{
			// 1. Get options
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// returns no pixels, so the recycle is merely guarded.
			result = BitmapFactory.decodeFile(path, options);
			if (result != null)
				result.recycle();

			// 2. Sample it
			double inSampleSize;
			double outHeight = options.outHeight;
			double outWidth = options.outWidth;

			// For a 2000-wide, 1000-tall source with width 200 and height 100,
			// outWidthHeigtnExpectOne is 1000/100 = 10 and outHeightWidthExpectOne is 2000/200 =
			// 10. With clip the smaller becomes the sample size; without clip the larger.
			double outWidthHeigtnExpectOne = outHeight * 1.0 / height;
			double outHeightWidthExpectOne = outWidth * 1.0 / width;

			// The smaller ratio keeps both sides at least as large as the target so the later crop
			// has pixels to fill it; the larger ratio shrinks the image until both sides fit.
			if (clip)
				inSampleSize = outWidthHeigtnExpectOne > outHeightWidthExpectOne ? outHeightWidthExpectOne : outWidthHeigtnExpectOne;
			else
				inSampleSize = outWidthHeigtnExpectOne < outHeightWidthExpectOne ? outHeightWidthExpectOne : outWidthHeigtnExpectOne;

			// The ratio is truncated, so 2.7 becomes 2, and anything below 1 is raised to 1 on the
			// next lines since sampling never enlarges.
			options.inSampleSize = (int) inSampleSize;
			if (options.inSampleSize <= 1)
				options.inSampleSize = 1;

			// The pixel product is divided once by the sample size. For a 4000x3000 source
			// starting at 1, 12,000,000 divided by 4 is 3,000,000, still above the cap, and by 5
			// it is 2,400,000, so the loop stops at 5.
			while (options.outHeight * options.outWidth / options.inSampleSize > MAX_PIXELS)
				options.inSampleSize++;

			// 3. Get bitmap
			int expectW, expectH;
			// These sizes still come from the bounds pass, since options.outWidth and outHeight
			// are not reset before the full decode. With clip in the example, 10 is not greater
			// than 10, so expectH = 100 and expectW = 100 * 2000 / 1000 = 200.
			if (clip)
			{
				// The side with the smaller ratio is set to its requested size and the other
				// follows the source aspect ratio, so it is at least as long as requested. For a
				// 1000-wide, 2000-tall source at 200x100, 20 > 5 gives expectW 200 and expectH
				// 400, later cropped to 200x100 starting at y 150.
				if (outWidthHeigtnExpectOne > outHeightWidthExpectOne)
				{
					expectW = width * 1;
					expectH = (int) (1.0 * width * options.outHeight / options.outWidth);
				} 
				else
				{
					expectH = height * 1;
					expectW = (int) (1.0 * height * options.outWidth / options.outHeight);
				}
			} 
			else
			{
				// Without clip the side with the larger ratio is pinned to the request, so the
				// other comes out shorter. The same 1000x2000 source at 200x100 gives expectH 100
				// and expectW 100 * 1000 / 2000 = 50.
				if (outWidthHeigtnExpectOne < outHeightWidthExpectOne)
				{
					expectW = width * 1;
					expectH = (int) (1.0 * width * options.outHeight / options.outWidth);
				} 
				else
				{
					expectH = height * 1;
					expectW = (int) (1.0 * height * options.outWidth / options.outHeight);
				}
			}

			// Second pass decodes real pixels with the sample size worked out above.
			options.inJustDecodeBounds = false;
			result = BitmapFactory.decodeFile(path, options);
			if (result == null)
				return null;
			// Sampling only reduces by whole factors, so this filtered scale brings the bitmap to
			// the exact aspect-preserving size.
			Bitmap re_result = Bitmap.createScaledBitmap(result, expectW, expectH, true);
			// createScaledBitmap may hand back the source itself, which must not be recycled
			if (re_result != null && re_result != result)
			{
				result.recycle();
				result = re_result;
			}
			// 4. Clip it
			if (clip)
			{
				// Takes a centred crop that is width pixels wide and height pixels tall. In the
				// example the scaled bitmap is 200x100, so the crop starts at (0, 0) and is
				// 200x100.
				re_result = Bitmap.createBitmap(result, (result.getWidth() - width) >> 1, (result.getHeight() - height) >> 1, width, height);
				// Should the crop come back null, the scaled but uncropped bitmap is returned.
				if (re_result == null)
					return result;
				if (re_result != result)
				{
					result.recycle();
					result = re_result;
				}
			}
		} catch (OutOfMemoryError e)
		{
			// Only OutOfMemoryError is caught here; other runtime errors from scaling or cropping
			// reach the caller.
			result = null;
		}
		return result;
	}
	
    /**
     * Code 13 takes the bitmap behind the cover_net drawable from the application resources, cast
     * as a BitmapDrawable; every other code gets cover_default_new through VolleyLoader.
     */
    public static Bitmap getDefaultCover(final int fileType)
    {
        if(fileType == 13){
            BitmapDrawable drawable = (BitmapDrawable) IreaderApplication.getInstance().getResources().getDrawable(R.drawable.cover_net);
        	if(drawable != null)
            	return drawable.getBitmap();
        	else 
        		return null;
        }
    		
        int resId = R.drawable.cover_default_new;
        return VolleyLoader.getInstance().get(APP.getAppContext(), resId);
    }

    /**
     * Folds both exceptions and OutOfMemoryError into null, so a caller has a single case to test.
     */
    public static Bitmap decodeResourceSafe(Resources res, int resId)
    {
        try
        {
            return BitmapFactory.decodeResource(res, resId);
        } catch (Exception e)
        {
            return null;
        } catch (OutOfMemoryError e)
        {
            return null;
        }
    }

    /**
     * Picks the cover drawable for a type code and loads it through VolleyLoader. Codes 3 and 4
     * keep the CHM cover set as the start value, while codes with no case, 13 and 24 among them,
     * get the transparent drawable.
     */
    public static Bitmap getTypeCover(final int fileType)
    {
        int resId = R.drawable.cover_type_chm;
        switch (fileType)
        {
        case 1:
            resId = R.drawable.cover_type_txt;
            break;

        case 2:
            resId = R.drawable.cover_type_umd;
            break;

        case 3:
        case 4:
            break;

        case 5:
            resId = R.drawable.cover_type_epub;
            break;

        case 8:
        case 9:
        case 10:
            resId = R.drawable.cover_type_ebk;
            break;

        case 12:
            resId = R.drawable.cover_type_pdf;
            break;

        case 14:
            resId = R.drawable.cover_type_doc;
            break;

        case 15:
            resId = R.drawable.cover_type_docx;
            break;

        case 16:
            resId = R.drawable.cover_type_wps;
            break;

        case 17:
            resId = R.drawable.cover_type_xls;
            break;

        case 18:
            resId = R.drawable.cover_type_xlsx;
            break;

        case 19:
            resId = R.drawable.cover_type_et;
            break;

        case 20:
            resId = R.drawable.cover_type_ppt;
            break;

        case 21:
            resId = R.drawable.cover_type_pptx;
            break;

        case 22:
            resId = R.drawable.cover_type_dps;
            break;

        case 25:
            resId = R.drawable.cover_type_mobi;
            break;

        default:
            resId = R.drawable.transparent;
            break;
        }
        return VolleyLoader.getInstance().get(APP.getAppContext(), resId);
    }

    /**
     * The drawable is detached before its bitmap is recycled, so the ImageView no longer holds the
     * recycled pixels.
     */
    public static void clearImageView(ImageView iv)
    {
        if (iv != null)
        {
            Drawable drawable = iv.getDrawable();
            iv.setImageDrawable(null);
            recycleDrawable(drawable);
        }
    }

    /**
     * Acts only on BitmapDrawable; other drawable types are left alone. The bitmap is recycled
     * regardless of who else holds it, so any other user of that bitmap can no longer draw it. A
     * BitmapDrawable without a bitmap just has its callback cleared.
     */
    public static void recycleDrawable(Drawable drawable)
    {
        if (drawable != null && drawable instanceof BitmapDrawable)
        {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null)
                bitmap.recycle();
            else
                drawable.setCallback(null);
        }
    }

    /**
     * Builds a width by height ARGB_8888 cover from the image at path (file, asset or raw), draws
     * side strips chosen by pathSide, and caches the result under a key of path, modification
     * time, size and side. Returns a valid cached bitmap directly, and null for an empty path, any
     * exception or an OutOfMemoryError.
     */
    public static final Bitmap createPathCover(int width, int height, String path, int pathSide, RectF leftRect, RectF middleRect, RectF rightRect)
    {
        if (TextUtils.isEmpty(path))
            return null;
        File file = new File(path);
        // File.lastModified gives 0 when the path is not an existing file, as with an asset path,
        // so such keys end in the path followed by 0.
        long time = file.lastModified();
        String name = String.format(CACHE_KEY_PATH_FORMAT, path+time, width, height, pathSide);

        // A cached bitmap that is present and not recycled is reused as is; otherwise the cover is
        // drawn afresh.
        Bitmap cache = VolleyLoader.getInstance().get(name, 0, 0);
        if (isBitmapInvalid(cache))
        {
            try
            {
                InputStream inputStream = openStream(path);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // The bounds pass reads the stream to its end, so it is closed and a second stream
                // is opened for the real decode. If openStream returns null, close() throws and
                // the outer catch returns null.
                BitmapFactory.decodeStream(inputStream, null, opts);
                inputStream.close();
                
                // Source width from the bounds pass; sources narrower than 400 pixels are tiled in
                // both directions rather than stretched over the cover.
                int id = (opts.outWidth);

                // For a 4000x3000 source and a 400x300 cover, calculateInSampleSize returns 10, so
                // about 400x300 pixels are decoded.
                opts.inSampleSize = calculateInSampleSize(opts, width, height);
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inPurgeable = true;
                
                InputStream stream = openStream(path);
                // The canvas bitmap is created at the requested size before decoding, so the cover
                // size never depends on the source dimensions.
                cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, opts);
                Canvas canvas = new Canvas(cache);
                stream.close();
                if (cache != null)
                {
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    if (id < 400)
                        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    // First draw covers the whole canvas; the pathSide cases below may draw the
                    // image again over a narrower area.
                    drawable.setBounds(new Rect(0, 0, width, height));
                    drawable.draw(canvas);

                    // SIDE_RIGHT redraws between the left strip's width and the start of the right
                    // strip, SIDE_LEFT from the left edge to the right strip. With width 300, a
                    // 10-wide leftRect and a 20-wide rightRect, the bounds are 10..280 and 0..280.
                    if (pathSide == SIDE_RIGHT)
                    {
                        drawable.setBounds(new Rect((int) leftRect.width(), 0, (int) (width - rightRect.width()), height));
                        drawable.draw(canvas);
                    }
                    else if (pathSide == SIDE_LEFT)
                    {
                        drawable.setBounds(new Rect(0, 0, (int) (width - rightRect.width()), height));
                        drawable.draw(canvas);
                    }

                    // Both sides: the right_side nine-patch is drawn mirrored into leftRect and
                    // the left_side nine-patch mirrored into rightRect. Each mirror is set with
                    // setMatrix between save and restore, so later drawing uses the original
                    // matrix again.
                    if (pathSide == SIDE_BOTH) 
                    {
                    	Bitmap coverbg_right = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        // The chunk read from the loaded bitmap supplies the stretch regions that
                        // let NinePatch fit the strip to the rectangle.
                        NinePatch drawable_right = new NinePatch(coverbg_right,coverbg_right.getNinePatchChunk(),null);
            			canvas.save();
            			Matrix matrix_right = new Matrix();
                        	// The matrix maps x to leftRect.right minus x, a horizontal flip that
                        	// lands leftRect on itself when leftRect starts at x 0.
                        	float[] f = new float[] { -1f, 0f, leftRect.right, 0f, 1f, 0f,0f, 0f, 1f };
                        	matrix_right.setValues(f);
                        	canvas.setMatrix(matrix_right);
                        	drawable_right.draw(canvas, leftRect);
            			canvas.restore();
            			
            			Bitmap coverbg_left = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
            	        	NinePatch drawable_left = new NinePatch(coverbg_left,coverbg_left.getNinePatchChunk(),null);
            	        	canvas.save();
            	        	Matrix matrix_left = new Matrix();
                        	// This maps x to rightRect.left plus rightRect.right minus x, flipping
                        	// rightRect onto itself; for rightRect 280..300, 280 goes to 300 and
                        	// 300 to 280.
                        	float[] f1 = new float[] { -1f, 0f, rightRect.right + rightRect.left, 0f, 1f, 0f, 0f, 0f, 1f };
                        	matrix_left.setValues(f1);
                        	canvas.setMatrix(matrix_left);
            	        	drawable_left.draw(canvas, rightRect);
            	        	canvas.restore();
                        }
                    else if(pathSide == SIDE_LEFT) 
                    {
                        Bitmap coverbg_right = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
                        NinePatch drawable_right = new NinePatch(coverbg_right,coverbg_right.getNinePatchChunk(),null);
                        drawable_right.draw(canvas, leftRect);
                        Bitmap coverbg_left = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch drawable_left = new NinePatch(coverbg_left,coverbg_left.getNinePatchChunk(),null);
                        drawable_left.draw(canvas, rightRect); 
                        
                    } 
                    else if(pathSide == SIDE_RIGHT) 
                    {
                    	// SIDE_RIGHT draws right_side mirrored into leftRect, the book_spine
                    	// nine-patch into middleRect, and right_side unmirrored into rightRect.
                    	Bitmap coverbg_right = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch drawable_right = new NinePatch(coverbg_right,coverbg_right.getNinePatchChunk(),null);
            			canvas.save();
            			Matrix matrix_right = new Matrix();
                        	float[] f = new float[]{ -1f, 0f, leftRect.right, 0f, 1f, 0f,0f, 0f, 1f };
                        	matrix_right.setValues(f);
                        	canvas.setMatrix(matrix_right);
                        	drawable_right.draw(canvas, leftRect);
            			canvas.restore();
            			
            			Bitmap coverbg_middle = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.book_spine);
            	    		NinePatch drawable_middle = new NinePatch(coverbg_middle,coverbg_middle.getNinePatchChunk(),null);
            	    		drawable_middle.draw(canvas, middleRect);	
            			
            			Bitmap coverbg_left = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
            	        	NinePatch drawable_left = new NinePatch(coverbg_left,coverbg_left.getNinePatchChunk(),null);
            	        	drawable_left.draw(canvas, rightRect);
                    }
                    // The finished cover is stored under the key, so a later call with the same
                    // path, modification time, size and side returns it without decoding.
                    VolleyLoader.getInstance().addCache(name, cache);
                    return cache;
 
                }
            } 
            catch (Exception e)
            {
                LOG.e(e);
                return null;
            } 
            catch (OutOfMemoryError e)
            {
                // After logging, control falls through to the final return null.
                e.printStackTrace();
            }
        }
        else
            return cache;
        return null;
    }
    
    /**
     * Opens a stream for a raw, asset or filesystem path and returns null if opening fails,
     * including for a null path. The caller owns the stream and must close it. For
     * "/res/raw/x.png" the classpath is tried first and then asset "x.png".
     */
    public static final InputStream openStream(String path)
    {
        InputStream in = null;
        try
        {
            if (path.startsWith(RAW_PREFIX))
            {
                in = BitmapUtils.class.getResourceAsStream(path);
                if (in == null)
                    in = APP.getAppContext().getAssets().open(path.substring(9));
            }

            else if (path.startsWith(ASSETS_PREFIX))
                in = APP.getAppContext().getAssets().open(path.substring(8));
            else
                in = new FileInputStream(path);
        } catch (Exception ignored)
        {
        }
        return in;
    }

    /**
     * Like decodeResourceSafe but passes options through, so bounds-only decodes and sampled
     * decodes both work; any failure gives null.
     */
    public static Bitmap decodeResourceWithOptions(Resources res, int resId, BitmapFactory.Options options)
    {
        try
        {
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (OutOfMemoryError e)
        {
            return null;
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Decodes srcPath sampled toward the size of the default cover bitmap, caches the result under
     * targetPath, and rewrites targetPath as PNG when the bitmap has alpha, otherwise JPEG at
     * quality 100. A missing source file throws FileNotFoundException to the caller; write errors
     * are only logged.
     */
    public static final void compressAndSaveCover(String srcPath, String targetPath) throws Exception
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        InputStream stream = new FileInputStream(new File(srcPath));
        
        Bitmap temp = VolleyLoader.getInstance().get(APP.getAppContext(),  R.drawable.cover_default_new);
        int id = temp.getWidth();
        // The target width and height come from the default cover bitmap's pixel size.
        int ih = opts.outHeight = temp.getHeight();

        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(stream, null, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = calculateInSampleSize(opts, id, ih);
        InputStream finalStream = new FileInputStream(new File(srcPath));
        Bitmap bitmap = decodeStreamSafe(finalStream, opts);

        if (!isBitmapInvalid(bitmap))
        {
            // Caching happens before the write, so the in-memory copy exists even if writing the
            // file fails.
            VolleyLoader.getInstance().addCache(targetPath, bitmap);
            try
            {
                File targetFile = new File(targetPath);
                targetFile.delete();
                FileOutputStream out = new FileOutputStream(targetPath);
                // PNG keeps the alpha channel, which JPEG cannot store.
                if (bitmap.hasAlpha())
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e)
            {
                LOG.e(e);
            }
        }
    }

    /**
     * Maps a file extension, ignoring case, to the type code used by getBookTypeName and
     * getTypeCover. "Book.EPUB" gives 5, "htm" gives 4, while "ebk2", "ebk3" and any unlisted
     * extension such as "html" all give 9.
     */
    public static int getFileTypeCode(String filePath)
    {
        String ext = FILE.getExt(filePath);
        ext = ext.toLowerCase();
        int fileType = 9;
        if (ext.equals("epub"))
            fileType = 5;
        else if (ext.equals("chm"))
            fileType = 3;
        else if (ext.equals("htm"))
            fileType = 4;
        else if (ext.equals("txt"))
            fileType = 1;
        else if (ext.equals("pdf"))
            fileType = 12;
        else if (ext.equals("ebk2") || ext.equals("ebk3"))
            fileType = 9;
        else if (ext.equals("umd"))
            fileType = 2;
        return fileType;
    }

    /**
     * Closes the stream on every path, success included, so callers must not reuse it. Exceptions
     * and OutOfMemoryError both yield null.
     */
    public static final Bitmap decodeStreamSafe(InputStream inputStream, BitmapFactory.Options opts)
    {
        try
        {
            return BitmapFactory.decodeStream(inputStream, null, opts);
        } catch (Exception e)
        {
            return null;
        } catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            FILE.close(inputStream);
        }
    }

    /**
     * True for null or recycled, which is the test used before reusing a cached bitmap or drawing
     * a source.
     */
    public static final boolean isBitmapInvalid(Bitmap bitmap)
    {
        return (bitmap == null || bitmap.isRecycled());
    }

    /**
     * Needs outWidth and outHeight filled by a bounds decode; returns 1 when both fit the request.
     * Otherwise the shorter side's ratio is rounded, then raised until the pixel count is at most
     * twice the requested pixels. For 4000x1000 at 400x400, round(2.5) is 3, 4,000,000/9 is above
     * 320,000, and 4 gives 250,000, so the result is 4. A rounded 0 makes the quotient infinite,
     * so the loop lifts it to at least 1.
     */
    public static final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth)
        {
            if (width > height)
                inSampleSize = Math.round((float) height / (float) reqHeight);
            else
                inSampleSize = Math.round((float) width / (float) reqWidth);

            // An image with a strange aspect ratio may still have too many
            // pixels after this, so keep increasing the sample size.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqiredPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqiredPixelsCap)
                inSampleSize++;
        } 
        else
            inSampleSize = 1;

        return inSampleSize;
    }

    /**
     * Renders the drawable at its intrinsic size, in RGB_565 only when it reports itself opaque.
     * Drawables without an intrinsic size report -1, which makes createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Drawable d)
    {
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        return bitmap;
    }
    
    /**
     * Scales through a filtered matrix copy; with factors of 1 and 1 Bitmap.createBitmap may
     * return the source itself, so the source should not be recycled without checking.
     */
    public static Bitmap scaleBitmap(Bitmap source, float scaleX, float scaleY)
    {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmapUniform(Bitmap source, float scale)
    {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    
    /**
     * A white disc whose diameter is the shorter side is drawn first, then SRC_IN keeps source
     * pixels only inside it. The source is drawn at the origin, so a 200x100 input yields a
     * 100x100 circle from its left part, not its centre. Returns null on OutOfMemoryError.
     */
    public static Bitmap cropCircle(Bitmap source)
    {
        int edge = Math.min(source.getWidth(), source.getHeight());
        float radius = (float)edge / 2;
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        
        try 
        {
            Bitmap bg = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bg);
            canvas.drawCircle(radius, radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, 0, 0, paint);
            return bg;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Same SRC_IN masking as cropCircle with a rounded rectangle the size of the source; the
     * canvas is cleared to transparent first so the corners stay transparent.
     */
    public static Bitmap createRoundCornerBitmap(Bitmap source, int radius)
    {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        RectF rectF = new RectF(rect);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // keep only the part of the source inside the rounded rectangle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
    }

    /**
     * Blurs src through ImageBlur and sets it as the view background at the given alpha (0 to 255
     * for Drawable.setAlpha); an invalid src leaves the background unchanged.
     */
    public static void setBlurredBackground(View view, Bitmap src, int alpha)
    {
        if (BitmapUtils.isBitmapInvalid(src))
            return;

        Bitmap bmp = ImageBlur.blur(src, 30, 40, 5);
        Drawable db = new BitmapDrawable(bmp);
        db.setAlpha(alpha);
        view.setBackgroundDrawable(db);
    }

    /**
     * One factor, height divided by source height, scales both sides, and the result is truncated;
     * a 200x400 source at height 100 becomes 50x100. Any Throwable is logged and null returned;
     * filtering is off.
     */
    public static Bitmap scaleToHeight(Bitmap source, float height)
    {
        float scale = height / source.getHeight();
        Bitmap bitmap = null;
        try
        {
            bitmap = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scale), (int) (source.getHeight() * scale),
                    false);
        } catch (Throwable e)
        {
            LOG.e(e);
        }
        return bitmap;
    }
    
    /**
     * Width and height are truncated to int before scaling, and any Throwable, such as one from a
     * zero size, is logged and gives null.
     */
    public static Bitmap scaleBitmapTo(Bitmap source, float width, float height)
    {
        int w = (int) width;
        int h = (int) height;
        Bitmap bitmap = null;
        try
        {
            bitmap = Bitmap.createScaledBitmap(source, w, h, false);
        } catch (Throwable e)
        {
            LOG.e(e);
        }
        return bitmap;
    }
    
    /**
     * Draws a solid-colour cover of the given size with the same side-strip rules as
     * createPathCover. A valid bitmap found under the colour key is returned directly; an
     * exception while drawing gives null.
     */
    public static final Bitmap createColorCover(int width, int height, int dominantColor, int pathSide, RectF leftRect, RectF middleRect, RectF rightRect) 
    {
        Bitmap result = null;
        String key = String.format(CACHE_KEY_COLOR_FORMAT, dominantColor, width, height, pathSide);

        result = VolleyLoader.getInstance().get(key, 0, 0);
        if (isBitmapInvalid(result))
        {
            // Cleared so that a recycled bitmap from the cache is never returned when drawing
            // fails.
            result = null;
            try
            {
                Bitmap cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                cover.eraseColor(dominantColor);
                Canvas canvas = new Canvas(cover);
                
                if (pathSide == SIDE_BOTH) {
                    	Bitmap coverbg_right = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch drawable_right = new NinePatch(coverbg_right,coverbg_right.getNinePatchChunk(),null);
            			canvas.save();
            			Matrix matrix_right = new Matrix();
                        	float[] f = new float[]{ -1f, 0f, leftRect.right, 0f, 1f, 0f,0f, 0f, 1f };
                        	matrix_right.setValues(f);
                        	canvas.setMatrix(matrix_right);
                        	drawable_right.draw(canvas, leftRect);
            			canvas.restore();
            			
            			Bitmap coverbg_left = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
            	        	NinePatch drawable_left = new NinePatch(coverbg_left,coverbg_left.getNinePatchChunk(),null);
            	        	canvas.save();
            	        	Matrix matrix_left = new Matrix();
                        	float[] f1 = new float[]{ -1f, 0f, rightRect.right + rightRect.left, 0f, 1f, 0f, 0f, 0f, 1f };
                        	matrix_left.setValues(f1);
                        	canvas.setMatrix(matrix_left);
            	        	drawable_left.draw(canvas, rightRect);
            	        	canvas.restore();
                        } else if (pathSide == SIDE_LEFT) {
                        Bitmap coverbg_right = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
                        NinePatch drawable_right = new NinePatch(coverbg_right,coverbg_right.getNinePatchChunk(),null);
                        drawable_right.draw(canvas, leftRect);
                        Bitmap coverbg_left = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
            	        NinePatch drawable_left = new NinePatch(coverbg_left,coverbg_left.getNinePatchChunk(),null);
            	        drawable_left.draw(canvas, rightRect); 
                        
                        } else if (pathSide == SIDE_RIGHT) {
                        Bitmap coverbg_right = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
                        NinePatch drawable_right = new NinePatch(coverbg_right,coverbg_right.getNinePatchChunk(),null);
            			canvas.save();
            			Matrix matrix_right = new Matrix();
                        	float[] f = new float[]{ -1f, 0f, leftRect.right, 0f, 1f, 0f,0f, 0f, 1f };
                        	matrix_right.setValues(f);
                        	canvas.setMatrix(matrix_right);
                        	drawable_right.draw(canvas, leftRect);
            			canvas.restore();
            			
            			Bitmap coverbg_middle = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.book_spine);
            	    		NinePatch drawable_middle = new NinePatch(coverbg_middle,coverbg_middle.getNinePatchChunk(),null);
            	    		drawable_middle.draw(canvas, middleRect);	
            			
            			Bitmap coverbg_left = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
            	        	NinePatch drawable_left = new NinePatch(coverbg_left,coverbg_left.getNinePatchChunk(),null);
            	        	drawable_left.draw(canvas, rightRect);
                        }
                return cover;
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        return result;
    }

    /**
     * Renders text in the given colour and size, wrapped to width, over bgColor; maxLines of zero
     * or less keeps every line.
     */
    public static final Bitmap createStyledTextBitmap(String text, int bgColor, int color, int textSize, int maxLines, int width)
    {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        return drawTextLines(text, paint, bgColor, maxLines, width);
    }

    /**
     * Black 18-pixel text on white with no line limit.
     */
    public static final Bitmap createDefaultTextBitmap(String text, int width)
    {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        float textSize = 18.0f;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        return drawTextLines(text, paint, Color.WHITE, -1, width);
    }

    /**
     * Wraps text to widthSize minus one margin of 10 dp and draws each line in a bitmap widthSize
     * wide. Line pitch is the font's bottom minus top plus 10 pixels, and the height adds a margin
     * above and below. If the margin is 20 px, top is -15 and bottom is 5, the pitch is 30, three
     * lines give height 130, and the first baseline sits at 35.
     */
    public static final Bitmap drawTextLines(String text, TextPaint paint, int bgColor, int maxLines, int widthSize)
    {
        if (paint == null || StringUtils.isNullString(text))
            return null;
        Bitmap result;

        int margin = Util.dipToPixel(APP.getAppContext(), 10);
        int maxWidth = widthSize - margin;
        ArrayList<String> lines = StringUtils.wrapText(paint, text, maxWidth);
        // No lines when wrapping returns null; a positive maxLines caps the count, otherwise every
        // wrapped line is used. A count of 0 returns null.
        final int lineCount = lines == null ? 0 : (maxLines > 0 ? (maxLines > lines.size() ? lines.size() : maxLines) : lines.size());
        if (lineCount == 0)
            return null;
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        final int yInterval = fmi.bottom - fmi.top + 10;
        int height = yInterval * lineCount + margin * 2;

        result = Bitmap.createBitmap(widthSize, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(bgColor);

        for (int i = 0; i < lineCount; ++i)
        {
            String line = lines.get(i);
            canvas.drawText(line, margin, margin + i * yInterval - fmi.top, paint);
        }

        return result;
    }

    /**
     * Opens and decodes the URL on the calling thread; a malformed URL, an IOException or an
     * OutOfMemoryError gives null, while other runtime exceptions reach the caller.
     */
    public static final Bitmap loadBitmapFromUrl(String url)
    {
        try
        {
            URL imageUrl = new URL(url);
            return BitmapFactory.decodeStream(imageUrl.openStream());
        } catch (MalformedURLException ignored)
        {
            LOG.e(ignored);
        } catch (OutOfMemoryError ignored)
        {

        } catch (IOException ignored)
        {
            LOG.e(ignored);
        }
        return null;
    }

    /**
     * Downsamples inPath to about iw by ih, writes it to outPath as JPEG at quality 60 and returns
     * outPath, or "" when the write fails. A failed decode throws IOException instead.
     */
    public static final String compressImageFile(Context c, String inPath, String outPath, int ih, int iw) throws IOException
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outHeight = ih;
        opts.inJustDecodeBounds = true;
        
        Bitmap bitmap = BitmapFactory.decodeFile(inPath, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = calculateInSampleSize(opts, iw, ih);
        bitmap = loadBitmap(inPath, opts);

        if (bitmap == null)
        {
            throw new IOException();
        }
        
        try
        {
	        FileOutputStream out = null;
	        try
	        {
	            File targetFile = new File(outPath);
	            targetFile.delete();
	            out = new FileOutputStream(outPath);
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
	            out.close();
	        } catch (IOException e)
	        {
	            LOG.e(e);
	            outPath = "";
	        }
        }
        finally
        {
	        // The decoded bitmap is always recycled here, whether the write succeeded or not, so
	        // only the file survives this call.
	        if (!bitmap.isRecycled())
                bitmap.recycle();
        }
        return outPath;
    }

    /**
     * Encodes as PNG, which is lossless so the quality value is ignored, and recycles the input,
     * so the caller must not use bmp afterwards.
     */
    public static byte[] bitmapToPngBytes(Bitmap bmp){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
    	bmp.recycle();
    	return baos.toByteArray();
    }
    /**
     * Same encoding with recycling left to the caller's flag; the bytes are copied out before the
     * stream is closed.
     */
    public static byte[] bitmapToPngBytesRecycle(Bitmap bmp,boolean recycle){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
    	if(recycle){
    		bmp.recycle();
		}
    	byte[] byteArray = baos.toByteArray();
        try {
        	   baos.close();
		} catch (Exception e) {
			LOG.e(e);
		}finally {
			FILE.close(baos);
		}
    	return byteArray;
    }

    /**
     * The canvas side is the shorter bitmap side plus twice borderWidth, filled with a disc of
     * borderColor. The bitmap is drawn unmasked at (borderWidth, borderWidth), so a circular input
     * such as cropCircle's output leaves a ring of borderWidth visible. For 100x100 with border 4,
     * the canvas is 108 and the bitmap covers 4..104.
     */
    public static Bitmap addCircleBorder(Bitmap bitmap, int borderWidth, int borderColor)
    {

        int targetWidth = Math.min(bitmap.getWidth(), bitmap.getHeight()) + borderWidth * 2;

        Bitmap bmpWithb = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_8888);
        float radius = (float) targetWidth / 2;

        Canvas canvas = new Canvas(bmpWithb);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        canvas.drawCircle(radius, radius, radius, paint);

        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);

        return bmpWithb;
    }

    /**
     * Uses the current measured size, so the view must already be measured; a zero size makes
     * createBitmap throw and null is returned. The background, then ShareLayout borders, then the
     * view are drawn. A failure while drawing still returns the partly drawn bitmap.
     */
    public static Bitmap captureView(View view)
    {
        Bitmap screenShot = null;
        try 
        {
        	final int width = view.getMeasuredWidth();
        	final int height = view.getMeasuredHeight();
        	
        	screenShot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(screenShot);
        	try {
        		Drawable background = view.getBackground();
        		if (background != null) {
        			background.draw(canvas);
        		}
        		if (view instanceof ShareLayout) {
        			((ShareLayout)view).drawBorders(canvas);
        		}
        		view.draw(canvas);
        	} catch (Throwable e) {
        		LOG.e(e);
        	}
        } catch (OutOfMemoryError e) {
        	LOG.e(e);
        	System.gc();
        } catch (Throwable e) {
        	LOG.e(e);
        }
        
        return screenShot;
    }

    /**
     * 截取view的视图到Bitmap， 如果view测量后的大小为0，先按屏幕宽度重新测量
     */
    public static Bitmap captureViewAfterMeasure(View view) {
    	if (view == null) {
    		return null;
    	}
    	Bitmap screenShot = null;
    	try {
    		final int measuredWidth = view.getMeasuredWidth();
    		final int measuredHeight = view.getMeasuredHeight();

    		// An unmeasured view gets MATCH_PARENT by WRAP_CONTENT params, is measured at exactly
    		// the display width with unbounded height, and is laid out at the origin, so its
    		// height becomes its content height. The new layout params stay on the view after this
    		// call.
    		if (measuredWidth == 0 || measuredHeight == 0) {
    			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    			view.setLayoutParams(layoutParams);

    			int width = PluginRely.getDisplayWidth();
    			view.measure(View.MeasureSpec.makeMeasureSpec(width,
    					View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
    							View.MeasureSpec.UNSPECIFIED));
    			view.layout(0 ,0, view.getMeasuredWidth(), view.getMeasuredHeight());
    		}

    		// If measuring still yields a zero side, createBitmap throws and the outer catch
    		// returns null.
    		screenShot = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(screenShot);
    		try {
    			Drawable background = view.getBackground();
    			if (background != null) {
    				background.draw(canvas);
    			}
    			if (view instanceof ShareLayout) {
    				((ShareLayout)view).drawBorders(canvas);
    			}
    			view.draw(canvas);
    		} catch (Throwable e) {
    			LOG.e(e);
    		}
    	} catch (OutOfMemoryError e) {
    		LOG.e(e);
    		System.gc();
    	} catch (Throwable e) {
    		LOG.e(e);
    	}

    	return screenShot;
    }

}
