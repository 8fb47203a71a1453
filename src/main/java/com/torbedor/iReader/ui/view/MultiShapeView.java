/*
 * Draws a cover picture as a circle or rounded rectangle from two bitmap layers, a background and
 * an image, with a stroked border on top. Each setter stores a bitmap and calls updateImageShader
 * or updateBgShader, which wrap it in a clamped BitmapShader, recompute viewRect, contentRect and
 * the radii from the current view size, then run updateMatrices so each shader covers the content
 * area. onDraw paints background, image and border in that order. startAnimation drives
 * animationProgress from 0 to 1, which cross-fades the image in over the background. Layout and
 * size callbacks rerun both update methods because all geometry depends on getWidth and getHeight.
 */
package com.torbedor.iReader.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.CoverView;

public class MultiShapeView extends CoverView {

	/**
	 * onDraw and the update methods only handle SHAPE_CIRCLE and SHAPE_ROUND_RECT, so any other
	 * value, SHAPE_NONE included, draws nothing.
	 */
	public static final int SHAPE_NONE = 0;
	public static final int SHAPE_ROUND_RECT = 1;
	public static final int SHAPE_CIRCLE = 2;

	/**
	 * Only SCALE_TYPE_CENTER_CROP changes anything: updateMatrices then drops the image's vertical
	 * centering offset, so a relatively tall image is aligned to the top instead of the middle.
	 */
	public static final int SCALE_TYPE_NONE = 0;
	public static final int SCALE_TYPE_CENTER_CROP = 1;

	public static final int DEFAULT_BORDER_COLOR = 0;
	public static final int DEFAULT_BORDER_WIDTH = 0;

	public static final int DEFAULT_COVER_COLOR = Color.parseColor("#40333333");

	public Context context;

	public int shape;
	public int borderColor;
	public int borderWidth;
	public int coverColor;
	/**
	 * Radius of the border circle; innerRadius is the radius of the filled content circle and is
	 * half the smaller side of contentRect.
	 */
	public float outerRadius;
	public float roundRadius;// 带圆角的圆角度数
	public float innerRadius;
	/**
	 * Ranges from 0 to 1 during a fade. The image is drawn at alpha 255*progress and the
	 * background at 255*(1-progress); at 0.25 that is 63 and 191.
	 */
	public float animationProgress = 0;
	/**
	 * True only between the animator's start callback and its end or cancel callback, and it
	 * selects the fading alphas in onDraw.
	 */
	public boolean mAnimating = false;

	public Paint imagePaint;
	public Paint bgPaint;
	public Paint borderPaint;
	public Bitmap imageBitmap;
	public Bitmap bgBitmap;
	public Shader imageShader;
	public Shader bgShader;
	public int scaleType;
	public int pressedAlpha;
	public boolean hasCover;

	/**
	 * Applied to the canvas on every draw so both shaded shapes and the border get anti-aliasing
	 * and bitmap filtering.
	 */
	public PaintFlagsDrawFilter drawFilter;
	public RectF viewRect;
	public RectF contentRect;
	public Matrix imageMatrix;
	public Matrix bgMatrix;
	public ValueAnimator animator;

	public Rect bounds;

	public MultiShapeView(Context context) {
		this(context, null);
	}

