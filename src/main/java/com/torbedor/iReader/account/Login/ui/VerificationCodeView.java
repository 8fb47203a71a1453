package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torbedor.iReader.tools.Util;

/**
 * Input of a verification code, drawn as one box per digit. The listener hears each change and,
 * once all digits are typed, the complete code.
 */
public class VerificationCodeView extends EditText {

    public static final int CODE_LENGTH = 4;

    public interface OnCodeFinishListener {
        void onCodeFinish(View view, String content);

        void onCodeChanged(View view, String content);
    }

    public OnCodeFinishListener codeFinishListener;
    public Paint boxPaint;
    public Paint textPaint;
    public int boxSize;
    public int boxGap;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            if (codeFinishListener != null) {
                codeFinishListener.onCodeChanged(VerificationCodeView.this, content);
                if (content.length() == CODE_LENGTH) {
                    codeFinishListener.onCodeFinish(VerificationCodeView.this, content);
                }
            }
            invalidate();
        }
    };

    public VerificationCodeView(Context context) {
        super(context);
        init(context);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        boxSize = Util.dipToPixel(context, 44);
        boxGap = Util.dipToPixel(context, 12);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        setCursorVisible(false);
        setBackgroundColor(0);
        // the digits are drawn in the boxes, not as text
        setTextColor(0);
        boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(Util.dipToPixel(context, 1));
        boxPaint.setColor(0xFFCCCCCC);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Util.dipToPixel(context, 22));
        textPaint.setColor(0xFF222222);
        addTextChangedListener(watcher);
    }

    public void setOnCodeFinishListener(OnCodeFinishListener listener) {
        codeFinishListener = listener;
    }

    /**
     * Clears the typed code.
     */
    public void setEmpty() {
        setText("");
    }

    /**
     * Drops the listener and hides the keyboard; called when the screen goes.
     */
    public void release() {
        codeFinishListener = null;
        removeTextChangedListener(watcher);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = CODE_LENGTH * boxSize + (CODE_LENGTH - 1) * boxGap;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(boxSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String content = getText().toString();
        float inset = boxPaint.getStrokeWidth() / 2;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = boxSize / 2f - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < CODE_LENGTH; i++) {
            float left = i * (boxSize + boxGap);
            canvas.drawRect(left + inset, inset, left + boxSize - inset, boxSize - inset, boxPaint);
            if (i < content.length()) {
                canvas.drawText(content.substring(i, i + 1), left + boxSize / 2f, baseline, textPaint);
            }
        }
    }
}
