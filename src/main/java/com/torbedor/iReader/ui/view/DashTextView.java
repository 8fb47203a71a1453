/*
 * Draws a dashed underline beneath each laid-out line of the text when dashEnabled is set.
 * initLine, run from every constructor, builds one shared stroke paint, a reusable path and the
 * default offset. onDraw then walks the Layout lines and strokes one horizontal segment per line
 * at its baseline plus lineOffset. The setters change the paint color, dash pattern and offset,
 * and setText reserves a minimum height so the line under a single row has room.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * 带虚线的TextView
 */
public class DashTextView extends TextView {
	public Path linePath;
	public Paint linePaint;
	public int lineOffset;
	public boolean dashEnabled;

	public DashTextView(Context context) {
		this(context, null);
	}

	public DashTextView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DashTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLine(context);
	}

	private void initLine(Context context) {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.BLACK);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null); //关闭硬件加速

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(Util.dipToPixel(getContext(), 1.3f));

		// Default pattern is a 3.3dp dash then a 1.3dp gap, starting at phase 0; setLineDashParam
		// replaces it.
		PathEffect effects = new DashPathEffect(new float[] { Util.dipToPixel(context, 3.3f), Util.dipToPixel(context, 1.3f) }, 0);
		linePaint.setPathEffect(effects);

		linePath = new Path();

		setLineOffset(Util.dipToPixel(context, 6.6f));
	}

	public void setDashEnabled(boolean dashEnabled) {
		this.dashEnabled = dashEnabled;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (dashEnabled) {
			for (int i = 0; i < getLineCount(); i++) {
				canvas.save();
				// Layout coordinates are relative to the text area, so the canvas is shifted by
				// the left compound padding and the top padding; save/restore around each line
				// keeps the shifts from piling up across iterations.
				canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
				linePath.reset();
				// The segment spans only the width the line uses, from getLineLeft to
				// getLineRight, so short or centered lines get short underlines.
				float startX = getLayout().getLineLeft(i);
				float startY = getLayout().getLineBaseline(i) + lineOffset;
				float endX = getLayout().getLineRight(i);
				linePath.moveTo(startX, startY);
				linePath.lineTo(endX, startY);

				canvas.drawPath(linePath, linePaint);
				canvas.restore();
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	public void setLineColor(int lineColor) {
		linePaint.setColor(lineColor);
		invalidate();
	}

	public void setLineDashParam(int lineWidth, float intervals[], float phase) {
		linePaint.setStrokeWidth(lineWidth);
		PathEffect effects = new DashPathEffect(intervals, phase);
		linePaint.setPathEffect(effects);
		invalidate();
	}

	/**
	 * 设置下划线偏移距离
	 *
	 * @param lineOffset
	 *            the line offset to set
	 */
	public void setLineOffset(int lineOffset) {
		this.lineOffset = lineOffset;
		requestLayout();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!TextUtils.isEmpty(getText()) && dashEnabled) {
			// Font height plus lineOffset (for example a 40px bottom-minus-top with the default
			// 6.6dp offset), so the dash below one row is not clipped; the check reads the text
			// being replaced, so the first setText on an empty view sets no minimum.
			int lineHeight = (int) (getPaint().getFontMetrics().bottom - getPaint().getFontMetrics().top + lineOffset);
			setMinHeight(lineHeight);
		}
		super.setText(text, type);
	}
}