	public MultiShapeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiShapeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Missing attributes fall back to a transparent border of width 0, the ROUND_RECT shape
		// and a radius of 0. The TypedArray is recycled once the values are copied out.
		TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.MultiShapeView, defStyle, 0);
		this.context = context;
		this.borderColor = a.getColor(com.vellelor.iReaderFree.R.styleable.MultiShapeView_border_color, Color.TRANSPARENT);
		this.coverColor = a.getColor(com.vellelor.iReaderFree.R.styleable.MultiShapeView_cover_color, DEFAULT_COVER_COLOR);
		this.borderWidth = a.getDimensionPixelSize(com.vellelor.iReaderFree.R.styleable.MultiShapeView_border_width, 0);
		this.shape = a.getInteger(com.vellelor.iReaderFree.R.styleable.MultiShapeView_shape, SHAPE_ROUND_RECT);
		this.roundRadius = a.getDimensionPixelSize(com.vellelor.iReaderFree.R.styleable.MultiShapeView_round_radius, 0);
		a.recycle();

		// Runs after the attributes are read because borderPaint takes its color and stroke width
		// from them.
		initPaints();
	}

	private void initPaints() {
		imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderWidth);
		contentRect = new RectF();
		viewRect = new RectF();
		imageMatrix = new Matrix();
		bgMatrix = new Matrix();
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		bounds = new Rect();
	}

	public int getShape() {
		return shape;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public int getCoverColor() {
		return coverColor;
	}

	public float getRoundRadius() {
		return roundRadius;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Cancelling fires onAnimationCancel, which clears mAnimating and leaves the image fully
		// visible at progress 1.
		if (mAnimating && animator != null) {
			animator.cancel();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);

		if (shape == SHAPE_CIRCLE) {
			if (bgBitmap != null) {
				if (imageBitmap == null || !mAnimating) {
					bgPaint.setAlpha(255);
				} else {
					bgPaint.setAlpha((int) (255 * (1f - animationProgress)));
				}
				// Centers use integer division, so a 101-pixel-wide view centers at 50.
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, bgPaint);
			}
			if (imageBitmap != null) {
				if (mAnimating) {
					imagePaint.setAlpha((int) (255 * animationProgress));
				} else {
					imagePaint.setAlpha(255);
				}
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, imagePaint);
			}
			// outerRadius is (smaller side minus borderWidth)/2, so the stroke, which is centered
			// on that radius, fits inside the view. For a 100x100 view with a border of 4, the
			// radius is 48, the stroke spans 46 to 50, and its inner edge meets the 46
			// innerRadius.
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, outerRadius, borderPaint);
		} else if (shape == SHAPE_ROUND_RECT) {
			if (bgBitmap != null) {
				if (imageBitmap != null && mAnimating) {
					bgPaint.setAlpha((int) (255 * (1f - animationProgress)));
				} else {
					bgPaint.setAlpha(255);
				}
				canvas.drawRoundRect(contentRect, roundRadius, roundRadius, bgPaint);
			}
			if (imageBitmap != null) {
				// Alpha follows animationProgress only during a fade; otherwise the image is opaque.
				imagePaint.setAlpha(mAnimating ? (int) (255 * animationProgress) : 255);
				canvas.drawRoundRect(contentRect, roundRadius, roundRadius, imagePaint);
			}
			// The stroke is centered on the edges of viewRect, so half of its width lies outside
			// the view's bounds.
			canvas.drawRoundRect(viewRect, roundRadius, roundRadius, borderPaint);
		}

	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Shaders set before the first layout saw a width of 0, so the geometry is rebuilt once
		// the real size is known.
		updateImageShader();
		updateBgShader();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateImageShader();
		updateBgShader();
	}

	public void startAnimation() {
		// cancelAnimation runs the cancel callback, which sets progress to 1, and then resets it
		// to 0, so the new fade starts from an invisible image.
		cancelAnimation();
		animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(1000);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				mAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimating = false;
				// After the fade the image is fully opaque, so the view's own background drawable
				// is dropped.
				setBackgroundDrawable(null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mAnimating = false;
				animationProgress = 1;
				setBackgroundDrawable(null);
				invalidate();
			}

		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// With the linear interpolator, the fraction grows with elapsed time; 500 ms into
				// the 1000 ms run, progress is 0.5.
				animationProgress = animation.getAnimatedFraction();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	public void clearImage() {
		// Only the image layer is cleared. A background bitmap, if set, stays and is drawn at full
		// alpha.
		imageBitmap = null;
		imageShader = null;
		imagePaint.setShader(null);
		invalidate();

		super.clearImage();
	}

	public void setBgBitmap(Bitmap bitmap) {
		bgBitmap = bitmap;
		updateBgShader();
	}

	public void setBgDrawable(Drawable drawable) {
		bgBitmap = drawableToBitmap(drawable);
		updateBgShader();
	}

	/**
	 * 边框颜色
	 * @param color
	 */
	public void setBorderColor(int color) {
		// An unchanged color returns early and skips a redraw.
		if (color == borderColor)
			return;

		borderColor = color;
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int borderWidth) {
		if (borderWidth == this.borderWidth)
			return;

		this.borderWidth = borderWidth;
		borderPaint.setStrokeWidth(borderWidth);
		// Geometry is recomputed through updateImageShader, which returns at once while
		// imageBitmap is null. In that case the next layout or size change picks up the new width.
		updateImageShader();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// The border paint gets no filter, so the border keeps its color.
		imagePaint.setColorFilter(cf);
		bgPaint.setColorFilter(cf);
		invalidate();
	}

	public void setCoverColor(int color) {
		if (color == coverColor)
			return;

		coverColor = color;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap, false);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap, boolean startAnimation) {
		imageBitmap = bitmap;
		updateImageShader();
		// A fade starts only when one is requested and none is running. Otherwise progress is set
		// to 1. If a fade is already running, the new bitmap joins it at its current progress.
		if (startAnimation && !mAnimating) {
			startAnimation();
		} else {
			animationProgress = 1;
		}
	}

	@Override
	public void setImageDefault(Bitmap bitmap) {
		super.setImageDefault(bitmap);
		// The default bitmap becomes the background layer, so a later image fades in over it.
		setBgBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// A drawable set here goes to the background layer, not the image layer.
		bgBitmap = drawableToBitmap(drawable);
		updateBgShader();
	}

	@Override
	public void setImageResource(int res) {
		if (res != 0) {
			try {
				imageBitmap = drawableToBitmap(context.getResources().getDrawable(res));
			} catch (Exception e) {
				// keep the current image if the resource cannot be loaded
			}
		}
		updateImageShader();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// When the press effect is off, only the superclass's pressed state changes.
		if (!pressEffectEnabled) {
			return;
		}

		if (pressed) {
			// SRC_ATOP tints only the drawn pixels, so the pressed color keeps the layer's shape.
			// It replaces any filter given to setColorFilter, and releasing the press sets the
			// filter to null.
			imagePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.item_pressed_color), PorterDuff.Mode.SRC_ATOP));
			bgPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.item_pressed_color), PorterDuff.Mode.SRC_ATOP));
		} else {
			imagePaint.setColorFilter(null);
			bgPaint.setColorFilter(null);
		}
		invalidate();
	}

	public void setRoundRadius(float radius) {
		roundRadius = radius;
		updateImageShader();
	}

	public void setScaleType(int type) {
		scaleType = type;
		updateImageShader();
	}

	public void setShape(int shape) {
		this.shape = shape;
		updateImageShader();
	}

	public void cancelAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		// Reset even when no animator existed, so a later non-animated draw depends on
		// setImageBitmap setting progress to 1.
		animationProgress = 0;
	}

	/**
	 * Returns null for a null drawable, a drawable without intrinsic size, or on OutOfMemoryError;
	 * onDraw then skips that layer.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}

		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned as is; nothing is drawn.
			return ((BitmapDrawable) drawable).getBitmap();
		}

		try {
			Bitmap bitmap;

			if (drawable instanceof ColorDrawable) {
				// A single pixel is enough for a solid color. The clamped shader and the scale
				// stretch it over the whole shape.
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void updateImageShader() {
		if (imageBitmap == null) {
			return;
		}
		imageShader = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		imagePaint.setShader(imageShader);
		viewRect.set(0, 0, getWidth(), getHeight());
		outerRadius = Math.min((viewRect.height() - borderWidth) / 2, (viewRect.width() - borderWidth) / 2);
		if (shape == SHAPE_CIRCLE) {
			// A circle's content is inset by the full borderWidth, while a rounded rectangle's
			// content is inset by borderWidth/2 in integer division. For a 100x100 view with a
			// border of 4, the circle gets 4..96 and an innerRadius of 46, and the rectangle gets
			// 2..98, where the stroke's inner edge lies.
			contentRect.set(borderWidth, borderWidth, viewRect.width() - borderWidth, viewRect.height() - borderWidth);
		} else if (shape == SHAPE_ROUND_RECT) {
			contentRect.set(borderWidth / 2, borderWidth / 2, viewRect.width() - borderWidth / 2, viewRect.height() - borderWidth / 2);
		}
		innerRadius = Math.min(contentRect.height() / 2, contentRect.width() / 2);

		updateMatrices();
		invalidate();
	}

	private void updateBgShader() {
		if (bgBitmap == null) {
			return;
		}
		bgShader = new BitmapShader(bgBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		bgPaint.setShader(bgShader);
		viewRect.set(0, 0, getWidth(), getHeight());
		outerRadius = Math.min((viewRect.height() - borderWidth) / 2, (viewRect.width() - borderWidth) / 2);
		if (shape == SHAPE_CIRCLE) {
			contentRect.set(borderWidth, borderWidth, viewRect.width() - borderWidth, viewRect.height() - borderWidth);
		} else if (shape == SHAPE_ROUND_RECT) {
			contentRect.set(borderWidth / 2, borderWidth / 2, viewRect.width() - borderWidth / 2, viewRect.height() - borderWidth / 2);
		}
		innerRadius = Math.min(contentRect.height() / 2, contentRect.width() / 2);

		updateMatrices();
		invalidate();
	}

	private void updateMatrices() {
		float dx, dy, scaleX, scaleY;
		// Both matrices return to identity before any new scale is set, so nothing from an earlier
		// layout carries over.
		imageMatrix.set(null);
		bgMatrix.set(null);
		imageMatrix.reset();
		bgMatrix.reset();

		dx = dy = 0;
		if (imageBitmap != null) {
			// Aspect ratios are compared by cross-multiplying, which avoids division. A relatively
			// wider bitmap is scaled to fill the height and centered horizontally. For example, a
			// 200x100 bitmap in a 92x92 area scales by 0.92 to 184 wide, which gives dx = -46.
			if (imageBitmap.getWidth() * contentRect.height() > imageBitmap.getHeight() * contentRect.width()) {
				scaleX = scaleY = contentRect.height() / imageBitmap.getHeight();
				dx = (contentRect.width() - imageBitmap.getWidth() * scaleX) * 0.5f;
			} else {
				scaleX = scaleY = contentRect.width() / imageBitmap.getWidth();
				dy = (contentRect.height() - imageBitmap.getHeight() * scaleY) * 0.5f;
			}

			if (imageShader != null) {
				imageMatrix.setScale(scaleX, scaleY);
				if (scaleType == SCALE_TYPE_CENTER_CROP) {
					dy = 0;
				}
				// The offset is rounded to whole pixels and shifted by borderWidth to place the
				// shader's origin near contentRect's corner.
				imageMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
				imageShader.setLocalMatrix(imageMatrix);
			}
		}

		// offsets not recomputed for the background keep the image's values
		if (bgBitmap != null) {
			// The background uses the same cover-and-center rule but gets no CENTER_CROP
			// adjustment.
			if (bgBitmap.getWidth() * contentRect.height() > bgBitmap.getHeight() * contentRect.width()) {
				scaleX = scaleY = contentRect.height() / bgBitmap.getHeight();
				dx = (contentRect.width() - bgBitmap.getWidth() * scaleX) * 0.5f;
			} else {
				scaleX = scaleY = contentRect.width() / bgBitmap.getWidth();
				dy = (contentRect.height() - bgBitmap.getHeight() * scaleY) * 0.5f;
			}
			if (bgShader != null) {
				bgMatrix.setScale(scaleX, scaleY);
				bgMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
				bgShader.setLocalMatrix(bgMatrix);
			}
		}
	}

}
