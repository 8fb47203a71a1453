/*
 * Draws a full-screen animated transition: a background, two counter-rotating icons that later
 * zoom to twenty times size, a set of drawables and coloured dots that slide between fixed start
 * and end points, a centred caption and a row of loading dots. Each ValueAnimator only writes a
 * shared float field and calls invalidate, and onDraw turns those fields into bounds and alpha for
 * every element. Nothing moves until startAnimations is called. After ten loading-dot repeats the
 * listener is told, and a later fadeOut call fades the view and reports onTransitionEnd.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * 阅读页->免费阅读过渡页面
 * <ul>
 * <li>bg_transition 背景</li>
 * <li>rotate_counter_clockwise_3.png</li>
 * <li>roate_clockwise_4.png</li>
 * <li>icon_ball.png</li>
 * <li>red_planet.png</li>
 * <li>yellow_planet.png</li>
 * <li>book_leftside.png</li>
 * <li>book_upside.png</li>
 * <li>book_downside.png</li>
 * </ul>
 */
public class FreeModeTransitionView extends View {

	/**
	 * Both callbacks are invoked from animator listeners. onCycleRepeat fires on every ring repeat
	 * from the tenth on, not just once. onTransitionEnd fires when the fade animator ends.
	 */
	public interface AnimationStateListener {
		
		/** 淡出动画播放完毕 */
		void onTransitionEnd();

		/** 圆环动画重复达到指定次数后回调 */
		void onCycleRepeat();
	}

	/**
	 * Length of the slide from start to end positions. It is also the caption's start delay, so
	 * the caption begins fading in exactly as the slide finishes.
	 */
	public static final int PROGRESS_DURATION = 2000;
	/** 渐显旋转动画重复次数 */
	public static final int REPEAT_COUNT = 2;
	/**
	 * Length of the final fade-out started by fadeOut.
	 */
	public static final int SHORT_DURATION = 500;
	/**
	 * Zoom length; together with SCALE_START_OFFSET the zoom runs from 1000 to 2000 ms after
	 * startAnimations.
	 */
	public static final int MEDIUM_DURATION = 1000;
	public static final int SHORT_DELAY = 500;
	/**
	 * Length of one fade-in-and-spin run; with REPEAT_COUNT 2 the icons make three full turns over
	 * 4500 ms.
	 */
	public static final int PULSE_DURATION = 1500;
	/** 缩放动画延迟 */
	public static final int SCALE_START_OFFSET = 1000;
	/** 图标最大变化倍率 */
	public static final int MAX_SCALE = 20;

	/** 转场提示语 */
	public static final String transitionText = "即将进入免费畅读之旅";

	/**
	 * Caption fade-in length, so the caption is fully shown at 2500 ms, when the ring's 2500 ms
	 * delay also expires.
	 */
	public static final int FADE_DURATION = 500;

