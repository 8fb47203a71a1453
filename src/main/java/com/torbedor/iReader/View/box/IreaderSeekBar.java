/*
 * Draws a seek bar with extra decorations layered under the platform track and thumb. onDraw moves
 * the canvas origin to the center of the padded content box. It then paints a background drawable,
 * an optional rounded band, and optional icons and labels inset from either end. After restoring
 * the canvas it adds a position ring and a thumb shadow, and only then lets SeekBar draw its own
 * parts on top. Touch handling can be limited so that a press only starts on or near the thumb.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import zalverel.c7JatnSX4O.ColorUtils2;

public class IreaderSeekBar extends SeekBar {
	/**
	 * Horizontal inset, from each end of the content box, for the side icons and labels.
	 */
	public int textOffset = Util.dipToPixel2(6);
	public int touchSlop;
	/**
	 * Subtracted from the thumb's intrinsic height to size the optional rounded band, so the band
	 * is slightly thinner than the thumb.
	 */
	public int trackInset = Util.dipToPixel2(2);
	public Paint bgPaint;
	public Paint textPaint;
	public Paint thumbRingPaint;
	/**
	 * When true, a press that lands more than touchSlop outside the thumb is ignored; see
	 * onTouchEvent.
	 */
	public boolean justDownThumb = false;
	public Drawable leftDrawable;
	public Drawable rightDrawable;
	public Drawable thumbDrawable;
	public String leftText;
	public String rightText;
	public boolean needDrawBG = false;
	public boolean showPosition;
	/**
	 * Always drawn first, stretched over the whole padded content box.
	 */
	public Drawable backgroundDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
	
	public IreaderSeekBar(Context context) {
		super(context);
		init(context);
	}
	
	public IreaderSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public IreaderSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void drawLeftText(Canvas canvas) {
		if (TextUtils.isEmpty(leftText))
			return;
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Negating the average of top and bottom centers the glyphs on y = 0, the vertical middle
		// after onDraw's translation; for example, top -12 and bottom 3 give a baseline of 4.
		int baseline = (int) (-fontMetrics.top / 2 - fontMetrics.bottom / 2);
		int leftX;
		// The origin is the content center, so minus half the content width is the left edge; for
		// example, width 300 with no padding gives -150 + textOffset.
		leftX = textOffset - (getWidth() - getPaddingLeft() - getPaddingRight() >> 1);
		canvas.drawText(leftText, leftX, baseline, textPaint);
	}
	
	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(ColorUtils2.getSeekBarBgColor());
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(Util.dipToPixel2(10));
			textPaint.setColor(ColorUtils2.getTextColor());
		}
		if (thumbRingPaint == null) {
			thumbRingPaint = new Paint();
			thumbRingPaint.setAntiAlias(true);
			thumbRingPaint.setColor(ColorUtils2.getColorWithAlpha(0.15f));
			thumbRingPaint.setStrokeWidth(Util.dipToPixel2(1));
			thumbRingPaint.setStyle(Paint.Style.STROKE);
		}
	}
	
	private void drawRightText(Canvas canvas) {
		if (TextUtils.isEmpty(rightText))
			return;
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		int baseline = (int) (-fontMetrics.top / 2 - fontMetrics.bottom / 2);
		int rightX;
		rightX = -textOffset + (getWidth() - getPaddingLeft() - getPaddingRight() >> 1);
		// The label is pulled left by the text size so that it starts inside the right inset.
		canvas.drawText(rightText, rightX - textPaint.getTextSize(), baseline, textPaint);
	}
	
	private void drawBackground(Canvas canvas) {
		// The band spans the full content width and is the thumb height minus trackInset tall,
		// with corners of half the thumb height; a 40px thumb and 4px inset give y from -18 to 18
		// and radius 20. It reads thumbDrawable directly, so a thumb must be set before needDrawBG
		// is enabled.
		canvas.drawRoundRect(new RectF(-(getWidth() - getPaddingLeft() - getPaddingRight()) >> 1, -(thumbDrawable.getIntrinsicHeight() - trackInset) >> 1, (getWidth() - getPaddingLeft() - getPaddingRight()) >> 1, (thumbDrawable.getIntrinsicHeight() - trackInset) >> 1), thumbDrawable.getIntrinsicHeight() / 2, thumbDrawable.getIntrinsicHeight() / 2, bgPaint);
	}
	
	private void drawLeftDrawable(Canvas canvas) {
		if (leftDrawable == null)
			return;
		int leftX;
		leftX = textOffset - (getWidth() - getPaddingLeft() - getPaddingRight() >> 1);
		// Vertically centered on y = 0 at its intrinsic size, starting textOffset in from the left
		// edge.
		leftDrawable.setBounds(leftX, -leftDrawable.getIntrinsicHeight() >> 1, leftX + leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight() >> 1);
		leftDrawable.draw(canvas);
	}
	
	private void drawRightDrawable(Canvas canvas) {
		if (rightDrawable == null)
			return;
		int rightX;
		rightX = -textOffset + (getWidth() - getPaddingLeft() - getPaddingRight() >> 1);
		rightDrawable.setBounds(rightX - rightDrawable.getIntrinsicWidth(), -rightDrawable.getIntrinsicHeight() >> 1, rightX, rightDrawable.getIntrinsicHeight() >> 1);
		rightDrawable.draw(canvas);
	}
	
	private void drawThumbDot(Canvas canvas) {
		if (thumbRingPaint == null || !showPosition)
			return;
		// Runs after canvas.restore, so coordinates are view pixels; for example, width 400 and
		// thumb offset 20 put the ring at x 285, mid-height, with a radius of 6dp.
		canvas.drawCircle((getWidth() - getThumbOffset()) * 0.75f, getHeight() >> 1, Util.dipToPixel2(6), thumbRingPaint);
	}
	
	public void drawThumbShadow(Canvas canvas) {
		if (thumbDrawable == null || bgPaint == null)
			return;
		int layerCoutn = canvas.save();
		Drawable drawable = getResources().getDrawable(R.drawable.ic_read_thumb_shadow);
		// The shadow extends a sixth of the thumb's width past each thumb edge, for example 6px
		// around a 36px thumb.
		int shadow = thumbDrawable.getIntrinsicWidth() / 6;
		// Same shift SeekBar applies when drawing the thumb, so the thumb's bounds line up with
		// where it appears.
		canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
		drawable.setBounds(thumbDrawable.getBounds().left - shadow, thumbDrawable.getBounds().top - shadow, thumbDrawable.getBounds().right + shadow, thumbDrawable.getBounds().bottom + shadow);
		drawable.draw(canvas);
		canvas.restoreToCount(layerCoutn);
	}
	
	public void needPosition(boolean needPosition) {
		showPosition = needPosition;
	}
	
	@Override
	public synchronized void onDraw(Canvas canvas) {
		// Everything up to the restore is drawn around the content center.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		canvas.translate(getWidth() - getPaddingLeft() - getPaddingRight() >> 1, getHeight() - getPaddingTop() - getPaddingBottom() >> 1);
		backgroundDrawable.setBounds(-(getWidth() - getPaddingLeft() - getPaddingRight()) >> 1, -(getHeight() - getPaddingTop() - getPaddingBottom()) >> 1, (getWidth() - getPaddingLeft() - getPaddingRight()) >> 1, (getHeight() - getPaddingTop() - getPaddingBottom()) >> 1);
		backgroundDrawable.draw(canvas);
		if (needDrawBG) {
			drawBackground(canvas);
		}
		drawLeftDrawable(canvas);
		drawRightDrawable(canvas);
		drawLeftText(canvas);
		drawRightText(canvas);
		// Restored before the ring and shadow, which work in view coordinates.
		canvas.restore();
		drawThumbDot(canvas);
		drawThumbShadow(canvas);
		// Called last so the platform track and thumb paint over all decorations.
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		// Thumb bounds are relative to the padded, thumb-offset origin, so they are shifted into
		// view x before the comparison.
		if (justDownThumb && event.getAction() == MotionEvent.ACTION_DOWN && thumbDrawable != null) {
			// 超过一个touchSlop时 就判定为在thumb以外按下
			if (x > getPaddingLeft() - getThumbOffset() + thumbDrawable.getBounds().right + touchSlop || x < getPaddingLeft() - getThumbOffset() + thumbDrawable.getBounds().left - touchSlop)
				return false;
		}
		// Returning false on ACTION_DOWN declines the gesture, so the rest of it is not delivered
		// here and the progress does not move.
		return super.onTouchEvent(event);
	}
	
	public void setBGColor(int color) {
		// Unlike the other setters, this one requests a redraw at once.
		bgPaint.setColor(color);
		invalidate();
	}
	
	public void setIsJustDownThumb(boolean enable) {
		justDownThumb = enable;
	}
	
	/**
	 * Only stored; the icon appears on the next redraw.
	 */
	public void setLeftDrawable(Drawable leftDrawable) {
		this.leftDrawable = leftDrawable;
	}
	
	public void setLeftText(String leftText) {
		this.leftText = leftText;
	}
	
	public void setNeedDrawBG(boolean needDrawBG) {
		this.needDrawBG = needDrawBG;
	}
	
	public void setRightDrawable(Drawable rightDrawable) {
		this.rightDrawable = rightDrawable;
	}
	
	public void setRightText(String rightText) {
		this.rightText = rightText;
	}
	
	@Override
	public void setThumb(Drawable thumb) {
		thumbDrawable = thumb;
		// A null thumb is kept locally but not passed to SeekBar, which keeps its previous thumb
		// while the shadow and touch checks are skipped.
		if (thumb != null) {
			super.setThumb(thumb);
		}
	}
	
	/**
	 * Replaces the drawable drawn first in onDraw; no redraw is requested here.
	 */
	public void setmBackgroundDrawable(Drawable backgroundDrawable) {
		this.backgroundDrawable = backgroundDrawable;
	}
}
