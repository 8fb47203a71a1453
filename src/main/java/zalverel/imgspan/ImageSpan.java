/*
 * Renders an inline image block inside an editor and drives its upload or download, recording
 * progress in the `state` field (one of the STATE_* constants). Construction calls init, which
 * measures texts and the image, sizes the span and then starts either startUpload or
 * startDownload. Loader and upload callbacks only change `state` and `bitmap` and notify
 * changeListener. draw then paints whatever matches the current state. A tap on the reload area of
 * a failed span runs the same start method again, and a new upload cancels the previous task
 * first.
 */
package zalverel.imgspan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressDrawable;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;

import app.backup.UploadTask;
import app.backup.UploadListener;
import app.util2.StringUtils;
import app.avatar.UploadIconUtil;

import org.json.JSONObject;

public class ImageSpan extends EditorSpan {

	/**
	 * Side of the progress spinner in pixels, also used to centre the status text vertically
	 * against it.
	 */
	public static final int ICON_SIZE = Util.dipToPixel2(16);
	/**
	 * Extra pixels added above and below the reload icon when building reloadRect, so the tap
	 * target is taller than the icon.
	 */
	public static final int TOUCH_PADDING = Util.dipToPixel2(5);

	public static final int STATE_UPLOADING = 1;
	public static final int STATE_UPLOAD_FAILED = 2;

	public static final int STATE_LOADED = 3;
	public static final int STATE_DOWNLOADING = 4;
	public static final int STATE_DOWNLOAD_FAILED = 5;

	public static final int STATE_PATH_ERROR = 6;

	public static final int ICON_GAP = Util.dipToPixel2(8);

