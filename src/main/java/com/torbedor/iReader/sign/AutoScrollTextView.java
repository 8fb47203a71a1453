/*
 * A single-line view that cycles through a list of strings, sliding the current one up and out
 * while the next slides in from below and cross-fading their alpha. Texts are truncated with an
 * ellipsis to the width found in onMeasure, so ellipsized copies land in textList only once a
 * width is known. ScrollHandler posts MSG_SCROLL every delayTime ms, and each message starts
 * ScrollAnimation. The animation's end callback resets positions, advances currentIndex with
 * wrap-around and reports events for the new index. Scrolling starts and stops with visibility
 * and, unless ignoreWindowFocus is set, with window focus, while an optional event list indexed
 * like the texts drives click and shown reporting.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import analytics.EventReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoScrollTextView extends View {
    public static final int MSG_SCROLL = 1;

    /**
     * Strings actually drawn, after ellipsizing; wrappedList is the buffer that wrapTexts fills
     * and then copies into it.
     */
    public List<String> textList;
    public List<String> wrappedList;
    public Paint textPaint;
    public Paint nextTextPaint;
    public Paint.FontMetricsInt fontMetrics;
    public ScrollAnimation scrollAnimation;
    /**
     * currentBaseY and nextBaseY are resting baselines set in onMeasure; currentTextY and
     * nextTextY are the per-frame values the animation moves and onDraw uses.
     */
    public int currentBaseY;
    public int textX;
    public int currentTextY;
    public int nextTextY;
    public int textSize = Util.spToPixel(APP.getAppContext(), 13);
    public int textColor = Color.parseColor("#A6222222");
    public boolean animating;
    public boolean ignoreWindowFocus;
    public Rect textBounds;
    /**
     * Full alpha read from textPaint at init; the animation scales both paints from it and
     * applyAlpha restores it.
     */
    public int textAlpha;
    public int nextBaseY;
    public int delayTime = 3000;
    public int animDuration = 600;
    public String ellipsis = "...";
    public int ellipsisWidth;
    /**
     * Set when the texts or the width change; wrapTexts rebuilds wrappedList only while this is
     * true and then clears it.
     */
    public boolean needWrap = true;
    /**
     * Added to the first text's height when the height spec is AT_MOST or UNSPECIFIED.
     */
    public int extraHeight = Util.dipToPixel2(APP.getAppContext(), 20);
    public boolean scrollPaused = false;
    public int viewWidth;
    public int viewHeight;
    public int currentIndex = 0;
    public ScrollHandler scrollHandler;
    public volatile boolean eventReported;
    public List<SignData.TipInfo> eventList;
    public Paint specialPaint;
    /**
     * A value of -1 means no text gets specialPaint.
     */
    public int specialIndex = -1;

    public AutoScrollTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        fontMetrics = textPaint.getFontMetricsInt();
        nextTextPaint = new TextPaint();
        nextTextPaint.setTextSize(textSize);
        nextTextPaint.setColor(textColor);
        nextTextPaint.setAntiAlias(true);
        textAlpha = textPaint.getAlpha();
        textBounds = new Rect();
        textList = new ArrayList<>();
        wrappedList = new ArrayList<>();
        scrollAnimation = new ScrollAnimation();
        scrollAnimation.setDuration(animDuration);
        scrollAnimation.setInterpolator(new LinearInterpolator());
        // Order matters: positions reset before the index advances so the new current text sits at
        // currentBaseY, and applyAlpha undoes the fade that left textPaint near zero.
        scrollAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                resetPositions();
                advanceIndex();
                applyAlpha();
                animating = false;
                AutoScrollTextView.this.invalidate();
                logDebug("onAnimationEnd");
                reportCurrentEvent();
                reportShownEvent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // While animating is true, applyTransformation moves the texts and onDraw also
                // draws the next text.
                animating = true;
            }
        });

        scrollHandler = new ScrollHandler(this);
        eventReported = false;
    }

    /**
     * With zero width this returns early and textList keeps unwrapped strings until onMeasure
     * supplies a width. Empty strings are dropped, so textList can end up shorter than the input.
     */
    private void wrapTexts(List<String> list) {
        if (viewWidth == 0) {
            return;
        }
        if (list != null && list.size() > 0 && needWrap) {
            wrappedList.clear();
            for (String text : list) {
                if (!TextUtils.isEmpty(text)) {
                    wrappedList.add(ellipsize(text));
                }
            }
        }
        // textList is replaced by wrappedList even when no rewrap happened, so it always ends as
        // the last wrapped result.
        textList.clear();
        textList.addAll(wrappedList);
        needWrap = false;
    }

    private void reportShownEvent() {
        if (eventList != null && currentIndex < eventList.size() && eventList.get(currentIndex) != null && eventList.get(currentIndex).type == 1001) {
            EventReporter.reportShown(eventList.get(currentIndex));
        }
    }

    /**
     * breakText gives how many leading chars fit the width. Example: 30 chars, 20 fit in
     * viewWidth, so the text is cut to 20; if 17 of those fit in viewWidth minus ellipsisWidth, it
     * is cut to 17, all 17 fit, and 17 chars plus "..." are returned.
     */
    private String ellipsize(String str) {

        if (TextUtils.isEmpty(str)) {
            return str;
        }

        boolean truncated = false;

        int end = textPaint.breakText(str, true, viewWidth, null);

        // Shorten until the text plus the ellipsis fits the view width
        while (end < str.length()) {
            truncated = true;
            str = str.substring(0, end);
            end = textPaint.breakText(str, true, viewWidth - ellipsisWidth, null);
        }
        return truncated ? str + ellipsis : str;
    }

    /**
     * Runs on every onMeasure; measures "..." with the current paint, then calls wrapTexts, which
     * rewraps only if needWrap is set.
     */
    private void measureEllipsis() {
        if (viewWidth == 0) {
            return;
        }
        textPaint.getTextBounds(ellipsis, 0, ellipsis.length(), textBounds);
        ellipsisWidth = textBounds.width();
        wrapTexts(textList);
    }

    private boolean hasMultipleTexts() {
        return textList != null && textList.size() > 1;
    }

    public void startScroll() {
        if (scrollHandler != null && hasMultipleTexts() && !animating) {
            if (!scrollHandler.hasMessages(MSG_SCROLL)) {
                // Only one pending message is kept, and nothing is scheduled while an animation
                // runs or with fewer than two texts.
                scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, delayTime);
            }
        }
    }

    public String getCurrentText() {
        if (textList == null || textList.size() == 0 || currentIndex >= textList.size()) {
            return "";
        }
        return textList.get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Wraps to 0 after the last text: with 3 texts, index 2 becomes 0. An empty list also yields
     * 0.
     */
    private void advanceIndex() {
        if (textList == null) {
            return;
        }
        if (currentIndex >= textList.size() - 1) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }
    }

    /**
     * Wraps to the first text, so with one text this returns that same text.
     */
    public String getNextText() {
        if (textList == null || textList.size() == 0) {
            return "";
        }
        if (currentIndex + 1 >= textList.size()) {
            return textList.get(0);
        }
        return textList.get(currentIndex + 1);
    }

    public void stopScroll() {
        if (scrollHandler != null) {
            scrollHandler.removeMessages(MSG_SCROLL);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String currentText = getCurrentText();

        if (!TextUtils.isEmpty(currentText)) {
            // The special paint applies only when the shown index equals specialIndex.
            Paint currentPaint = currentIndex == specialIndex ? specialPaint : textPaint;
            canvas.drawText(currentText, 0, currentText.length(), textX, currentTextY, currentPaint);
            logDebug("onDraw : " + currentTextY);
        }
        String nextText = getNextText();

        // The next text is also drawn at rest when a special index is set; then nextTextY equals
        // nextBaseY, one view height lower.
        if (!TextUtils.isEmpty(nextText) && (animating || specialIndex >= 0)) {
            int size = textList == null ? 0 : textList.size();
            // The modulo mirrors getNextText's wrap: with 3 texts and currentIndex 2, (2 + 1) % 3
            // = 0.
            Paint nextPaint = size != 0 && (currentIndex + 1) % size == specialIndex ? specialPaint : nextTextPaint;
            canvas.drawText(nextText, 0, nextText.length(), textX, nextTextY, nextPaint);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int viewWidthOld = viewWidth;
        viewWidth = MeasureSpec.getSize(widthSpec);
        viewHeight = MeasureSpec.getSize(heightSpec);
        int mode = MeasureSpec.getMode(heightSpec);
        // Without an exact height, the height is the first text's bounds plus padding and
        // extraHeight.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            if (textList != null && textList.size() != 0) {
                textPaint.getTextBounds(textList.get(0), 0, textList.get(0).length(), textBounds);
                viewHeight = (textBounds.height() + getPaddingTop() + getPaddingBottom()) + extraHeight;
            }
        }
        textX = getPaddingLeft();
        // Baseline that centers the text vertically; the next text starts one view height below
        int fmH = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
        // Example: ascent -12 and descent 4 give fmH = 16 / 2 - 4 = 4; with viewHeight 40,
        // currentBaseY is 24 and nextBaseY is 64.
        currentBaseY = viewHeight / 2 + fmH;
        nextBaseY = fmH + (viewHeight / 2) + viewHeight;
        currentTextY = currentBaseY;
        nextTextY = nextBaseY;
        setMeasuredDimension(viewWidth, viewHeight);
        // A new non-zero width forces the ellipsized texts to be rebuilt by measureEllipsis below.
        if (viewWidth != 0 && viewWidthOld != viewWidth) {
            needWrap = true;
        }
        measureEllipsis();
    }

    @Override
    public void onVisibilityChanged(@NonNull View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (visibility == VISIBLE) {
            applyAlpha();
            startScroll();
        } else {
            stopScroll();
        }
    }

    /**
     * Holds the view weakly; once the view is collected, a pending message does nothing and the
     * loop ends.
     */
    public static class ScrollHandler extends Handler {
        public WeakReference<AutoScrollTextView> viewRef;

        public ScrollHandler(AutoScrollTextView tv) {
            viewRef = new WeakReference<>(tv);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SCROLL) {
                AutoScrollTextView tv = viewRef.get();
                if (tv != null) {
                    tv.startAnimation(tv.scrollAnimation);
                    // Re-posts itself, so scrolling repeats until stopScroll removes the message.
                    // The delay counts from animation start: with 3000 and 600 ms, a text rests
                    // for 2400 ms.
                    sendEmptyMessageDelayed(MSG_SCROLL, tv.delayTime);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus changes are ignored when setWindowsFocusAmin(true) was called.
        if (!ignoreWindowFocus) {
            if (hasWindowFocus) {
                applyAlpha();
                startScroll();
            } else {
                stopScroll();
            }
        }
    }

    private void applyAlpha() {
        textPaint.setAlpha(textAlpha);
        nextTextPaint.setAlpha(textAlpha);
    }

    /**
     * Each frame recomputes positions from the base values rather than accumulating them. At
     * interpolatedTime 0.5 with viewHeight 40, currentTextY is 24 - 20 = 4 and nextTextY is 64 -
     * 20 = 44; with textAlpha 166, each paint gets alpha 83.
     */
    public class ScrollAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);

            // Frames before onAnimationStart sets animating leave positions and alpha untouched.
            if (!animating) {
                return;
            }

            logDebug("" + interpolatedTime);

            currentTextY = currentBaseY;
            nextTextY = nextBaseY;

            currentTextY = (int) (currentTextY - viewHeight * interpolatedTime);
            nextTextY = (int) (nextTextY - viewHeight * interpolatedTime);

            textPaint.setAlpha((int) ((1 - interpolatedTime) * textAlpha));
            nextTextPaint.setAlpha((int) (interpolatedTime * textAlpha));

            AutoScrollTextView.this.invalidate();
        }
    }

    private void logDebug(String str) {
        if (TextUtils.isEmpty(str)) {
        }
    }

    public String getDisplayText() {
        return getCurrentText();
    }

    /**
     * Affects the next scheduled message; one already pending keeps its old delay.
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * Puts both texts back at their resting baselines from onMeasure.
     */
    private void resetPositions() {
        currentTextY = currentBaseY;
        nextTextY = nextBaseY;
    }

    public synchronized void setEventData(List<SignData.TipInfo> events) {
        try {
            // eventReported is cleared only when both the old and new lists are non-empty and
            // differ in size or content. An exception from containsAll also clears it.
            if (eventList != null && events != null && !events.isEmpty() && !eventList.isEmpty() && (eventList.size() != events.size() || !eventList.containsAll(events))) {
                eventReported = false;
            }
        }
        catch (Exception e) {
            eventReported = false;
        }
        eventList = events;
        // Reporting here happens only for exactly one event not yet reported. reportCurrentEvent
        // acts only on id "-1", and reportShownEvent only on type 1001.
        boolean eventsValid = eventList != null && eventList.size() == 1;
        if (eventsValid && !eventReported) {
            // A single event is always shown at index 0, so the reporters below read that entry.
            currentIndex = 0;
            if ((eventList.get(0).type == 1001 && !TextUtils.isEmpty(eventList.get(currentIndex).uuid)) || "-1".equals(eventList.get(currentIndex).id)) {
                eventReported = true;
                reportCurrentEvent();
                reportShownEvent();
            }
        }
    }

    /**
     * Click reporting with empty strings, made only for an event whose id is "-1".
     */
    private void reportCurrentEvent() {
        if (eventList != null && currentIndex < eventList.size() && eventList.get(currentIndex) != null && "-1".equals(eventList.get(currentIndex).id)) {
            EventReporter.reportClick("", "", eventList.get(currentIndex));
        }
    }

    /**
     * Non-bold variant.
     */
    public void setSpecailTextColor(int position, int color) {
        setSpecailTextColor(position, color, false);
    }

    /**
     * A null or empty list is ignored and the old texts stay. currentIndex is kept for several
     * texts; getCurrentText returns "" if it is now out of range.
     */
    public void setStrList(List<String> stringList) {
        if (stringList != null && stringList.size() != 0) {
            if (textList == null) {
                textList = new ArrayList<>();
            }
            textList.clear();
            textList.addAll(stringList);

            needWrap = true;
            // With zero width this leaves raw strings in textList; requestLayout then leads
            // onMeasure to ellipsize them.
            wrapTexts(stringList);

            if (textList == null || textList.size() == 0) {
                return;
            }
            requestLayout();
            // A single text never scrolls: any pending message is removed and the view redraws at
            // index 0.
            if (textList.size() == 1) {
                currentIndex = 0;
                stopScroll();
                invalidate();
            } else {
                startScroll();
            }
        }
    }

    /**
     * Changes only the two base paints; specialPaint keeps its own color.
     */
    public void setTextColor(int color) {
        if (textColor != color) {
            textColor = color;
            textPaint.setColor(color);
            nextTextPaint.setColor(textColor);
            invalidate();
        }
    }

    /**
     * requestLayout recomputes the baselines, but already ellipsized texts are rebuilt only if the
     * width changes.
     */
    public void setTextSize(int size) {
        if (textSize != size) {
            textSize = size;
            textPaint.setTextSize(size);
            nextTextPaint.setTextSize(textSize);
            requestLayout();
        }
    }

    /**
     * Passing true makes onWindowFocusChanged leave scrolling alone.
     */
    public void setWindowsFocusAmin(boolean b) {
        ignoreWindowFocus = b;
    }

    /**
     * Builds a fresh paint at the current textSize each call and does not invalidate, so the
     * change shows at the next draw.
     */
    public void setSpecailTextColor(int position, int color, boolean bold) {
        specialPaint = new Paint();
        specialPaint.setColor(color);
        specialPaint.setTextSize(textSize);
        specialIndex = position;

        if (bold) {
            specialPaint.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            specialPaint.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Same setup as the single-argument constructor; attrs and defStyleAttr are only passed to
     * View.
     */
    public AutoScrollTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoScrollTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
