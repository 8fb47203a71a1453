/*
 * Wraps an Android Camera for barcode scanning: it opens and releases the camera, picks a preview
 * size and zoom, controls preview, torch and autofocus, and crops preview frames to the scanning
 * square for ZXing decoding. openDriver must run first. It attaches the surface, reads the preview
 * format, fills screenResolution and cameraResolution through initScreenValues, then applies
 * preview size, flash, zoom and a 90 degree display orientation. getFramingRect computes the
 * scanning square in screen pixels and getFramingRectInPreview maps it into preview pixels; both
 * are cached until a screen size change sets framingRectDirty. Frames and focus results reach the
 * caller through two callback objects, which are pointed at a Handler and message code on each
 * request.
 */
package app.qrscan;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.camera.AutoFocusHandler;
import app.camera.PreviewFrameHandler;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it. The implementation encapsulates the steps needed to take
 * preview-sized images, which are used for both preview and decoding.
 * 
 */
public class CameraManager
{

	/**
	 * Upper bound for zoom in tenths of the zoom factor, so 27 means 2.7x; configureZoom only
	 * lowers it from here.
	 */
	public static final int			MAX_ZOOM			= 27;
	public static final String		BARCODE_BITMAP_KEY	= "barcode_bitmap";
	public int						previewFormat;
	public String					previewFormatString;
	public static final Pattern		COMMA_PATTERN		= Pattern.compile(",");
	/**
	 * Shared instance created on the first getInstance call.
	 */
	public static CameraManager		instance;
	public Camera					camera;
	/**
	 * True between a successful startPreview and stopPreview; frame and focus requests are ignored
	 * while it is false.
	 */
	public boolean					previewing;
	public Rect						framingRect;
	public Rect						framingRectInPreview;
	/**
	 * Set by initScreenValues when the display size differs from the stored one, forcing both
	 * framing rects to be rebuilt on their next request.
	 */
	public boolean					framingRectDirty;
	public Point					screenResolution;
	public Point					cameraResolution;
	/**
	 * Parameters cached by the torch methods and reused between them; closeDriver clears it so a
	 * newly opened camera is queried again.
	 */
	public Camera.Parameters		parameters			= null;
	/**
	 * When true, each frame must be requested again with a one-shot callback; when false, one
	 * callback stays registered until stopPreview clears it.
	 */
	public final boolean			oneShotPreview;
	public final PreviewFrameHandler previewCallback;
	public final AutoFocusHandler	autoFocusCallback;

	/**
	 * Numeric platform release, or 10000 when the release string does not parse, so such builds
	 * count as newer than every known release code.
	 */
	public static final int			SDK_INT;

	static
	{
		int sdkInt;
		try
		{
			sdkInt = Integer.parseInt(Build.VERSION.SDK);
		}
		catch (NumberFormatException nfe)
		{
			sdkInt = 10000;
		}
		SDK_INT = sdkInt;
	}

	public CameraManager()
	{
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		// Releases after CUPCAKE use the one-shot preview callback.
		oneShotPreview = sdk > Build.VERSION_CODES.CUPCAKE;
		previewCallback = new PreviewFrameHandler(oneShotPreview);
		autoFocusCallback = new AutoFocusHandler();
	}

	/**
	 * Returns the listed zoom closest to defZoom, in tenths, or defZoom itself if any entry is not
	 * a number. Each value is multiplied by ten and truncated. For "1.0,1.5,2.0,2.7" with defZoom
	 * 27 the candidates are 10, 15, 20 and 27, and the result moves 0 to 10 to 15 to 20 to 27,
	 * returning 27. Because result starts at 0, an empty or single-entry list can yield 0.
	 */
	public static int parseNearestZoom(CharSequence newSetting, int defZoom)
	{
		int result = 0;
		for (String pair : COMMA_PATTERN.split(newSetting))
		{
			pair = pair.trim();
			double value;
			try
			{
				value = Double.parseDouble(pair);
			}
			catch (NumberFormatException nfe)
			{
				return defZoom;
			}
			int newValue = (int) (10.0 * value);
			if (Math.abs(defZoom - newValue) < Math.abs(defZoom - result))
			{
				result = newValue;
			}
		}
		return result;
	}