	/**
	 * The order matters here. resolveLocalPath may replace the camera file before calcSize reads
	 * its bounds, and calcSize must set viewWidth before the failure texts are checked against
	 * getWidth(). reloadRect must exist before a start method can trigger a redraw.
	 */
	private void init(boolean upload) {
		resolveLocalPath(upload);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));

		bitmapPaint = new Paint();

		textPaint = new Paint();
		textPaint.setTextSize(Util.dipToPixel2(13));
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getResources().getColor(R.color.color_A6222222));
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		textHeight = (int) (fm.bottom - fm.top);

		// Upload spans only ever show the upload texts and download spans only the download texts,
		// so only one pair is loaded. loadFailedText is the shared shorter fallback.
		if (upload) {
			uploadingText = APP.getString(R.string.editor_zyimgspan_uploading);
			uploadFailedText = APP.getString(R.string.editor_zyimgspan_uploadfail);
			pathErrorText = APP.getString(R.string.editor_zyimgspan_path_error);
		} else {
			downloadingText = APP.getString(R.string.editor_zyimgspan_downloading);
			downloadFailedText = APP.getString(R.string.editor_zyimgspan_downloadfail);
		}
		loadFailedText = APP.getString(R.string.editor_zyimgspan_loadfailsimple);

		initProgress();

		reloadIcon = APP.getResources().getDrawable(R.drawable.zyeditor_span_reload);
		int rw = Util.dipToPixel2(20);
		reloadIcon.setBounds(0, 0, rw, rw);

		calcSize(upload);
		if (upload) {
			uploadingWidth = ICON_SIZE + ICON_GAP + (int) (textPaint.measureText(uploadingText));

			displayText = uploadFailedText;
			uploadFailedWidth = reloadIcon.getIntrinsicWidth() + ICON_GAP + (int) textPaint.measureText(displayText);
			// If the icon, gap and full failure text are wider than the span, the shorter
			// loadFailedText is used instead, and the width is measured again for centring.
			if (uploadFailedWidth > getWidth()) {
				displayText = loadFailedText;
				uploadFailedWidth = reloadIcon.getIntrinsicWidth() + ICON_GAP + (int) textPaint.measureText(displayText);
			}

			pathErrorWidth = (int) textPaint.measureText(pathErrorText);
		} else {
			downloadingWidth = ICON_SIZE + ICON_GAP + (int) (textPaint.measureText(downloadingText));

			displayText = downloadFailedText;
			downloadFailedWidth = reloadIcon.getIntrinsicWidth() + ICON_GAP + (int) textPaint.measureText(displayText);
			if (downloadFailedWidth > getWidth()) {
				displayText = loadFailedText;
				downloadFailedWidth = reloadIcon.getIntrinsicWidth() + ICON_GAP + (int) textPaint.measureText(displayText);
			}
		}

		layoutSpan();
		reloadRect = new Rect();

		if (upload) {
			startUpload();
		} else {
			startDownload();
		}
	}

	/**
	 * Scales the image into a box whose width is availableWidth minus padding on both sides, with
	 * height = width * 16 / 9. The span is never smaller than 100dp in either direction. For
	 * example, with thresholdWidth 900 (threshold height 1600), a 450x300 image (assuming 450
	 * exceeds THR_MIN_WIDTH) grows to 900x600. A 1000x4000 image is capped by height to 1600, and
	 * its width becomes 1000 / 2.5 = 400.
	 */
	private void calcSize(boolean upload) {
		final int THR_MIN_WIDTH = Util.dipToPixel2(134);
		final int TH16_9 = 16;
		final int TW16_9 = 9;

		viewWidth = viewHeight = Util.dipToPixel2(100);

		// Without a known available width, only the 100dp placeholder size is kept and bitmapRect
		// is left unset.
		if (availableWidth <= 0) {
			return;
		}

		// Only the bounds are decoded, not the pixels. The measured size is written back into
		// imgInfo, so the stored info carries the real dimensions.
		if (upload && (!StringUtils.isNullString(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath))) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgInfo.mLocalPath, opt);
			imageWidth = opt.outWidth;
			imageHeight = opt.outHeight;
			imgInfo.width = imageWidth;
			imgInfo.height = imageHeight;
		} else if (!upload) {
			if (imgInfo != null) {
				imageWidth = imgInfo.width;
				imageHeight = imgInfo.height;
			}
		}

		int thresholdWidth = availableWidth - SPAN_PADDING * 2;
		int thresholdHeight = thresholdWidth * TH16_9 / TW16_9;

		// Medium-width images are enlarged to the full threshold width, keeping aspect ratio.
		// Images at or below THR_MIN_WIDTH keep their size.
		if (imageWidth > THR_MIN_WIDTH && imageWidth < thresholdWidth) {
			float ratio = imageWidth + 0.0f;
			ratio = ratio / (float) thresholdWidth;
			imageWidth = thresholdWidth;
			imageHeight = (int) (imageHeight / ratio);
		}

		// 看图片高度是否超过阈值
		if (imageHeight > thresholdHeight) {
			float ratio = imageHeight + 0.0f;
			ratio = ratio / (float) thresholdHeight;
			imageHeight = thresholdHeight;
			imageWidth = (int) (imageWidth / ratio);
		}
		// 再看看宽度有无超出边界

		if (imageWidth > thresholdWidth) {
			float ratio = imageWidth + 0.0f;
			ratio = ratio / (float) thresholdWidth;
			imageWidth = thresholdWidth;
			imageHeight = (int) (imageHeight / ratio);
		}
		// The view is the larger of the 100dp minimum and the scaled image, so small images sit
		// centred on a background fill.
		if (viewWidth < imageWidth) {
			viewWidth = imageWidth;
		}
		if (viewHeight < imageHeight) {
			viewHeight = imageHeight;
		}

		bitmapRect = new Rect(0, 0, imageWidth, imageHeight);
	}

	private void showDownloadFailed() {
		progressDrawable.stop();
		state = STATE_DOWNLOAD_FAILED;
		if (changeListener != null) {
			changeListener.onSpanChanged(ImageSpan.this);
		}
	}

	/**
	 * Shows the bitmap at full opacity once loaded and faintly (alpha 38) while uploading or after
	 * an upload failure. Downloading, download-failed and path-error states paint only the
	 * background.
	 */
	private void drawPreview(Canvas canvas) {
		boolean drawImg = false;
		if (STATE_UPLOADING == state || STATE_UPLOAD_FAILED == state || STATE_LOADED == state) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmapPaint.setAlpha(STATE_LOADED == state ? 255 : 38);
				drawImg = true;
			}
		}

		if (drawImg) {
			int dx = viewWidth - imageWidth;
			int dy = viewHeight - imageHeight;
			if (dx != 0 || dy != 0) {
				canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

				canvas.save();
				canvas.translate(dx / 2, dy / 2);

				// Source and destination rectangles are the same, so the bitmap's top-left
				// imageWidth x imageHeight region is drawn unscaled.
				canvas.drawBitmap(bitmap, bitmapRect, bitmapRect, bitmapPaint);
				canvas.restore();
			} else {
				canvas.drawBitmap(bitmap, bitmapRect, bitmapRect, bitmapPaint);
			}
		} else {
			canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		}
	}

	private void showUploadFailed() {
		progressDrawable.stop();
		state = STATE_UPLOAD_FAILED;

		// The compressed copy is deleted unless it is the same file as imgInfo.mLocalPath. This
		// keeps the file when resolveLocalPath has already made the compressed copy the span's own
		// source.
		if (StringUtils.isNullString(localPath) || !localPath.equals(imgInfo.mLocalPath)) {
			FILE.delete(localPath);
		}

		if (changeListener != null) {
			changeListener.onSpanChanged(ImageSpan.this);
		}
	}

	public String uploadingText;
	public String downloadingText;

	public String uploadFailedText;
	public String downloadFailedText;

	public String loadFailedText;

	public String pathErrorText;

	public Paint backgroundPaint;
	public Paint bitmapPaint;
	public Paint textPaint;

	public String displayText;

	public Rect bitmapRect;
	public int textHeight;

	public Rect reloadRect;

	public Drawable reloadIcon;

	public int downloadingWidth;

	public int uploadingWidth;

	public int uploadFailedWidth;

	public int downloadFailedWidth;

	public int pathErrorWidth;

	public Drawable.Callback drawableCallback;

	/**
	 * Holds one of the STATE_* values. It starts at 0 until a start method or a failure sets it.
	 */
	public int state;

	public UploadTask uploader;

	public int viewWidth;

	public int viewHeight;

	public int imageWidth;

	public int imageHeight;

	public Bitmap bitmap;

	private void initProgress() {
		progressDrawable = new MaterialProgressDrawable(APP.getAppContext());
		progressDrawable.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
		progressDrawable.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
		int stroke = Util.dipToPixel2(2);
		progressDrawable.setSizeParameters(ICON_SIZE, ICON_SIZE, (ICON_SIZE - stroke * 2) / 2, stroke, 0.0f, 0.0f);
		progressDrawable.setAlpha(255);
		progressDrawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
		// Forwards each drawable invalidation to changeListener so the spinner animation repaints
		// the span. Scheduling requests are ignored.
		drawableCallback = new Drawable.Callback() {

			@Override
			public void invalidateDrawable(@NonNull Drawable drawable) {
				if (changeListener != null) {
					changeListener.onSpanChanged(ImageSpan.this);
				}
			}

			@Override
			public void scheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable, long l) {
			}

			@Override
			public void unscheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable) {
			}
		};

		progressDrawable.setCallback(drawableCallback);
	}

	public MaterialProgressDrawable progressDrawable;

	private void showLoadedState() {
		progressDrawable.stop();
		state = STATE_LOADED;
		if (changeListener != null) {
			changeListener.onSpanChanged(ImageSpan.this);
		}
	}

	private void startDownload() {
		// A span without a display URL fails right away, without starting the spinner.
		if (imgInfo == null || StringUtils.isNullString(imgInfo.showImgurl)) {
			showDownloadFailed();
			return;
		}
		progressDrawable.start();
		state = STATE_DOWNLOADING;

		// The same value is used as the loader cache key here and as the file path that a finished
		// upload renames its file to.
		final String cacheKey = PluginRely.getDownloadFullIconPathHashCode(imgInfo.showImgurl);
		VolleyLoader.getInstance().get(imgInfo.showImgurl, cacheKey, new ImageListener() {

			@Override
			public void onErrorResponse(ErrorVolley error) {
				showDownloadFailed();
			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				// A response whose cache key differs (ignoring case) from the one requested, or
				// whose bitmap is missing or recycled, is treated as a failure rather than shown.
				if (response.mBitmap == null || response.mBitmap.isRecycled()
						|| !response.mCacheKey.equalsIgnoreCase(cacheKey)) {
					showDownloadFailed();
				} else {
					bitmap = response.mBitmap;
					showLoadedState();
				}
			}
		});
	}

	@Override
	public int getSpanType() {
		return SPAN_TYPE_IMAGE;
	}

	@Override
	public boolean hitTest(int x, int y) {
		// A touch counts if the base span claims it or it falls in the reload area, which itself
		// only answers in failed states.
		boolean flag = super.hitTest(x, y);
		if (!flag)
			flag = isInReloadRect(x, y);
		return flag;
	}

	@Override
	public boolean onClick(int x, int y) {
		boolean flag = super.onClick(x, y);
		// The reload tap restarts whichever transfer failed, and is consumed even when neither
		// failure state applies.
		if (!flag && isInReloadRect(x, y)) {
			flag = true;
			if (STATE_UPLOAD_FAILED == state) {
				startUpload();
			} else if (STATE_DOWNLOAD_FAILED == state) {
				startDownload();
			}
		}
		return flag;
	}

	/**
	 * A missing source file sets STATE_PATH_ERROR without notifying changeListener. When localPath
	 * already equals mLocalPath, the compressed file is reused. Otherwise a new copy is made,
	 * named from the source path's hash, so retries of the same path produce the same name.
	 */
	private boolean prepareUpload() {
		if ((StringUtils.isNullString(imgInfo.mLocalPath) || !FILE.isExist(imgInfo.mLocalPath))) {
			state = STATE_PATH_ERROR;
			return false;
		}
		if (!StringUtils.isNullString(localPath) && localPath.equals(imgInfo.mLocalPath)) {
			return true;
		}

		localPath = UploadIconUtil.compressImage(imgInfo.mLocalPath, String.valueOf(imgInfo.mLocalPath.hashCode()));
		return true;
	}

	private void resolveLocalPath(boolean upload) {
		if (upload) {
			if (!StringUtils.isNullString(imgInfo.mLocalPath)) {
				// Only a file at the camera capture path is handled here. It is compressed under a
				// name hashed from the path plus the current time, then the original is deleted
				// and imgInfo points at the copy. If compression produced no file, localPath is
				// cleared and prepareUpload compresses again later.
				if (UploadIconUtil.cameraImagePath.equals(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath)) {
					String tmpPath = imgInfo.mLocalPath + System.currentTimeMillis();
					localPath = UploadIconUtil.compressImage(imgInfo.mLocalPath, String.valueOf(tmpPath.hashCode()));
					if (FILE.isExist(localPath)) {
						FILE.deleteFileSafe(imgInfo.mLocalPath);
						imgInfo.mLocalPath = localPath;
					} else {
						localPath = "";
					}
				}
			}
		}
	}

	private void startUpload() {
		if (!prepareUpload()) {
			return;
		}

		// The circle id is appended directly to the upload endpoint.
		String uploadUrl = URL.URL_EDITOR_IMG_UPLOAD + this.imgInfo.mCircleId;

		// Only one upload task runs per span. A retry cancels the earlier task before replacing
		// it.
		if (this.uploader != null) {
			this.uploader.cancel();
		}

		this.uploader = new UploadTask();
		this.uploader.setListener(new UploadListener() {

			@Override
			public void onUploadEvent(int event, final Object data) {
				switch (event) {
				// upload failed
				case 0:
					// Listener events may arrive off the UI thread, so state changes are posted to
					// the UI thread before the span is redrawn.
					IreaderApplication.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showUploadFailed();
						}
					});
					break;

				// upload finished
				case 5: {
					IreaderApplication.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							boolean ok = false;
							try {
								String s = String.valueOf(data);
								JSONObject json = new JSONObject(s);

								// Success needs code 0 and a body whose URLs make
								// imgInfo.isUploaded() true. A missing body or malformed JSON
								// throws, the exception is caught, and the span shows upload
								// failed.
								int code = json.optInt("code");
								if (code == 0) {
									if (imgInfo == null) {
										imgInfo = new ImgInsertInfo();
									}
									JSONObject body = json.optJSONObject("body");
									imgInfo.showImgurl = body.optString("showImgurl");
									imgInfo.saveImgurl = body.optString("saveImgurl");
									if (imgInfo.isUploaded()) {
										ok = true;
										String path = PluginRely.getDownloadFullIconPathHashCode(imgInfo.showImgurl);
										// Moving the compressed file to the cache path derived
										// from showImgurl lets the uploaded image be reloaded from
										// disk without downloading it.
										FILE.rename(localPath, path);

										bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), path, imageWidth,
												imageHeight);
									}
								}
							} catch (Exception e) {

							}

							if (ok) {
								showLoadedState();
							} else {
								showUploadFailed();
							}
						}
					});
					break;
				}

				default:
					break;
				}
			}
		});

		// The local preview is loaded before the upload starts, so drawPreview can show it faintly
		// while the upload is in progress.
		bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localPath, imageWidth, imageHeight);

		this.uploader.configure(localPath, uploadUrl, "upfile", false);
		progressDrawable.start();
		state = STATE_UPLOADING;
		uploader.upload();
	}

	private boolean isInReloadRect(int x, int y) {
		// Containment uses strict inequalities and only applies in the two failed states. Before
		// the first failed draw, the rect is all zeros and matches nothing.
		if (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) {
			if (x > reloadRect.left && x < reloadRect.right && y > reloadRect.top && y < reloadRect.bottom) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void draw(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start,
			@IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
		if (STATE_LOADED == state) {
			drawPreview(canvas);
		} else if (STATE_UPLOADING == state || STATE_DOWNLOADING == state) {
			drawPreview(canvas);

			// The spinner and label are centred horizontally as one group. When they are wider
			// than the span, dx stays 0 and they start at the left edge.
			int width = STATE_UPLOADING == state ? uploadingWidth : downloadingWidth;
			int dx = 0;
			if (getWidth() > width) {
				dx = (getWidth() - width) / 2;
			}
			int dy = (getHeight() - ICON_SIZE) / 2;

			canvas.save();
			canvas.translate(dx, dy);

			progressDrawable.draw(canvas);
			// Subtracting ascent (a negative value) moves the origin down to the text baseline,
			// centring the text line against the icon-sized box.
			canvas.translate(ICON_SIZE + ICON_GAP, (ICON_SIZE - textHeight) / 2 - textPaint.ascent());

			String stateText = STATE_UPLOADING == state ? uploadingText : downloadingText;

			canvas.drawText(stateText, 0, 0, textPaint);

			canvas.restore();
		} else if (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) {
			drawPreview(canvas);

			int fw = 0;
			int dx = 0;
			if (STATE_UPLOAD_FAILED == state) {
				fw = uploadFailedWidth;
			} else {
				fw = downloadFailedWidth;
			}
			if (getWidth() > fw) {
				dx = (getWidth() - fw) / 2;
			}

			int dy = (getHeight() - reloadIcon.getIntrinsicHeight()) / 2;

			canvas.save();
			canvas.translate(dx, dy);

			// reloadRect is kept in span-bounds coordinates rather than canvas coordinates,
			// because hitTest and onClick receive touch points in that space. It is refreshed on
			// every failed-state draw.
			reloadRect.left = dx + this.spanBounds.left;
			reloadRect.top = dy + this.spanBounds.top - TOUCH_PADDING;
			reloadRect.right = reloadRect.left + fw;
			reloadRect.bottom = reloadRect.top + reloadIcon.getIntrinsicHeight() + TOUCH_PADDING * 2;

			reloadIcon.draw(canvas);
			canvas.translate(reloadIcon.getIntrinsicWidth() + ICON_GAP, (reloadIcon.getIntrinsicHeight() - textHeight)
					/ 2 - textPaint.ascent());
			canvas.drawText(displayText, 0, 0, textPaint);
			canvas.restore();
		} else if (STATE_PATH_ERROR == state) {
			int dx = 0;
			drawPreview(canvas);
			int fw = pathErrorWidth;

			if (getWidth() > fw) {
				dx = (getWidth() - fw) / 2;
			}
			int dy = (getHeight() - textHeight) / 2;

			canvas.save();
			canvas.translate(dx, dy - textPaint.ascent());

			canvas.drawText(pathErrorText, 0, 0, textPaint);

			canvas.restore();
		}
	}

	/**
	 * Has effect only while uploading. `state` stays STATE_UPLOADING after the task is cancelled.
	 */
	public void cancelUpload() {
		if (STATE_UPLOADING == state) {
			if (uploader != null) {
				uploader.cancel();
			}
			if (progressDrawable != null) {
				progressDrawable.stop();
			}
		}
	}

	@Override
	public int getSpanKind() {
		return EditorSpan.SPAN_TYPE_IMAGE;
	}

	@Override
	public int getHeight() {
		return viewHeight;
	}

	public ImgInsertInfo getImgInfo() {
		return imgInfo;
	}

	public ImgInsertInfo imgInfo;

	@Override
	public int getWidth() {
		return viewWidth;
	}

	/**
	 * A new local image always goes through the upload path.
	 */
	public ImageSpan(String imgPath, String circleId) {
		imgInfo = new ImgInsertInfo();
		this.imgInfo.mLocalPath = imgPath;
		this.imgInfo.mCircleId = circleId;
		this.init(true);
	}

	public ImageSpan(ImgInsertInfo imgInfo) {
		this.imgInfo = imgInfo;
		// Stored info triggers an upload when isUploaded() is false, and otherwise a download of
		// showImgurl.
		this.init(!imgInfo.isUploaded());
	}

	/**
	 * Path of the compressed file that is uploaded. It is renamed into the cache after a
	 * successful upload.
	 */
	public String localPath;
}
