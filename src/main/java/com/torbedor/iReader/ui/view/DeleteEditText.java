/*
 * Wraps an inflated EditText with a clear icon, a show/hide password icon, a code button and an
 * animated divider, and keeps their visibility in step with focus and input. FocusListener is
 * installed on the EditText at init and forwards to any listener given through
 * setTextFoucsChangedListener. InputWatcher is attached only when setTextChangedListener is
 * called; it then updates the icons while typing and reformats phone input via formatText.
 * deleteEnabled gates both icons, passwordEnabled additionally gates the see icon, and
 * dividerEnabled decides whether the divider shows on focus.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import android.text.method.PasswordTransformationMethod;

public class DeleteEditText extends RelativeLayout {
	public EditText editText;
	public ImageView clearButton;
	public Button codeButton;
	public View divider;
	public boolean deleteEnabled;
	public boolean password;
	public boolean passwordEnabled;
	public boolean dividerEnabled;

	public String text;
	public ImageView seeButton;
	public PasswordTransformationMethod passwordTransformation;

	public OnFocusChangeListener focusListener;

	public DeleteEditText(Context context) {
		super(context);
		initView();
	}

	public DeleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reads index 1 of the DeleteEditText styleable, defaulting to true, before initView so
		// updateDeleteButton sees the configured value; the one-argument constructor leaves the
		// field at its false default.
		TypedArray attributes = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.DeleteEditText, 0, 0);
		this.deleteEnabled = attributes.getBoolean(1, true);
		attributes.recycle();

		initView();
	}

	private void initView() {
		passwordTransformation = new PasswordTransformationMethod();
		LayoutInflater.from(getContext()).inflate(R.layout.edittext_layout, this);
		clearButton = (ImageView) findViewById(R.id.iv_clear);
		seeButton = (ImageView) findViewById(R.id.iv_see);
		divider = findViewById(R.id.view_divider);
		codeButton = (Button) findViewById(R.id.bt_code);
		// Runs before editText is looked up, which works because the clear listener reads editText
		// only when clicked.
		updateDeleteButton();
		codeButton.setEnabled(false);
		editText = (EditText) findViewById(R.id.editText);

		editText.setOnFocusChangeListener(new FocusListener());

		seeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an input type exactly equal to plain text counts as revealed; any other
				// type, including the password variation set here, takes the reveal branch, so the
				// icon toggles between the two states.
				if (editText.getInputType() == InputType.TYPE_CLASS_TEXT){
					seeButton.setBackgroundResource(R.drawable.login_password_close);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editText.setTransformationMethod(passwordTransformation);
				} else {
					seeButton.setBackgroundResource(R.drawable.login_password_see);
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
					editText.setTransformationMethod(null);
                }
                // Puts the cursor back at the end of the text after the mode switch.
                editText.setSelection(editText.getText().toString().length());
			}
		});
	}

	private void updateDeleteButton() {
		// Disabling hides both icons, but enabling again does not show them; they stay hidden
		// until a focus or text change sets their visibility.
		if (!deleteEnabled) {
			clearButton.setVisibility(GONE);
			seeButton.setVisibility(GONE);
		} else {
			clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editText.setText("");
				}
			});
		}

	}


	public EditText getEditText() {
		return editText;
	}

	/**
	 * Reads the text field, which only formatText assigns, so this returns 0 until phone
	 * formatting has rewritten the input rather than the live EditText length.
	 */
	public int getTextLength() {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		return text.length();
	}

	public void addTextWatcher(TextWatcher watcher) {
		editText.addTextChangedListener(watcher);
	}

	public String getTextWithoutSpaces() {
		String str = editText.getText().toString();
		if (!TextUtils.isEmpty(str)) {
			return str.replaceAll(" ", "");
		}
		return str;
	}

	public String getRawText() {
		return editText.getText().toString();
	}


	/**
	 * Enabled uses colorAccent text and disabled uses color_edittext, so the color follows the
	 * enabled state.
	 */
	public void setBtEnabled(boolean isEnabled) {
		codeButton.setEnabled(isEnabled);
		if (isEnabled) {
			codeButton.setTextColor(getResources().getColor(R.color.colorAccent));
		} else {
			codeButton.setTextColor(getResources().getColor(R.color.color_edittext));
		}
	}

	public void setBtOnClickListener(OnClickListener l) {
		codeButton.setOnClickListener(l);
	}

	public void setBtVisible(int visible) {
		codeButton.setVisibility(visible);
	}


	public void setCodeText(String code) {
		codeButton.setText(code);
	}

	public void setDividerEnabled(boolean enable) {
		this.dividerEnabled = enable;
	}


	public void setEnabelDelete(boolean enable) {
		this.deleteEnabled = enable;
		updateDeleteButton();
	}


	public void setHint(CharSequence hint) {
		editText.setHint(hint);
	}

	public void setInputType(int type) {
		try {
			editText.setInputType(type);
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
	}

	public void setIsPassword(boolean pwd) {
		this.password = pwd;
		if (password) {
			editText.setTransformationMethod(passwordTransformation);
		} else {
			editText.setTransformationMethod(null);
		}
	}

	public void setMaxLength(int maxLength) {
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	public void setPassWordSetting(boolean pwdSetting) {
		this.passwordEnabled = pwdSetting;
	}

	public void setSelection(int index) {
		try {
			editText.setSelection(index);
		} catch (Throwable e) {
			LOG.E("log", e.getMessage());
		}
	}

	public void setSingleLine(boolean single) {
		editText.setSingleLine(single);
	}

	public void setText(String str) {
		editText.setText(str);
	}

	/**
	 * Must be called for the icons to track typing and for phone formatting; without it only focus
	 * changes update icon visibility.
	 */
	public void setTextChangedListener() {
		editText.addTextChangedListener(new InputWatcher());
	}

	public void setTextFoucsChangedListener(OnFocusChangeListener focusListener) {
		this.focusListener = focusListener;
	}


	/**
	 * Set as the inner EditText's focus listener, which is why callers register theirs through
	 * setTextFoucsChangedListener and have it called after the internal handling.
	 */
	public class FocusListener implements OnFocusChangeListener {
		public FocusListener() {}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (deleteEnabled && null != clearButton) {
				if (hasFocus) {
					// The clear icon appears only while focused and the text is non-empty.
					clearButton.setVisibility(editText.getText().length() > 0 ? VISIBLE : GONE);
				} else {
					clearButton.setVisibility(GONE);
				}
			}

			if (deleteEnabled && null != seeButton && passwordEnabled){
				if (hasFocus) {
					seeButton.setVisibility(editText.getText().length() > 0 ? VISIBLE : GONE);
				} else {
					seeButton.setVisibility(GONE);
				}
			}

			int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
			// The divider grows from 0 to the screen width minus Util.dipToPixel2(40) over 200 ms
			// on focus and shrinks back on blur.
			int dividerWidth = screenWidth - Util.dipToPixel2(40);
			ValueAnimator animator;
			if (hasFocus) {
				animator = ValueAnimator.ofInt(0, dividerWidth);
				// The divider is made visible on focus only when dividerEnabled is set.
				if (dividerEnabled) {
					divider.setVisibility(View.VISIBLE);
				}
			} else {
				animator = ValueAnimator.ofInt(dividerWidth, 0);
				// On blur the divider is hidden at once, so the shrinking animation runs on a GONE
				// view.
				divider.setVisibility(View.GONE);
			}
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int animatedValue = (int) animation.getAnimatedValue();
					divider.getLayoutParams().width = animatedValue;
					divider.requestLayout();
				}
			});
			animator.setDuration(200);
			animator.start();

			if (null != focusListener) {
				focusListener.onFocusChange(v, hasFocus);
			}
		}
	}

	public class InputWatcher implements TextWatcher {
		public InputWatcher() {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (deleteEnabled && editText.isFocused() && null != clearButton) {
				clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
			}

			if (deleteEnabled && editText.isFocused() && null != seeButton && passwordEnabled){
				seeButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
			}
			// Formatting runs only when the input type is exactly TYPE_CLASS_PHONE.
			if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
					formatText(s, start, before);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
	}

	/**
	 * 将号码格式化为 "xxx xxxx xxxx"，最多13个字符
	 */
	private void formatText(CharSequence s, int start, int before) {
		if(s == null || s.length() == 0) {
			return;
		}
		// Rebuilds the text keeping spaces only at indexes 3 and 8, and inserts one whenever the
		// builder reaches length 4 or 9 with a non-space last char. Example: typing a fourth digit
		// gives s "1381", start 3, before 0; the builder becomes "138 1", which differs, so it is
		// written back with index 4, and since charAt(3) is a space and before is 0, index becomes
		// 5, the end.
		StringBuilder stringBuilder = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			if(i != 3 && i != 8 && s.charAt(i) == ' ') {
				continue;
			} else {
				stringBuilder.append(s.charAt(i));
				if((stringBuilder.length() == 4 || stringBuilder.length() == 9) && stringBuilder.charAt(stringBuilder.length() - 1) != ' ') {
					stringBuilder.insert(stringBuilder.length() - 1, ' ');
				}
			}
		}

		int index = start + 1;
		if (!stringBuilder.toString().equals(s.toString())) {
			if (stringBuilder.length() == 0){
				return;
			}
			text = stringBuilder.toString();
			// setText re-enters onTextChanged; on that pass the formatted text rebuilds to itself,
			// so the equal branch ends the recursion.
			editText.setText(text);
			try {
				// Cursor rules: a start past the new end clamps to the last index; landing on an
				// inserted space steps over it when typing (before 0) or back when deleting; a
				// one-char delete elsewhere moves back one.
				if (stringBuilder.length() <= start) {
					index = stringBuilder.length() - 1;
				} else if (stringBuilder.charAt(start) == ' ') {
					if (before == 0) {
						index = index + 1;
					} else {
						index = index - 1;
					}
				} else {
					if (before == 1) {
						index = index - 1;
					}
				}
				editText.setSelection(index);
			} catch (Throwable e) {
				LOG.E("log", e.getMessage());
			}
		} else {
			// Already formatted text longer than 13 chars, beyond "xxx xxxx xxxx", is cut to 13
			// and the cursor is placed at the end.
			if (stringBuilder.length() > 13) {
				text = stringBuilder.substring(0, 13);
				editText.setText(text);
				editText.setSelection(13);
			}
		}
	}

}