	private void initFromCameraParameters()
	{
		Camera.Parameters parameters = camera.getParameters();
		previewFormat = parameters.getPreviewFormat();
		previewFormatString = parameters.get("preview-format");
		// Must follow the format reads because initScreenValues also queries the camera and fills
		// the resolutions that setDesiredParameters needs.
		initScreenValues();
	}

	private void setFlash(Camera.Parameters parameters)
	{
		// A driver-specific "flash-value" setting is chosen per device model and release; the
		// numbers are passed through unchanged.
		if (Build.MODEL.contains("Behold II") && SDK_INT == Build.VERSION_CODES.CUPCAKE)
		{
			parameters.set("flash-value", 1);
		}
		else
		{
			parameters.set("flash-value", 2);
		}
		parameters.set("flash-mode", "off");
	}

	/**
	 * Switches to torch mode only when the camera lists it and it is not already active. Any
	 * failure is logged, not thrown.
	 */
	public void turnOnTorch()
	{
		try
		{
			if (camera == null)
			{
				return;
			}
			if (parameters == null)
			{
				parameters = camera.getParameters();
			}
			if (parameters == null)
			{
				return;
			}
			List<String> flashModes = parameters.getSupportedFlashModes();
			// Check if camera flash exists
			if (flashModes == null)
			{
				return;
			}
			String flashMode = parameters.getFlashMode();
			if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode))
			{
				// Turn on the flash
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
				{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					// Changes made on the cached Parameters take effect only once they are written
					// back to the camera.
					camera.setParameters(parameters);
				}
			}
		}
		catch (Exception e)
		{
			LOG.e(e);
		}

	}

	public static CameraManager getInstance()
	{
		if (instance == null)
		{
			instance = new CameraManager();
		}
		return instance;
	}

	public boolean isFramingRectDirty()
	{
		return framingRectDirty;
	}

	public String getPreviewFormatString()
	{
		return previewFormatString;
	}

	public void stopPreview()
	{
		if (camera != null && previewing)
		{
			// A one-shot callback clears itself after firing, so only the continuous callback has
			// to be removed before stopping.
			if (!oneShotPreview)
			{
				camera.setPreviewCallback(null);
			}
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Maps the screen-pixel framing rect into preview-frame pixels. The preview is landscape while
	 * the screen is portrait, so x scales by cameraResolution.y/screenResolution.x and y by
	 * cameraResolution.x/screenResolution.y. With a 480x800 screen and a 640x480 preview, a top of
	 * 200 becomes 200*640/800 = 160 and a left of 80 stays 80. If getFramingRect returns null the
	 * result is an empty rect at the origin.
	 */
	public Rect getFramingRectInPreview()
	{
		if (framingRectInPreview == null || framingRectDirty)
		{
			Rect rect = new Rect();
			if (getFramingRect() != null)
			{
				rect.set(getFramingRect());
			}
			Point cameraResolution = getCameraResolution();
			Point screenResolution = getScreenResolution();
			rect.left = rect.left * cameraResolution.y / screenResolution.x;
			rect.right = rect.right * cameraResolution.y / screenResolution.x;
			rect.top = rect.top * cameraResolution.x / screenResolution.y;
			rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
			framingRectInPreview = rect;
			framingRectDirty = false;
		}
		return framingRectInPreview;
	}

	/**
	 * Prefers the device's list of supported preview sizes, then a single size value. If neither
	 * parses, it rounds both screen dimensions down to a multiple of 8: 854x480 becomes 848x480.
	 */
	public static Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution)
	{
		String previewSizeValueString = null;
		previewSizeValueString = parameters.get("preview-size-values");
		if (previewSizeValueString == null)
		{
			previewSizeValueString = parameters.get("preview-size-value");
		}
		Point cameraResolution = null;
		if (previewSizeValueString != null)
		{
			cameraResolution = parseBestSize(previewSizeValueString, screenResolution);
		}
		if (cameraResolution == null)
		{
			cameraResolution = new Point((screenResolution.x >> 3) << 3,
					(screenResolution.y >> 3) << 3);
		}
		return cameraResolution;
	}

	public void startPreview()
	{
		if (camera != null && !previewing)
		{
			try
			{
				camera.startPreview();
				previewing = true;
			}
			catch (Exception e)
			{
				LOG.e(e);
			}
		}
	}

	private boolean isAutoFocusSupported()
	{
		List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
		return supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
	}

	/**
	 * Picks the "WxH" entry with the smallest sum of width and height differences from
	 * screenResolution, stopping early on an exact match and skipping entries without an 'x' or
	 * with non-numeric parts. For "320x240,640x480" against 800x480 the differences are 720 and
	 * 160, so 640x480 wins. Returns null when no entry is usable.
	 */
	public static Point parseBestSize(CharSequence newSetting, Point screenResolution)
	{
		Point cameraResolution = null;
		int indexOfX = 0;

		int newX = 0, newY = 0;
		int bestX = 0, bestY = 0;
		int diff = Integer.MAX_VALUE;

		for (String previewSize : COMMA_PATTERN.split(newSetting))
		{
			previewSize = previewSize.trim();
			indexOfX = previewSize.indexOf('x');
			if (indexOfX < 0)
			{
				continue;
			}
			try
			{
				newX = Integer.parseInt(previewSize.substring(0, indexOfX));
				newY = Integer.parseInt(previewSize.substring(indexOfX + 1));
			}
			catch (NumberFormatException nfe)
			{
				continue;
			}
			int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
			if (newDiff == 0)
			{
				bestX = newX;
				bestY = newY;
				break;
			}
			if (newDiff < diff)
			{
				bestX = newX;
				bestY = newY;
				diff = newDiff;
			}
		}

		if (bestX > 0 && bestY > 0)
		{
			cameraResolution = new Point(bestX, bestY);
		}
		return cameraResolution;
	}

	/**
	 * Works out zoom in tenths, starting from MAX_ZOOM and lowering it to each device limit it
	 * finds. It then snaps to the nearest listed zoom and rounds down to a multiple of the zoom
	 * step. For example, max-zoom "2.0" gives 20 and a step of "0.5" gives 5, so 20 stays 20 and
	 * "zoom" is set to 2.0. A setting of 27 with the same step would become 25.
	 */
	private void configureZoom(Camera.Parameters parameters)
	{
		boolean canZoom;
		int zoomSetting = MAX_ZOOM;

		String zoomSupportedString = parameters.get("zoom-supported");
		// A missing "zoom-supported" key counts as support; only an explicit non-true value stops
		// zooming.
		canZoom = zoomSupportedString == null || Boolean.parseBoolean(zoomSupportedString);
		if (!canZoom)
		{
			return;
		}

		String maxZoomString = parameters.get("max-zoom");
		if (maxZoomString != null)
		{
			try
			{
				int tmpZoom = (int) (10.0 * Double.parseDouble(maxZoomString));
				if (zoomSetting > tmpZoom)
				{
					zoomSetting = tmpZoom;
				}
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		String takingPictureZoomMaxString = parameters.get("taking-picture-zoom-max");
		if (takingPictureZoomMaxString != null)
		{
			try
			{
				int tmpZoom = Integer.parseInt(takingPictureZoomMaxString);
				if (zoomSetting > tmpZoom)
				{
					zoomSetting = tmpZoom;
				}
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		String motZoomValuesString = parameters.get("mot-zoom-values");
		if (motZoomValuesString != null)
		{
			zoomSetting = parseNearestZoom(motZoomValuesString, zoomSetting);
		}

		String motZoomStepString = parameters.get("mot-zoom-step");
		if (motZoomStepString != null)
		{
			try
			{
				double motZoomStep = Double.parseDouble(motZoomStepString.trim());
				int tmpZoom = (int) (10.0 * motZoomStep);
				if (tmpZoom > 1)
				{
					// Rounds down to a multiple of the step; steps of 0.1 or less give 1 or 0 and
					// are skipped, which also avoids a modulo by zero.
					zoomSetting -= zoomSetting % tmpZoom;
				}
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		// "zoom" takes the factor, zoomSetting holds tenths of it
		if (maxZoomString != null || motZoomValuesString != null)
		{
			parameters.set("zoom", String.valueOf(zoomSetting / 10.0));
		}

		// "taking-picture-zoom" takes the value in tenths
		if (takingPictureZoomMaxString != null)
		{
			parameters.set("taking-picture-zoom", zoomSetting);
		}
	}

	/**
	 * Returns null until screen values exist and while no camera is open. The square is 0.67 of
	 * screen width, centred horizontally, starting 118 dp from the top. For a 480-pixel-wide
	 * screen the width is 321 and the left edge is 79.
	 */
	public Rect getFramingRect()
	{
		Point screenResolution = getScreenResolution();
		if (screenResolution == null)
		{
			return null;
		}
		if (framingRect == null || framingRectDirty)
		{
			if (camera == null)
			{
				return null;
			}
			int left, top, width, height;
			// 扫描区域为正方形，宽为屏幕宽度的0.67，水平居中
			width = (int) (screenResolution.x * 0.67);
			height = width;
			left = (screenResolution.x - width) / 2;
			top = Util.dipToPixel(APP.getAppContext(), 118);

			framingRect = new Rect(left, top, left + width, top + height);
		}
		return framingRect;
	}

	/**
	 * Mirror of turnOnTorch: sets flash mode off only if the camera supports it and it is not
	 * already off.
	 */
	public void turnOffTorch()
	{
		try
		{
			if (camera == null)
			{
				return;
			}
			if (parameters == null)
			{
				parameters = camera.getParameters();
			}
			if (parameters == null)
			{
				return;
			}
			// Check if camera flash exists
			List<String> flashModes = parameters.getSupportedFlashModes();
			String flashMode = parameters.getFlashMode();
			if (flashModes == null)
			{
				return;
			}
			if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode))
			{
				// Turn off the flash
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
				{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				}
			}
		}
		catch (Exception e)
		{
			LOG.e(e);
		}

	}

	/**
	 * Points the frame callback at the given handler and message, then registers it. A one-shot
	 * callback delivers a single frame, so the caller requests again for each decode attempt.
	 */
	public void requestPreviewFrame(Handler handler, int message)
	{
		Camera theCamera = camera;
		if (theCamera != null && previewing)
		{
			previewCallback.setTarget(handler, message);
			if (oneShotPreview)
			{
				theCamera.setOneShotPreviewCallback(previewCallback);
			}
			else
			{
				theCamera.setPreviewCallback(previewCallback);
			}
		}
	}

	/**
	 * Crops the frame to the framing rect in preview coordinates so only the scanning square is
	 * decoded. Both YCbCr semi-planar formats and the "yuv420p" format string are accepted. Any
	 * other format falls through the switch to the exception.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
	{
		Rect rect = getFramingRectInPreview();
		int previewFormat = getPreviewFormat();
		String previewFormatString = getPreviewFormatString();
		switch (previewFormat)
		{
			case PixelFormat.YCbCr_422_SP:
			case PixelFormat.YCbCr_420_SP:
				return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(),
						rect.height(), false);
			default:
				if ("yuv420p".equals(previewFormatString))
				{
					return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
							rect.width(), rect.height(), false);
				}

		}
		throw new IllegalArgumentException("Unsupported picture format: " + previewFormat + '/'
				+ previewFormatString);
	}

	/**
	 * Same square as getFramingRect but built from the current display size on every call, with no
	 * cache, no stored resolution and no open camera needed.
	 */
	@SuppressWarnings("deprecation")
	public Rect computeFramingRect()
	{
		Rect framingRect = null;
		Display display = ((WindowManager) APP.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenResolution = new Point(display.getWidth(), display.getHeight());
		int width, height, left, top;
		// 扫描区域为正方形，宽为屏幕宽度的0.67，水平居中
		width = (int) (screenResolution.x * 0.67);
		height = width;
		left = (screenResolution.x - width) / 2;
		top = Util.dipToPixel(APP.getAppContext(), 118);
		framingRect = new Rect(left, top, left + width, top + height);
		return framingRect;
	}

	/**
	 * Only starts a focus cycle when the camera reports auto focus mode; the callback target is
	 * updated either way. Errors are logged.
	 */
	public void requestAutoFocus(Handler handler, int message)
	{
		try
		{
			if (camera != null && previewing)
			{
				autoFocusCallback.setTarget(handler, message);
				if (isAutoFocusSupported())
				{
					camera.autoFocus(autoFocusCallback);
				}
			}
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
	}

	public int getPreviewFormat()
	{
		return previewFormat;
	}

	/**
	 * Needs cameraResolution from initScreenValues, so it must run after initFromCameraParameters.
	 * Rotating the display by 90 degrees shows the landscape preview upright on a portrait screen.
	 */
	public void setDesiredParameters()
	{
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		setFlash(parameters);
		configureZoom(parameters);
		camera.setDisplayOrientation(90);
		camera.setParameters(parameters);
	}

	/**
	 * Reads fresh parameters instead of the cached field, and returns false when there is no
	 * camera, no flash list or an error.
	 */
	public boolean isTorchSupported()
	{
		try
		{
			if (camera == null)
			{
				return false;
			}
			Camera.Parameters p = camera.getParameters();
			if (p == null)
			{
				return false;
			}
			List<String> flashModes = p.getSupportedFlashModes();
			// Check if camera flash exists
			return flashModes != null
					? flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) : false;
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
		return false;
	}

	/**
	 * Releases the camera and drops cached parameters so the next openDriver and torch calls start
	 * from a newly opened camera.
	 */
	public void closeDriver()
	{
		if (this.camera != null)
		{
			this.camera.release();
			this.camera = null;
			this.parameters = null;
		}
	}

	public Point getScreenResolution()
	{
		return screenResolution;
	}

	/**
	 * Reuses an open camera, otherwise opens the default one. A null result is reported as an
	 * IOException. The surface must be attached before parameters are read and applied.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException
	{
		if (this.camera == null)
		{
			this.camera = Camera.open();
		}
		Camera camera = this.camera;
		if (camera == null)
		{
			throw new IOException();
		}
		camera.setPreviewDisplay(holder);
		initFromCameraParameters();
		setDesiredParameters();
	}

	/**
	 * Compares the display size with the stored screen size to decide whether the framing rects
	 * are stale. It then builds a landscape target by swapping width and height when the screen is
	 * portrait, and asks findBestPreviewSize for the nearest supported preview size. A camera must
	 * already be open.
	 */
	public void initScreenValues()
	{
		Display display = ((WindowManager) APP.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (screenResolution != null)
		{
			if (!(display.getWidth() == screenResolution.x && display.getHeight() == screenResolution.y))
			{
				framingRectDirty = true;
				screenResolution = new Point(display.getWidth(), display.getHeight());
			}
			else
			{
				framingRectDirty = false;
			}
		}
		else
		{
			framingRectDirty = false;
			screenResolution = new Point(display.getWidth(), display.getHeight());
		}

		Point cameraResolution = new Point();
		cameraResolution.x = display.getWidth();
		cameraResolution.y = display.getHeight();

		if (screenResolution.x < screenResolution.y)
		{
			cameraResolution.x = screenResolution.y;
			cameraResolution.y = screenResolution.x;
		}
		Camera.Parameters parameters = camera.getParameters();
		this.cameraResolution = findBestPreviewSize(parameters, cameraResolution);
	}

	public Point getCameraResolution()
	{
		return cameraResolution;
	}
}
