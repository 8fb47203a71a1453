/*
 * Shows a book image enlarged in a full-size popup that hosts a zoomable view. show() reads the
 * image through the core's resource stream, decodes a copy sampled down to the on-page rectangle,
 * caches it under the URL plus sample size, and opens the popup. Once the view reports it is
 * shown, startDecode() replaces that copy with a sharper decode of the source path. On dismissal
 * the view's callback notifies the caller's listener, recycles the bitmaps and clears imageView,
 * after which isShowing() reports false and dismiss() does nothing.
 */
package app.magazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import zalverel.listener.OnViewActionListener;
import zalverel.menu.MenuItemInfo;
import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class ImagePopupViewer {

	public PopupWindow popupWindow = null;
	public PinchImageView imageView = null;
	public ViewGroup parentView = null;
	public Rect bounds = null;
	public Activity activity = null;
	public FrameLayout container = null;
	public PinchImageView.onImageViewStateChangeListener stateListener = null;
	public boolean locked = false;
	/**
	 * Bitmap decoded in show() to fit bounds, also stored in the shared cache.
	 */
	public Bitmap originalBitmap = null;
	public Bitmap frameBitmap = null;
	/**
	 * Resource URL of the shown image, sent with the handler messages of actionListener.
	 */
	public String imagePath = null;
	public long timestamp = 0;
	
	/**
	 * Higher-resolution bitmap from startDecode() that replaces originalBitmap in the view.
	 */
	public Bitmap decodedBitmap = null;
	/**
	 * Path decoded at higher resolution once the view reports it is shown.
	 */
	public String sourcePath = null;

	
    
	@SuppressLint("InflateParams")
	public ImagePopupViewer(Activity view, ViewGroup parent, Rect rect, PinchImageView.onImageViewStateChangeListener listener) {
		activity = view;
		parentView = parent;
		bounds = rect;
		stateListener = listener;
		
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = (FrameLayout) inflater.inflate(R.layout.book_image_pop, null);
		imageView = (PinchImageView) container.findViewById(R.id.book_image);
		// The popup fills the parent in both directions.
		popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Acts only while the popup is showing: it dismisses it, then recycles and clears the three
	 * bitmaps, skipping any already recycled.
	 */
	private void recycleBitmaps() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			if (originalBitmap != null&& !originalBitmap.isRecycled()) {
				originalBitmap.recycle();
				originalBitmap = null;
			}
			if (frameBitmap != null && !frameBitmap.isRecycled()) {
				frameBitmap.recycle();
				frameBitmap = null;
			}
			if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
				decodedBitmap.recycle();
				decodedBitmap = null;
			}
			System.gc();
		}
	}
	
	/**
	 * Starts from the ratio of the shorter side to its requested size, then raises the sample size
	 * until the sampled pixel count fits the requested area; no downsampling if the image already
	 * fits.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// A zero request, such as an empty bounds rect, means no downsampling.
		if (reqHeight ==0 || reqWidth == 0) {
			return 1;
		}
		
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

			// Keep raising the sample size while the sampled pixel count
			// exceeds the requested area.
			final float totalPixels = width * height;

			final float totalReqPixelsCap = reqWidth * reqHeight;

			// Example: 1000x1000 into 300x200 starts at round(1000/300)=3; 111111 pixels exceed
			// 60000, so 4 gives 62500, still over, and 5 gives 40000, returning 5.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Keys differ by sample size so each resolution is cached separately; an empty path yields an
	 * empty key.
	 */
	private String buildCacheKey(String path, int inSampleSize) {
		if (!TextUtils.isEmpty(path)) {
			return path + "_" + inSampleSize;
		}
		return "";
	}
	
	public void show(core mCore, String url, String path, boolean isLocked, boolean isShare) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		imageView.setIsFirstFix(true);
		this.imagePath = url;
		this.sourcePath = path;
		setLocked(isLocked);
		InputStream in = null;
		try {
			in = mCore.createResStream(url);
		} catch (IOException e) {
			LOG.e(e);
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, then the same stream is rewound and decoded
		// for real, so the stream must support reset().
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		// Unreadable or empty images leave the popup closed.
		if (options.outWidth < 1 || options.outHeight < 1) {
			return;
		}
		// Sized to the on-page rectangle, since this copy is shown first and starts from that
		// position.
		options.inSampleSize = calculateInSampleSize(options, bounds.width(), bounds.height());
		LOG.E("dalongTest", "options.inSampleSize:" + options.inSampleSize);
		options.inJustDecodeBounds = false;
		
		if (in != null) {
			try {
				in.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String imageKey = buildCacheKey(url, options.inSampleSize);
		// Reuses a cached bitmap for this URL and sample size, and decodes only when the cache has
		// nothing usable.
		originalBitmap = VolleyLoader.getInstance().get(imageKey, 0, 0);
		if(BitmapUtils.isBitmapInvalid(originalBitmap)) {
			originalBitmap = BitmapUtils.decodeStreamSafe(in, options);
		}
		VolleyLoader.getInstance().addCache(imageKey, originalBitmap);
		if (originalBitmap == null) {
			return;
		}
		frameBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
		imageView.setImageViewRect(bounds);
		imageView.setImageViewBgNinePath(frameBitmap);
		imageView.setStartingPosition(bounds.centerX(), bounds.centerY());
		// A locked viewer opens without the show animation.
		imageView.setisNeedAnimationOnShow(!isLocked);
		// Makes the bitmap's width match the on-page rectangle, e.g. 300 px bounds over a 1200 px
		// bitmap gives 0.25.
		imageView.setInitalScale((float) (bounds.width()) /(float) originalBitmap.getWidth());
		imageView.setImageBitmap(originalBitmap);
		
		imageView.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener() {
			@Override
			public void onShareShow() {
			}

			@Override
			public void onShareHide() {
			}

			@Override
			public void onImageViewShow() {
				// Loads the sharper version only after the popup is visible.
				startDecode(mCore, sourcePath);
			}

			@Override
			public void onImageViewDismiss() {
				if (stateListener != null) {
					stateListener.onImageViewDismiss();
				}
				// The caller hears of the dismissal before the bitmaps are recycled and imageView
				// is cleared; afterwards isShowing() returns false.
				recycleBitmaps();
				imageView = null;
				setLocked(false);
			}
		});
		
		// With the system bar hidden, clipping is turned off so the popup window may extend beyond
		// the screen area.
		if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
			popupWindow.setClippingEnabled(false);
		} else {
			popupWindow.setClippingEnabled(true);
		}
		popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
	}
	
	/**
	 * Decodes the source as close to full resolution as memory allows, stepping the sample size up
	 * only when a decode fails.
	 */
	private void startDecode(core mCore, String url) {
		imageView.setIsFirstFix(false);
		InputStream in = null;
		try {
			in = mCore.createResStream(url);
		} catch (IOException e) {
			LOG.e(e);
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		if (options.outWidth < 1 || options.outHeight < 1) {
			return;
		}
		DisplayMetrics mDisplay = APP.getAppContext().getResources().getDisplayMetrics();
		// The sample size that would fit the display, used only as the upper limit of the retry
		// loop below.
		int maxSize = calculateInSampleSize(options, mDisplay.widthPixels, mDisplay.heightPixels);
		options.inSampleSize = 1;
		LOG.E("dalongTest", "-----:" + options.inSampleSize);
		options.inJustDecodeBounds = false;
		
		String key = buildCacheKey(url, options.inSampleSize);
		decodedBitmap = VolleyLoader.getInstance().get(key, 0, 0);
		// Retry with a growing sample size until a bitmap decodes
		int i = 1;
		// Tries sample sizes 1, 2, 3 and so on up to maxSize, skipped on a cache hit; a caught
		// exception or OutOfMemoryError moves to the next size, so the loop ends with the first
		// successful decode or with no bitmap.
		while (BitmapUtils.isBitmapInvalid(decodedBitmap) && i <= maxSize) {
			options.inSampleSize = i;
			i++;
			try {
				in.reset();
				decodedBitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
		}
		// Closed after all decode attempts, since each retry rewinds the same stream.
		FILE.close(in);
		if (!BitmapUtils.isBitmapInvalid(decodedBitmap)) {
			VolleyLoader.getInstance().addCache(key, decodedBitmap);
		}
		// If every attempt failed, the view keeps showing originalBitmap.
		if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
			imageView.setImageBitmap(decodedBitmap);
		}
	}
	
	/**
	 * Forwards touches so pinch and drag gestures reach the image while the popup is open.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return imageView.onTouchEvent(event);
	}

	/**
	 * Does nothing once the view has been dismissed and cleared.
	 */
	public void dismiss() {
		if (imageView == null) {
			return;
		}
		if (imageView != null && imageView.isShown()) {
			imageView.dismiss();
		}
	}

	public boolean isShowing() {
		if (imageView == null) {
			return false;
		}
		return imageView.isShown();
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Returns true to consume the key: menu and back close a showing image, volume and search keys
	 * are swallowed while it shows, and every other key passes through.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (isShowing()) {
				dismiss();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_SEARCH:
			if (isShowing()) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (isShowing()) {
				dismiss();
				return true;
			}
			break;
		}
		return false;
	}

	public void setLocked(boolean isLocked) {
		this.locked = isLocked;
	}
	
	/**
	 * Posts the image URL to the current app handler: option offset 2 sends message 10101 and
	 * offset 1 sends 10102, other offsets are ignored.
	 */
	public OnViewActionListener actionListener = new OnViewActionListener () {

		@Override
		public void onViewAction(View v, MenuItemInfo selection) {
			switch (selection.startOffset) {
			case 2:
				if (!StringUtils.isBlank(imagePath) && APP.getCurrHandler() != null) {
					// Pending messages of the same kind are removed first, so at most one is
					// queued.
					APP.getCurrHandler().removeMessages(10101);
					Message msg = APP.getCurrHandler().obtainMessage();
					msg.what = 10101;
					msg.obj = imagePath;
					APP.getCurrHandler().sendMessage(msg);
				}
				break;
			case 1:
				if (!StringUtils.isBlank(imagePath) && APP.getCurrHandler() != null) {
					APP.getCurrHandler().removeMessages(10102);
					Message msg = APP.getCurrHandler().obtainMessage();
					msg.what = 10102;
					msg.obj = imagePath;
					APP.getCurrHandler().sendMessage(msg);
				}
				break;
			}
		}
		
	};
}