	/**
	 * These constants are converted when the class is initialised, before any view exists, so they
	 * carry the density seen at that moment. This one and SMALL_OFFSET go through dipToPixel,
	 * while the rest use dipToPixel2.
	 */
	public static final int LEFT_MARGIN = Util.dipToPixel(PluginRely.getAppContext(), 64);
	public static final int SMALL_OFFSET = Util.dipToPixel(APP.getAppContext(), 4.33f);
	public static final int PLANET_START_X = Util.dipToPixel2(APP.getAppContext(), 5);
	/** 加载圆点直径 */
	public static final int DOT_SPACING = Util.dipToPixel2(APP.getAppContext(), 9);
	/** 小圆点尺寸 */
	public static final int CIRCLE_SIZE = Util.dipToPixel2(APP.getAppContext(), 10);
	/**
	 * Names below do not always match their use. TEXT_OFFSET_Y is also Star1's end x, BOTTOM_END_X
	 * is a y in drawBottomDot, and CIRCLE_SIZE is both a size and an end x, so check every use
	 * before changing one.
	 */
	public static final int RIGHT_MARGIN = Util.dipToPixel2(APP.getAppContext(), 17);
	public static final int ICON_SIZE = Util.dipToPixel2(APP.getAppContext(), 20);
	public static final int DOT_GAP = Util.dipToPixel2(APP.getAppContext(), 22);
	public static final int BOOK_PAD_X = Util.dipToPixel2(APP.getAppContext(), 23);
	public static final int BOTTOM_GAP = Util.dipToPixel2(APP.getAppContext(), 24);
	public static final int BOOK_PAD_Y = Util.dipToPixel2(APP.getAppContext(), 27);
	public static final int BOTTOM_START_X = Util.dipToPixel2(APP.getAppContext(), 28);
	public static final int STAR_END_X = Util.dipToPixel2(APP.getAppContext(), 33);
	public static final int PLANET_OFFSET = Util.dipToPixel2(APP.getAppContext(), 35);
	public static final int TEXT_OFFSET_Y = Util.dipToPixel2(APP.getAppContext(), 40);
	public static final int PLANET_TOP_Y = Util.dipToPixel2(APP.getAppContext(), 41);
	public static final int RIGHT_OFFSET = Util.dipToPixel2(APP.getAppContext(), 51);
	public static final int LEFT_OFFSET = Util.dipToPixel2(APP.getAppContext(), 55);
	public static final int BOOK_SIZE = Util.dipToPixel2(APP.getAppContext(), 60);
	public static final int PLANET_SIZE = Util.dipToPixel2(APP.getAppContext(), 69);
	public static final int BOOK_WIDTH = Util.dipToPixel2(APP.getAppContext(), 63);
	public static final int SMALL_ICON_SIZE = Util.dipToPixel2(APP.getAppContext(), 67);
	public static final int STAR_SIZE = Util.dipToPixel2(APP.getAppContext(), 70);
	public static final int BOOK_TOP = Util.dipToPixel2(APP.getAppContext(), 72);
	public static final int TOP_OFFSET = Util.dipToPixel2(APP.getAppContext(), 75);
	public static final int LEFT_DOT_START_X = Util.dipToPixel2(APP.getAppContext(), 76);
	public static final int BOOK_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 93);
	public static final int BALL_END_Y = Util.dipToPixel2(APP.getAppContext(), 102);
	public static final int LEFT_BASE = Util.dipToPixel2(APP.getAppContext(), 104);
	public static final int STAR_OFFSET_X = Util.dipToPixel2(APP.getAppContext(), 110);
	public static final int PLANET_OFFSET_X = Util.dipToPixel2(APP.getAppContext(), 122);
	public static final int PLANET_WIDTH = Util.dipToPixel2(APP.getAppContext(), 123);
	public static final int BOTTOM_END_X = Util.dipToPixel2(APP.getAppContext(), 133);
	public static final int CIRCLE_START_Y = Util.dipToPixel2(APP.getAppContext(), 134);
	public static final int BOOK_END_Y_OFFSET = Util.dipToPixel2(APP.getAppContext(), 141);
	public static final int RIGHT_EDGE = Util.dipToPixel2(APP.getAppContext(), 156);
	public static final int BOOK_END_Y = Util.dipToPixel2(APP.getAppContext(), 169);
	public static final int BOTTOM_OFFSET = Util.dipToPixel2(APP.getAppContext(), 171);
	public static final int STAR_END_Y = Util.dipToPixel2(APP.getAppContext(), 181);
	public static final int ICON_START_Y = Util.dipToPixel2(APP.getAppContext(), 191);
	public static final int BOOK_OFFSET_Y = Util.dipToPixel2(APP.getAppContext(), 188);
	public static final int STAR_OFFSET_Y = Util.dipToPixel2(APP.getAppContext(), 199);
	public static final int BOOK_START_Y = Util.dipToPixel2(APP.getAppContext(), 211);
	public static final int BOOK_START_X_OFFSET = Util.dipToPixel2(APP.getAppContext(), 218);
	public static final int BALL_OFFSET_Y = Util.dipToPixel2(APP.getAppContext(), 233);
	public static final int ANCHOR_Y = Util.dipToPixel2(APP.getAppContext(), 236);
	public static final int BOOK_BASE_Y = Util.dipToPixel2(APP.getAppContext(), 240);
	public static final int MAX_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 640);
	/**
	 * Negative 72 dp, so the red planet's left edge ends left of the view and it slides partly off
	 * screen.
	 */
	public static final int NEG_BOOK_TOP = Util.dipToPixel2(APP.getAppContext(), 72) * -1;

	/** 缩放动画 */
	public ValueAnimator scaleAnimator;
	/** 渐显与旋转动画 */
	public ValueAnimator pulseAnimator;
	/** 元素位移进度动画 */
	public ValueAnimator progressAnimator;
	/** 提示语渐显动画 */
	public ValueAnimator alphaAnimator;
	/** 加载圆点周期动画 */
	public ValueAnimator ringAnimator;
	/** 淡出动画 */
	public ValueAnimator fadeAnimator;

	/** 无变化100%倍率，最大为范围20。 */
	public float scale = 1f;
	/**
	 * Spin angle in degrees, 0 to 360 per pulse run; the first icon is drawn with its negative.
	 */
	public float rotation = 0f;
	/**
	 * Slide position from 0 (start points) to 1 (end points). It is also subtracted from
	 * pulseAlpha, so sliding elements fade out as they arrive.
	 */
	public float progress = 0f;
	/**
	 * Opacity of the background and rotating icons; the pulse listener only ever raises it during
	 * a run.
	 */
	public float pulseAlpha = 0f;
	public float textAlpha = 0f;
	/**
	 * Stays 1 until fadeOut. Any value below 1 replaces pulseAlpha and textAlpha as the alpha of
	 * the background, icons and caption, and also scales the ring dots.
	 */
	public float fadeAlpha = 1f;

	/**
	 * Scratch rectangle reused for each rotating-icon draw instead of allocating per frame.
	 */
	public Rect bounds;

	public Context context;

	public Paint paint;
	public Drawable background;
	/**
	 * Index 0 spins counter-clockwise and index 1 clockwise; only index 1 is drawn once scale
	 * reaches MAX_SCALE.
	 */
	public Drawable[] rotatingIcons;
	public Drawable redPlanet;
	public Drawable yellowPlanet;
	public Drawable bookLeft;
	public Drawable bookUpside;
	public Drawable bookDownside;
	public Drawable ball;
	public Drawable star2;
	public Drawable star1;

	/** 调用者回调监听 */
	public AnimationStateListener listener;

	/**
	 * Cached from the measured size by onMeasure; centerX and centerY are integer halves.
	 */
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	/**
	 * Smaller side of the view. The rotating icons are squares of minSize times scale, and the red
	 * planet is anchored minSize/3 above the centre.
	 */
	public int minSize;
	public int planetWidth;
	public int planetSize;
	/**
	 * Bottom edge of the red planet. drawRedPlanet writes it on every frame and drawBookLeft reads
	 * it, so the planet must be drawn first.
	 */
	public int bookY;
	
	/**
	 * Elapsed fraction of the slide, which drives the red planet's growth. It equals progress,
	 * because that animator runs from 0 to 1.
	 */
	public float waveFraction = 0f;
	/**
	 * Caption width, measured once with the bold 20 dp paint and used to centre the caption
	 * horizontally.
	 */
	public float textWidth;
	/**
	 * Negative means the loading dots have not started. While negative, onDraw skips them and
	 * isRingActive returns false; this lasts until the ring animator's first update after its 2500
	 * ms delay.
	 */
	public float ringProgress = -1.0f;
	
	/**
	 * Number of ring repeats so far. It picks how many loading dots show and triggers
	 * onCycleRepeat from 10 on.
	 */
	public int cycleCount = 0;

	public FreeModeTransitionView(Context context) {
		this(context, null);
	}

	public FreeModeTransitionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FreeModeTransitionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initResources(context);
	}

	/**
	 * 初始化资源
	 */
	private void initResources(Context context) {
		this.context = context;

		// One paint is shared by the caption and every dot. Each draw sets its own colour and
		// alpha before drawing, so none relies on the previous call's state.
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(Util.dipToPixel(context, 20));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		// Measured after the text size and typeface are set, since measureText uses the paint's
		// current settings. Later colour and alpha changes do not alter the width.
		textWidth = paint.measureText(transitionText);

		// 背景图
		background = context.getResources().getDrawable(R.drawable.bg_transition);

		// 旋转图标
		Drawable rotateCounterClock = context.getResources().getDrawable(R.drawable.rotate_counter_clockwise_3);
		Drawable rotateClock = context.getResources().getDrawable(R.drawable.roate_clockwise_4);
		rotatingIcons = new Drawable[] {rotateCounterClock, rotateClock};

		redPlanet = context.getResources().getDrawable(R.drawable.red_planet);
		yellowPlanet = context.getResources().getDrawable(R.drawable.yellow_planet);
		bookLeft = context.getResources().getDrawable(R.drawable.book_leftside);
		bookUpside = context.getResources().getDrawable(R.drawable.book_upside);
		bookDownside = context.getResources().getDrawable(R.drawable.book_downside);
		ball = context.getResources().getDrawable(R.drawable.icon_ball);

		star2 = context.getResources().getDrawable(R.drawable.star2);
		star1 = context.getResources().getDrawable(R.drawable.star1);

		bounds = new Rect();
	}

	/**
	 * Caches size and centre for all draw methods; planetWidth and planetSize come from constants,
	 * not from the measured size.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		width = getMeasuredWidth();
		height = getMeasuredHeight();
		centerX = width / 2;
		centerY = height / 2;
		minSize = Math.min(width, height);

		planetWidth = PLANET_WIDTH;
		planetSize = BOOK_SIZE;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// 基础透明度
		int baseAlpha = (int) (pulseAlpha * 255);
		// Once the fade has started, fadeAlpha takes over: fadeAlpha 0.4 gives 102 for the
		// background and icons, whatever pulseAlpha is.
		if (fadeAlpha < 1f) {
			baseAlpha = (int) (fadeAlpha * 255);
		}
		// Sliding elements fade as they travel: pulseAlpha 1 and progress 0.4 give (int)(0.6 *
		// 255) = 153, reaching 0 at progress 1. fadeAlpha does not enter this value.
		final int moveAlpha = (int)((pulseAlpha-progress)*255);

		// 按顺序绘制各个元素
		drawBackground(canvas, baseAlpha);
		// Call order is stacking order, with later elements painting over earlier ones.
		// drawRedPlanet must stay before drawBookLeft because it sets bookY.
		drawRotatingIcons(canvas, baseAlpha);
		drawRedPlanet(canvas, moveAlpha);
		drawBookLeft(canvas, moveAlpha);
		drawBookDownside(canvas, moveAlpha);
		drawBookUpside(canvas, moveAlpha);
		drawYellowPlanet(canvas, moveAlpha);
		drawLeftDot(canvas, moveAlpha);
		drawBottomDot(canvas, moveAlpha);
		drawTopDot(canvas, moveAlpha);
		drawRightDot(canvas, moveAlpha);
		drawBall(canvas, moveAlpha);
		drawStar2(canvas, moveAlpha);
		drawStar1(canvas, moveAlpha);

		int textAlphaValue = (int) (textAlpha * 255);
		// The same fade override is applied to the caption's alpha.
		if (fadeAlpha < 1f) {
			textAlphaValue = (int) (fadeAlpha * 255);
		}
		drawText(canvas, textAlphaValue);
		// 圆环进度有效时绘制加载圆点
		if(ringProgress>=0){
			drawRingDots(canvas, ringProgress);
		}
	}

	/**
	 * 绘制背景 
	 */
	private void drawBackground(Canvas canvas, int alpha) {
		// The background is skipped from scale 5 on. With the accelerating zoom, 1 + 19·t² reaches
		// 5 at t ≈ 0.46, about 1460 ms after startAnimations.
		if (scale >= 5f) return;
		background.setBounds(0, 0, width, height);
		background.setAlpha(alpha);
		background.draw(canvas);
	}

	/**
	 * 绘制旋转图标 
	 */
	private void drawRotatingIcons(Canvas canvas, int alpha) {
		// At full zoom (20 is the animator's final value) only the clockwise icon remains, as a
		// square 20 × minSize wide around the centre.
		if (scale >= MAX_SCALE) {
			// 只绘制第二个图标
			Drawable icon = rotatingIcons[1];
			float scaledSize = minSize * scale;
			bounds.set((int) (centerX - scaledSize / 2f), (int) (centerY - scaledSize / 2f),
					(int) (centerX + scaledSize / 2f), (int) (centerY + scaledSize / 2f));
			icon.setBounds(bounds);
			canvas.save();
			canvas.rotate(rotation, centerX, centerY);
			icon.setAlpha(alpha);
			icon.draw(canvas);
			canvas.restore();
		} else {
			for (int i = 0; i < 2; i++) {
				Drawable icon = rotatingIcons[i];
				// The side grows with scale: minSize 1080 at scale 2 gives a 2160 px square
				// centred on (centerX, centerY), larger than the view.
				float scaledSize = minSize * scale;
				bounds.set((int) (centerX - scaledSize / 2f), (int) (centerY - scaledSize / 2f),
						(int) (centerX + scaledSize / 2f), (int) (centerY + scaledSize / 2f));
				icon.setBounds(bounds);
				// save and restore keep each rotation local to this icon, so later elements are
				// drawn unrotated.
				canvas.save();
				// The same angle with opposite signs makes the two icons spin in opposite
				// directions.
				canvas.rotate(i == 0 ? -rotation : rotation, centerX, centerY);
				icon.setAlpha(alpha);
				icon.draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * 绘制文字 
	 */
	private void drawText(Canvas canvas, int alpha) {
		// 设置颜色和透明度
		paint.setColor(0xFFE8554D);
		// Alpha is set after setColor because setColor also replaces the paint's alpha with the
		// colour's own. The baseline sits 40 dp above the vertical centre, and the left edge is
		// half of textWidth left of the centre.
		paint.setAlpha(alpha);

		// 绘制文字
		canvas.drawText(transitionText, getMeasuredWidth() / 2 - textWidth / 2f,
				getMeasuredHeight() / 2 - TEXT_OFFSET_Y, paint);
	}

	/**
	 * 绘制小球
	 */
	private void drawBall(Canvas canvas, int alpha){
		// startY and endY hold x positions despite their names, and startY_ and endY_ hold y. The
		// 20 dp ball's left edge goes from 44 to 37 dp inside the right edge while its top rises
		// from 191 to 102 dp.
		int _size = ICON_SIZE;
		
		int startY = getMeasuredWidth()-_size-BOTTOM_GAP;
		int startY_ = ICON_START_Y;
		int endY = getMeasuredWidth()-_size-RIGHT_MARGIN;
		int endY_ = BALL_END_Y;
		
		// Every moving element uses this linear form, start + (end - start) * progress. Start 191,
		// end 102 and progress 0.5 give 191 - 44.5 = 146.5, truncated to 146.
		int left = (int)(startY+(endY-startY)*progress);
		int top = (int)(startY_+(endY_-startY_)*progress);
		
		int right = left+_size;
		int bottom = top+_size;
		
		ball.setAlpha(alpha);
		ball.setBounds(left, top, right, bottom);
		ball.draw(canvas);
	}
	
	/**
	 * 绘制红色行星，并记录其底部位置供左侧书本使用
	 */
	private void drawRedPlanet(Canvas canvas, int alpha){
		// growth runs from 0 to 1.2, so the planet ends 2.2 times its base size in both
		// directions.
		float growth = waveFraction * 1.2f;
		int startX = PLANET_START_X;
		int startX_ = NEG_BOOK_TOP;
		// The left edge slides from 5 dp to -72 dp.
		int endX = (int)(startX+(startX_-startX)*progress);	
		
		float _planetWidth = planetWidth * (1 + growth);
	
		// The top rises by planetSize·growth while the height grows by the same amount. The bottom
		// therefore stays near centerY - minSize/3 + planetSize and the planet grows upward:
		// growth 0.6 lifts the top by 0.6·planetSize for a height of 1.6·planetSize.
		int top = (int)((centerY - minSize / 3) - planetSize * growth);
		int bottom = (int)(top + planetSize * (1 + growth));
		bookY = bottom;
		redPlanet.setAlpha(alpha);
		redPlanet.setBounds(endX, top, (int) (endX + _planetWidth), bottom);
		redPlanet.draw(canvas);
	}
	
	/**
	 * 左侧书本
	 */
	private void drawBookLeft(Canvas canvas, int alpha){
		
		// This small book tracks the planet's bottom, starting 72 dp below bookY and ending 93 dp
		// below it. It moves from 64 dp to 10 dp from the left edge and is 23 by 27 dp.
		int startX = LEFT_MARGIN;
		int endX = CIRCLE_SIZE;
		int startY = bookY+BOOK_TOP;
		int endY = bookY+BOOK_HEIGHT;
		
		int left = (int)(startX+(endX-startX)*progress);
		int top = (int)(startY+(endY-startY)*progress);
		
		int right = left+BOOK_PAD_X;
		int bottom = top+BOOK_PAD_Y;
		
		bookLeft.setAlpha(alpha);
		bookLeft.setBounds(left, top, right, bottom);
		bookLeft.draw(canvas);
	}
	
	/**
	 * 下方小书本
	 */
	private void drawBookDownside(Canvas canvas, int alpha){
		
		// The left edge moves from 60 dp to 33 dp, and the top from 218 dp to 141 dp above the
		// bottom edge. The drawable is 67 dp wide and 60 dp tall.
		int startX = BOOK_SIZE;
		int startY = getMeasuredHeight() - BOOK_START_X_OFFSET;
		
		int endX = STAR_END_X;
		int endY = getMeasuredHeight() - BOOK_END_Y_OFFSET;
		
		int left = (int)(startX+(endX-startX)*progress);
		int top = (int)(startY+(endY-startY)*progress);
		
		int right = left+SMALL_ICON_SIZE;
		int bottom = top+BOOK_SIZE;
		
		bookDownside.setAlpha(alpha);
		bookDownside.setBounds(left, top, right, bottom);
		bookDownside.draw(canvas);
	}
	
	/**
	 * 右上小书本
	 */
	private void drawBookUpside(Canvas canvas, int alpha){
		// startX and startX_ are the 63 by 67 dp size. The book slides right from 114 dp inside
		// the right edge to about 58.67 dp inside it, ending about 4.33 dp past the edge, while
		// its top rises from 211 dp to 169 dp.
		int startX = BOOK_WIDTH;
		int startX_ = SMALL_ICON_SIZE;
		int startY = BOOK_START_Y;
		
		int endX = getMeasuredWidth() - startX- RIGHT_OFFSET;
		int endY = BOOK_END_Y;
		int endX_ = getMeasuredWidth() - (startX-SMALL_OFFSET);
		
		int left = (int)(endX+(endX_-endX)*progress);
		int top = (int)(startY+(endY-startY)*progress);
				
		int right = left+startX;
		int bottom = top+startX_;
		
		bookUpside.setAlpha(alpha);
		bookUpside.setBounds(left, top, right, bottom);
		bookUpside.draw(canvas);
	}
	
	/**
	 * 绘制下方小圆点 
	 */
	private void drawBottomDot(Canvas canvas, int alpha){
		// rect is the radius, half of the 10 dp size. The circle is centred on a square whose left
		// edge goes from 28 dp to 10 dp and whose top goes from 181 dp to 143 dp above the bottom.
		int _size = CIRCLE_SIZE;
		int rect = _size/2;
		
		int startX = BOTTOM_START_X;
		int endX = CIRCLE_SIZE;
		int startY = getMeasuredHeight()-_size-BOTTOM_OFFSET;
		int endY = getMeasuredHeight()-_size-BOTTOM_END_X;
		
		int left = (int)(startX+(endX-startX)*progress);
		int top = (int)(startY+(endY-startY)*progress);
		
		int right = left+_size;
		int bottom = top+_size;
		
		// These locals shadow the view's centerX and centerY fields.
		int centerX = (left+right)/2;
		int centerY = (top+bottom)/2;
		paint.setColor(0xFF37033F);
		paint.setAlpha(alpha);
		canvas.drawCircle(centerX, centerY, rect, paint);
	}
	
	/**
	 * 绘制左侧小圆点 
	 */
	private void drawLeftDot(Canvas canvas, int alpha){
		// A 20 dp circle whose box's left edge goes from 76 dp to 0, and whose top goes from 253
		// dp to 208 dp above the bottom.
		int _size = ICON_SIZE;
		int rect = _size/2;
		
		int startX = LEFT_DOT_START_X;
		int endX = 0;
		int startY = getMeasuredHeight()-_size-BALL_OFFSET_Y;
		int endY = getMeasuredHeight()-_size-BOOK_OFFSET_Y;
		
		
		int left = (int)(startX+(endX-startX)*progress);
		int top = (int)(startY+(endY-startY)*progress);
		
		int right = left+_size;
		int bottom = top+_size;
		
		int centerX = (left+right)/2;
		int centerY = (top+bottom)/2;
		paint.setColor(0xFFA52A3D);
		paint.setAlpha(alpha);
		canvas.drawCircle(centerX, centerY, rect, paint);
	}
	
	/**
	 * 绘制上方小圆点 
	 */
	private void drawTopDot(Canvas canvas, int alpha){
		// The left edge goes from 114 dp to 85 dp inside the right edge, and the top from 134 dp
		// to 102 dp.
		int _size = CIRCLE_SIZE;
		int rect = _size/2;
		
		int startX = getMeasuredWidth()-_size-LEFT_BASE;
		int endX = getMeasuredWidth()-_size-TOP_OFFSET;
		int startY = CIRCLE_START_Y;
		int endY = BALL_END_Y;
		
		
		int left = (int)(startX+(endX-startX)*progress);
		int top = (int)(startY+(endY-startY)*progress);
		
		int right = left+_size;
		int bottom = top+_size;
		
		int centerX = (left+right)/2;
		int centerY = (top+bottom)/2;
		paint.setColor(0xFF3C7AB5);
		paint.setAlpha(alpha);
		canvas.drawCircle(centerX, centerY, rect, paint);
	}
	
	/**
	 * 绘制右侧小圆点 
	 */
	private void drawRightDot(Canvas canvas, int alpha){
		// The left edge goes from 132 dp to 79 dp inside the right edge, and the top from 240 dp
		// to 181 dp.
		int _size = CIRCLE_SIZE;
		int rect = _size/2;
		
		int startX = getMeasuredWidth()-_size-PLANET_OFFSET_X;
		int endX = getMeasuredWidth()-_size-PLANET_SIZE;
		int startY = BOOK_BASE_Y;
		int endY = STAR_END_Y;
		
		
		int left = (int)(startX+(endX-startX)*progress);
		int top = (int)(startY+(endY-startY)*progress);
		
		int right = left+_size;
		int bottom = top+_size;
		
		int centerX = (left+right)/2;
		int centerY = (top+bottom)/2;
		paint.setColor(0xFF3C7AB5);
		paint.setAlpha(alpha);
		canvas.drawCircle(centerX, centerY, rect, paint);
	}
	
	/**
	 * 绘制黄色行星 
	 */
	private void drawYellowPlanet(Canvas canvas, int alpha){
		// A 69 dp square whose left edge goes from 86 dp to 34 dp inside the right edge, ending 35
		// dp past it. Its top goes from 268 dp to 191 dp above the bottom.
		int _size = PLANET_SIZE;
		
		int startX = getMeasuredWidth()-_size-RIGHT_MARGIN;
		int startY = getMeasuredHeight()-_size-STAR_OFFSET_Y;
		
		int endX = getMeasuredWidth()-(_size-PLANET_OFFSET);
		int endY = getMeasuredHeight()-_size-PLANET_OFFSET_X;
		
		int left = (int)(startX+(endX-startX)*progress);	
		int top = (int)(startY+(endY-startY)*progress);
		int right = left+_size;
		int bottom = top+_size;
		yellowPlanet.setAlpha(alpha);
		yellowPlanet.setBounds(left, top, right, bottom);
		yellowPlanet.draw(canvas);
	}
	
	/**
	 * 绘制星球2 
	 */	
	private void drawStar2(Canvas canvas, int alpha){
		// A 67 dp square that moves left from 122 dp to 223 dp inside the right edge and down from
		// 41 dp to 236 dp.
		int _size = SMALL_ICON_SIZE;
		
		int startX = getMeasuredWidth()-_size-LEFT_OFFSET;
		int startX_ = getMeasuredWidth()-_size-RIGHT_EDGE;
		int startY = PLANET_TOP_Y;
		int startY_ = ANCHOR_Y;
		
		int left = (int)(startX+(startX_-startX)*progress);
		int top = (int)(startY+(startY_-startY)*progress);
		
		int right = left+_size;
		int bottom = top+_size;
		star2.setAlpha(alpha);
		star2.setBounds(left, top, right, bottom);
		star2.draw(canvas);
	}
	
	/**
	 * 绘制星球1 
	 */
	private void drawStar1(Canvas canvas, int alpha){
		// A 70 dp square going from 180 dp inside the right edge to 40 dp from the left edge, with
		// its top rising from 269 dp to 94 dp above the bottom.
		int _size = STAR_SIZE;
		
		int startX = getMeasuredWidth()-_size-STAR_OFFSET_X;
		int startX_ = TEXT_OFFSET_Y;
		int startY = getMeasuredHeight()-_size-STAR_OFFSET_Y;

		int startY_ = getMeasuredHeight()-_size-BOTTOM_GAP;
		
		int right = (int)(startX+(startX_-startX)*progress);
		int bottom = (int)(startY+(startY_-startY)*progress);
		
		// right and bottom hold the top-left corner and left and top the bottom-right, so
		// setBounds still receives left, top, right, bottom in order.
		int left = right+_size;
		int top = bottom+_size;
		
		star1.setAlpha(alpha);
		
		star1.setBounds(right, bottom, left, top);

		star1.draw(canvas);
	}

	/**
	 * 绘制加载圆点：圆点个数随周期数循环变化，最后一个圆点按圆环进度渐显。
	 */
	private void drawRingDots(Canvas canvas, float progress){
		// The progress parameter is ringProgress and shadows the field of the same name.
		int _size = DOT_SPACING;
		
		int radius = _size/2;
		int dot1Centent = getMeasuredWidth()/2-DOT_GAP-radius-_size;
		int dot2Centent = getMeasuredWidth()/2-radius;
		int dot3Centent = getMeasuredWidth()/2+DOT_GAP+radius;
		int centerY = getMeasuredHeight()/2;
		
		// Each centre is the box start plus half of _size. With 27 px dots, a 66 px gap and a 1080
		// px width, the centres fall at 447, 540 and 632, all at y = height/2 + 13.
		int x1_ = (dot1Centent+(dot1Centent+_size))/2;
		int x2_ = (dot2Centent+(dot2Centent+_size))/2;
		int x3_ = (dot3Centent+(dot3Centent+_size))/2;
		int y_ = (centerY+(centerY+_size))/2;
		
		int[] dotCententX_ = {x1_, x2_, x3_};
		int radiusX_ = radius;
		int cententY = y_;
		paint.setColor(0xFF392371);
		// dotCount cycles 1 to 5, but only 1 to 3 are drawn. The row shows one, two and three
		// dots, then stays empty for two 500 ms cycles, repeating every 2500 ms.
		int dotCount = cycleCount%5+1;
		if(dotCount<4){
			for (int i = 0; i < dotCount; i++) {
				int alpha;
				// Earlier dots are fully opaque, or follow fadeAlpha once fading. The newest dot
				// fades in with the ring: fadeAlpha 1 and ringProgress 0.5 give 127.
				if(dotCount>1 && i<dotCount-1){
					alpha = 255;
					float fadeAlpha = this.fadeAlpha;
					if (fadeAlpha < 1f) {
						alpha = (int) (fadeAlpha * 255);
					}
					paint.setAlpha(alpha);
				}else{
					alpha = (int) (fadeAlpha * progress*255);
					paint.setAlpha(alpha);
				}
				canvas.drawCircle(dotCententX_[i], cententY, radiusX_, paint);
			}
		}
	}

	/**
	 * 启动所有动画效果
	 */
	public void startAnimations() {
		// All five start together and their delays form one timeline. The icons fade in and spin
		// from 0 to 4500 ms, the elements slide from 0 to 2000 ms and zoom from 1000 to 2000 ms.
		// The caption fades in from 2000 to 2500 ms, and the dots cycle every 500 ms from 2500 ms.
		startAlphaAnimation();
		startScaleAnimation();
		startProgressAnimation();
		startPulseAnimation();
		startRingAnimation();
	}

	/**
	 * 设置动画状态监听器
	 */
	public void setAnimationStateListener(AnimationStateListener listener) {
		this.listener = listener;
	}

	/**
	 * 启动缩放动画
	 */
	private void startScaleAnimation() {
		// isAnimatorRunning is true only after the start delay, so a repeat call within the first
		// 1000 ms rebuilds this animator.
		if(isAnimatorRunning(scaleAnimator)){
			return;
		}

		scaleAnimator = ValueAnimator.ofFloat(1f, MAX_SCALE);
		scaleAnimator.setDuration(MEDIUM_DURATION);
		scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// AccelerateInterpolator squares the time fraction, so scale = 1 + 19·t², which is
				// 5.75 at half time.
				scale = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		scaleAnimator.setStartDelay(SCALE_START_OFFSET);
		scaleAnimator.setInterpolator(new AccelerateInterpolator());

		scale = 1f;
		scaleAnimator.start();
	}

	/**
	 * 启动渐显旋转动画
	 */
	private void startAlphaAnimation() {
		if (isAnimatorRunning(pulseAnimator)) {
			return;
		}
		// Reset so a restart fades in from transparent; the only-increase check below would
		// otherwise keep the old opacity.
		pulseAlpha = 0f;
		rotation = 0f;
		// Keyframes are evenly spaced: 0.5 at the start, 1 by a quarter of each 1500 ms run, then
		// held at 1.
		pulseAnimator = ValueAnimator.ofFloat(0.5f, 1f, 1f, 1f, 1f);
		pulseAnimator.setDuration(PULSE_DURATION);
		pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				// 确保只增不减
				if (getPulseAlpha(FreeModeTransitionView.this) < value) {
					setPulseAlpha(FreeModeTransitionView.this, value);
				}
				// 360度旋转
				setRotationAngle(FreeModeTransitionView.this, animation.getAnimatedFraction() * 360);
				invalidate();
			}
		});
		pulseAnimator.setRepeatCount(REPEAT_COUNT);
		pulseAnimator.start();
	}

	/**
	 * 启动进度动画 
	 */
	private void startProgressAnimation() {
		if (isAnimatorRunning(progressAnimator)) {
			return;
		}
		progressAnimator = ValueAnimator.ofFloat(0, 1f);
		progressAnimator.setDuration(PROGRESS_DURATION);
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// For this 0 to 1 animator both fields get the same interpolated fraction.
				waveFraction = animation.getAnimatedFraction();
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});

		progress = 0f;
		progressAnimator.start();
	}

	/**
	 * 启动提示语透明度动画 
	 */
	private void startPulseAnimation() {
		if (isAnimatorRunning(alphaAnimator)) {
			return;
		}
		alphaAnimator = ValueAnimator.ofFloat(0f, 1f);
		alphaAnimator.setDuration(FADE_DURATION);
		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				textAlpha = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		// The delay equals the slide length, so the caption appears as the sliding elements
		// vanish.
		alphaAnimator.setStartDelay(PROGRESS_DURATION);

		textAlpha = 0f;
		alphaAnimator.start();
	}

	/**
	 * 启动圆环动画 
	 */
	private void startRingAnimation() {
		if (isAnimatorRunning(ringAnimator)) {
			return;
		}
		// Held at -1 through the 2500 ms delay so no loading dots are drawn before the first
		// update.
		ringProgress = -1f;
		ringAnimator = ValueAnimator.ofFloat(0f, 1f);
		ringAnimator.setDuration(500);
		ringAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ringProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});

		ringAnimator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {
				// The first repeat comes 3000 ms after start, so cycleCount reaches 10 at 7500 ms.
				// From then on every repeat, 500 ms apart, calls onCycleRepeat again.
				cycleCount++;
				if (listener != null && cycleCount >= 10) {
					listener.onCycleRepeat();
				}
			}
		});
		ringAnimator.setStartDelay(2500);
		// Runs until onDetachedFromWindow cancels it; fadeOut does not stop it.
		ringAnimator.setRepeatCount(ValueAnimator.INFINITE);
		ringAnimator.start();
	}

	/**
	 * 判断动画是否正在运行
	 */
	private boolean isAnimatorRunning(ValueAnimator animator) {
		// isRunning is false while a start delay is pending, so a delayed animator is cancelled
		// and reported as not running, and the caller builds a new one. Only a null animator or
		// one in its active phase avoids the cancel, and only the active one returns true.
		if (animator != null && !animator.isRunning()) {
			animator.cancel();
			animator = null;
		}
		return animator != null && animator.isRunning();
	}

	/**
	 * 开始淡出动画
	 */
	public void fadeOut() {
		startFadeAnimation();
	}

	/**
	 * 启动淡出动画（结束阶段）
	 */
	private void startFadeAnimation() {
		if (isAnimatorRunning(fadeAnimator)) {
			return;
		}
		fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
		fadeAnimator.setDuration(SHORT_DURATION);
		fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Goes from 1 to 0 over 500 ms; values below 1 switch onDraw's alpha sources.
				fadeAlpha = (Float) animation.getAnimatedValue();
			}
		});
		fadeAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// ValueAnimator.cancel also ends the animator, so cancelling a running fade, as
				// onDetachedFromWindow does, reaches this callback too.
				if (listener != null) {
					listener.onTransitionEnd();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		// Reset so a restarted fade begins fully opaque.
		fadeAlpha = 1f;
		fadeAnimator.start();
	}

	/**
	 * 圆环动画是否处于活动状态。 
	 */
	public boolean isRingActive() {
		// Stays true once the ring has updated; only startRingAnimation and setRingProgress can
		// make it negative again.
		return ringProgress>=0;
	}
	
	/**
	 * 取消所有动画
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Every animator is cancelled so none keeps updating fields and calling invalidate on a
		// detached view.
		cancelPulseAnimator();
		cancelScaleAnimator();
		cancelRingAnimator();
		cancelAlphaAnimator();
		cancelProgressAnimator();
		cancelFadeAnimator();
	}

	private void cancelPulseAnimator() {
		cancelAnimator(pulseAnimator);
	}

	private void cancelScaleAnimator() {
		cancelAnimator(scaleAnimator);
	}

	private void cancelRingAnimator() {
		cancelAnimator(ringAnimator);
	}

	private void cancelAlphaAnimator() {
		cancelAnimator(alphaAnimator);
	}

	private void cancelProgressAnimator() {
		cancelAnimator(progressAnimator);
	}

	private void cancelFadeAnimator() {
		cancelAnimator(fadeAnimator);
	}

	private void cancelAnimator(ValueAnimator animator) {
		// isStarted rather than isRunning, so animators still waiting out a start delay are
		// cancelled too.
		if (animator != null && animator.isStarted()) {
			animator.cancel();
		}
	}

	/**
	 * 设置旋转角度
	 */
	public static float setRotationAngle(FreeModeTransitionView view, float rotation) {
		// These static helpers write the field directly without calling invalidate and return the
		// value passed in.
		view.rotation = rotation;
		return rotation;
	}

	/**
	 * 设置透明度
	 */
	public static float setPulseAlpha(FreeModeTransitionView view, float pulseAlpha) {
		view.pulseAlpha = pulseAlpha;
		return pulseAlpha;
	}

	/**
	 * 获取透明度
	 */
	public static float getPulseAlpha(FreeModeTransitionView view) {
		return view.pulseAlpha;
	}

	/**
	 * 设置文字透明度
	 */
	public static float setTextAlpha(FreeModeTransitionView view, float textAlpha) {
		view.textAlpha = textAlpha;
		return textAlpha;
	}

	/**
	 * 设置进度动画的时间分数
	 */
	public static float setWaveFraction(FreeModeTransitionView view, float waveFraction) {
		view.waveFraction = waveFraction;
		return waveFraction;
	}

	/**
	 * 设置进度
	 */
	public static float setProgress(FreeModeTransitionView view, float progress) {
		view.progress = progress;
		return progress;
	}

	/**
	 * 设置圆环进度
	 */
	public static float setRingProgress(FreeModeTransitionView view, float ringProgress) {
		view.ringProgress = ringProgress;
		return ringProgress;
	}

	public static float setScale(FreeModeTransitionView view, float scale) {
		view.scale = scale;
		return scale;
	}

	public static int incrementCycleCount(FreeModeTransitionView view) {
		// Post-increment returns the count before adding one: a count of 3 returns 3 and leaves 4.
		return view.cycleCount++;
	}
	
	public static int getCycleCount(FreeModeTransitionView view) {
		return view.cycleCount;
	}

	public static AnimationStateListener getListener(FreeModeTransitionView view) {
		return view.listener;
	}

	public static float setFadeAlpha(FreeModeTransitionView view, float fadeAlpha) {
		view.fadeAlpha = fadeAlpha;
		return fadeAlpha;
	}
}
