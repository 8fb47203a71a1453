/*
 * Draws a book-list header: a placeholder colour and bitmap, an optional full-size background
 * image and up to four overlapping book covers whose bottoms align at contentHeight. initLayout
 * derives every size from the display width. setDrawable fills slot 0–4 and restarts
 * CoverAnimation, whose progress plus each slot's coverAlphas entry gives that drawable's alpha in
 * onDraw. updateOffsetX centres one to three covers, shiftCovers moves them vertically and reset
 * empties every slot.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ViewHeadDetail extends AppCompatImageView
{
	public static final int horizontalMargin = Util.dipToPixel2(APP.getAppContext(), 20);

	public float coverGap;
	public float padding;
	public float unitWidth;
	public float screenWidth;
	public float contentHeight;
	
	public float cover0Width;
	public float cover0Height;
	public float cover0Top;
	
	public float cover1Width;
	public float cover1Height;
	public float cover1Top;
	
	public float cover2Width;
	public float cover2Height;
	public float cover2Top;
	
	public float cover3Width;
	public float cover3Height;
	public float cover3Top;
	
	public BitmapDrawable cover0Drawable;
	public BitmapDrawable cover1Drawable;
	public BitmapDrawable cover2Drawable;
	public BitmapDrawable cover3Drawable;
	public BitmapDrawable backgroundDrawable;
	
	public CoverAnimation coverAnimation = new CoverAnimation();
	// 各位置的淡入起点, -1 表示该位置尚未设置图片
	public float[] coverAlphas = new float[] { -1, -1, -1, -1, -1 };
	public Map<Integer, String> drawableTags = new HashMap<Integer, String>();
	public float progress;
	public int offsetX;
	public float bitmapX;
	public Bitmap backgroundBitmap;
	public Paint paint;
	public Rect bounds;

	private void initLayout(Context context)
	{
		paint = new Paint();
		screenWidth = DeviceInfor.DisplayWidth();
		// Worked example with screenWidth 1080 and a 60 px margin: contentWidth 960, unitWidth
		// 232.73, covers 0 and 2 are 261.82 x 348.22, padding 64, coverGap 29.09, covers 1 and 3
		// are 303.71 x 403.94, contentHeight 572.25, so covers 0 and 2 sit at top 224.03 and
		// covers 1 and 3 at 168.31.
		float contentWidth = screenWidth - 2 * horizontalMargin;
		unitWidth = contentWidth / 4.125f;
		cover2Width = cover0Width = unitWidth * 1.125f;
		cover2Height = cover0Height = cover2Width * 1.33f;
		padding = unitWidth * 44 / 160;
		coverGap = padding * 5.0f / 11.0f;

		cover3Width = cover1Width = cover2Width * 1.16f;
		cover3Height = cover1Height = cover2Height * 1.16f;
		contentHeight = 8.5f * cover3Height / 6;
		cover2Top = cover0Top = contentHeight - cover2Height;
		cover3Top = cover1Top = contentHeight - cover3Height;
		backgroundBitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_detail_head_bg);
		if (backgroundBitmap != null)
		{
			bitmapX = (screenWidth - backgroundBitmap.getWidth()) / 2.0f;
		}
	}
	
	public ViewHeadDetail(Context context)
	{
		super(context);
		initLayout(context);
	}

	public ViewHeadDetail(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout(context);
	}

	public ViewHeadDetail(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initLayout(context);
	}
	
	public void updateOffsetX(int size)
	{
		// offsetX is chosen so that offsetX + horizontalMargin, where onDraw starts cover 0,
		// centres the visible span: two covers overlap by padding, three also lose coverGap. With
		// the numbers above, size 1 gives (1080 - 261.82) / 2 - 60 = 349. Any other size leaves
		// offsetX unchanged.
		switch (size)
		{
		case 1:
		{
			offsetX = (int) (((screenWidth - cover0Width) / 2.0f) - horizontalMargin);
			break;
		}
		case 2:
		{
			offsetX = (int) (((screenWidth - cover0Width - cover1Width) + padding) / 2.0f - horizontalMargin);
			break;
		}
		case 3:
		{
			offsetX = (int) (((screenWidth - cover0Width - cover1Width - cover2Width) + coverGap + padding) / 2.0f - horizontalMargin);
			break;
		}
		}
	}

	public void startCoverAnimation(Animation animation, int index)
	{
		// Folds the current progress into every slot still fading, so a slot at 0 caught at
		// progress 0.4 resumes from 0.4 (alpha 102) instead of jumping back; -1 slots and slots at
		// 1 or more are left alone.
		for (int i = 0; i < coverAlphas.length; i++)
		{
			if(coverAlphas[i] == -1)
			{
				continue;
			}
			if(coverAlphas[i] < 1)
			{
				coverAlphas[i] = coverAlphas[i] + progress;
			}
		}
		if(coverAlphas[index] < 1)
		{
			coverAlphas[index] = 0;
		}
		super.startAnimation(animation);
	}

	public String getDrawableTag(int index)
	{
		if(drawableTags.containsKey(index))
		{
			return drawableTags.get(index);
		}
		return "";
	}
	
	public void reset()
	{
		backgroundDrawable = null;
		cover0Drawable = null;
		cover1Drawable = null;
		cover2Drawable = null;
		cover3Drawable = null;
		Arrays.fill(coverAlphas, -1);
		// With progress 1 and every slot at -1, each fade sum is 0, so the placeholder in onDraw
		// shows until a background fades in.
		progress = 1;
		offsetX = 0;
		drawableTags.clear();
		super.invalidate();
	}
	
	public void shiftCovers(int y)
	{
		cover0Top = cover0Top + y;
		cover1Top = cover1Top + y;
		cover2Top = cover2Top + y;
		cover3Top = cover3Top + y;
		contentHeight = contentHeight + y;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		update: if (backgroundBitmap != null)
		{
			// The placeholder is drawn only while the background slot's fade sum is under 1, that
			// is while a background image is fading in or none has been set.
			if((coverAlphas[4] + progress) >= 1)
			{
				break update;
			}
			int red = 238;
			int green = 110;
			int blue = 89;
			paint.setARGB(255, red, green, blue);
			canvas.drawRect(bounds, paint);
			// y is contentHeight minus 1.5 bitmap heights; 3 * h / 2 is integer division, so a
			// height of 101 gives 151.
			canvas.drawBitmap(backgroundBitmap, bitmapX, contentHeight - 3 * backgroundBitmap.getHeight() / 2, paint);
		}
		if (backgroundDrawable != null)
		{
			if((progress + coverAlphas[4]) > 1)
			{
				backgroundDrawable.setAlpha(255);
			}else
			{
				// A fade sum above 1 is clamped to opaque; otherwise it scales to 0–255, e.g. 0.5
				// gives 127.
				backgroundDrawable.setAlpha((int) ((progress + coverAlphas[4]) * 255));
			}
			backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
			backgroundDrawable.draw(canvas);
		}
		// Covers are drawn in this shifted space, back to front from slot 3 to slot 0, so cover 0
		// ends up on top; each cover's own translate sits inside save/restore, so the translates
		// don't add up.
		canvas.translate(offsetX + horizontalMargin, 0);
		canvas.save();
		if (cover3Drawable != null)
		{
			canvas.save();
			// Cover x positions: 0 at 0, 1 at cover0Width - padding, 2 at cover0Width +
			// cover1Width - coverGap - padding, 3 a further cover2Width - padding along, so
			// neighbouring covers overlap.
			canvas.translate(cover0Width + cover1Width + cover2Width - coverGap - padding * 2, cover3Top);
			cover3Drawable.setBounds(0, 0, (int) cover3Width, (int) cover3Height);
			if((progress + coverAlphas[3]) > 1)
			{
				cover3Drawable.setAlpha(255);
			}else
			{
				cover3Drawable.setAlpha((int) ((progress + coverAlphas[3]) * 255));
			}
			cover3Drawable.draw(canvas);
			canvas.restore();
		}
		if (cover2Drawable != null)
		{
			canvas.save();
			canvas.translate(cover0Width + cover1Width - coverGap - padding, cover2Top);
			cover2Drawable.setBounds(0, 0, (int) cover2Width, (int) cover2Height);
			if((progress + coverAlphas[2]) > 1)
			{
				cover2Drawable.setAlpha(255);
			}else
			{
				cover2Drawable.setAlpha((int) ((progress + coverAlphas[2]) * 255));
			}
			cover2Drawable.draw(canvas);
			canvas.restore();
		}
		if (cover1Drawable != null)
		{
			canvas.save();
			canvas.translate(cover0Width - padding, cover1Top);
			cover1Drawable.setBounds(0, 0, (int) cover1Width, (int) cover1Height);
			if((progress + coverAlphas[1]) > 1)
			{
				cover1Drawable.setAlpha(255);
			}else
			{
				cover1Drawable.setAlpha((int) ((progress + coverAlphas[1]) * 255));
			}
			cover1Drawable.draw(canvas);
			canvas.restore();
		}
		if (cover0Drawable != null)
		{
			canvas.save();
			canvas.translate(0, cover0Top);
			cover0Drawable.setBounds(0, 0, (int) cover0Width, (int) cover0Height);
			if((progress + coverAlphas[0]) > 1)
			{
				cover0Drawable.setAlpha(255);
			}else
			{
				cover0Drawable.setAlpha((int) ((progress + coverAlphas[0]) * 255));
			}
			cover0Drawable.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}

	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension((int)screenWidth, (int)contentHeight);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		bounds = new Rect(0, 0, getWidth(), getHeight());
	}
	
	public void setDrawable(int index, BitmapDrawable drawable)
	{
		switch (index)
		{
		case 0:
		{
			cover0Drawable = drawable;
			break;
		}
		case 1:
		{
			cover1Drawable = drawable;
			break;
		}
		case 2:
		{
			cover2Drawable = drawable;
			break;
		}
		case 3:
		{
			cover3Drawable = drawable;
			break;
		}
		case 4:
		{
			backgroundDrawable = drawable;
			break;
		}
		}
		// Indexes 0–3 are covers and 4 is the background, matching the coverAlphas slots; the fade
		// restarts even when an occupied slot is replaced.
		startCoverAnimation(coverAnimation, index);
	}
	
	public void setDrawableTag(int index, String tag)
	{
		drawableTags.put(index, tag);
	}

	public float getContentHeight()
	{
		return contentHeight;
	}

	public class CoverAnimation extends Animation
	{

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t)
		{
			// Stores the interpolated fraction in the outer view's progress and requests a redraw,
			// so onDraw reads it on each frame; initialize fixes the duration at 500 ms.
			progress = interpolatedTime;
			postInvalidate();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			setDuration(500);
		}
	}
}
