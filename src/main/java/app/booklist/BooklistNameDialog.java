/*
 * Builds the content view for a dialog that asks for a book list name, with the hosting dialog
 * supplied by the caller through getContentLayout(). The input starts filled with initialName. A
 * text watcher keeps a remaining-characters count out of 16 and hides any prompt. Submit trims the
 * text, rejects empty names and no-network cases with toasts, and only then passes the name to the
 * SubmitListener. Callers can show or clear a message below the input with showPrompt and
 * hidePrompt.
 */
package app.booklist;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

public class BooklistNameDialog {

	public static interface SubmitListener {

		public void onSubmit(String name);
	}

	public Context context;

	public ViewGroup contentLayout;

	public EditText nameInput;

	public View submitButton;

	public TextView cancelButton;

	public SubmitListener submitListener;

	public String[] existingNames;

    //剩余字数提醒
    public TextView remainCountView;

    public TextView promptView;
	
	public String initialName;

	/**
	 * Focuses the name input and asks the input method to show the keyboard; it does nothing while
	 * nameInput is null.
	 */
	private void showSoftKeyboard() {

		if (this.nameInput == null) {
			return;
		}

		nameInput.setFocusableInTouchMode(true);
		nameInput.requestFocus();

		((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.nameInput,0);
		imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void buildView() {

		// This runs before the views are inflated, so nameInput is whatever was set earlier.
		showSoftKeyboard();

		LayoutInflater inflater = LayoutInflater.from(context);

		this.contentLayout = (LinearLayout)inflater.inflate(R.layout.book_list__update_book_list_name_dialog, null,
				false);

		this.nameInput = (EditText)contentLayout.findViewById(R.id.book_list__create_book_list_dialog__input_view);

		this.submitButton = contentLayout.findViewById(R.id.book_list__create_book_list_dialog__submit);
		this.cancelButton = (TextView)contentLayout.findViewById(R.id.book_list__create_book_list_dialog__cancle);
        this.promptView = (TextView) contentLayout.findViewById(R.id.booklist_filter_prompt_create_booklist_dialog);
        this.remainCountView = (TextView) contentLayout.findViewById(R.id.booklist_overplus_description_number);

        //设置监听
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //剩余字数修改
                if (nameInput.getText().toString().length() <= 16) {
                    int num = 16 - nameInput.getText().toString().length();
                    // The string resource and num are passed to IMenu.file2ShelfHTML to produce
                    // the counter text.
                    remainCountView.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number),num));
                    if (promptView != null && promptView.getVisibility() == View.VISIBLE) {
                        promptView.setVisibility(View.GONE);
                    }
                }
            }
        });

		// The watcher is added before setText, so filling the initial name also sets the counter.
		// initialName must not be null because its length is read next.
		this.nameInput.setText(initialName);
		// Places the cursor after the prefilled text.
		nameInput.setSelection(initialName.length());
		this.submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Surrounding whitespace is removed, so an all-space entry counts as empty.
				String name = nameInput.getText().toString().trim();

				if (TextUtils.isEmpty(name)) {
					APP.showToast(R.string.book_list_general__input_null);
					return;
				}

				// With no network the name is not submitted and a network error toast is shown
				// instead.
				if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
					APP.showToast(R.string.tip_net_error);
					return;
				}

				// With no listener set, a valid name passes every check but goes nowhere.
				if (submitListener != null)
					submitListener.onSubmit(name);
			}
		});

		// No click listener is set on cancel here; it is only passed to ZYDialog.setTagOnZYClick.
		ZYDialog.setTagOnZYClick(this.cancelButton);
	}

	public BooklistNameDialog(Context c, String[] name, final ResultCallback callback, String initialName) {

		this.context = c;
		this.existingNames = name;
		this.initialName = initialName;
		buildView();
	}

	public void hidePrompt(){

		// Clears the text as well, so a later show starts from whatever text it is given.
		this.promptView.setVisibility(View.GONE);
        this.promptView.setText("");
	}

	public View getSubmitButton(){
		return this.submitButton;
	}

	public TextView getPromptText(){
		return this.promptView;
	}

	public EditText getNameEditText(){
		return this.nameInput;
	}

	public void setSubmitListener(SubmitListener listener) {
		this.submitListener = listener;
	}

	public void showPrompt(String text){

		this.promptView.setVisibility(View.VISIBLE);
		this.promptView.setText(text);
	}

	public ViewGroup getContentLayout()
	{
		return this.contentLayout==null?null:contentLayout;
	}

}
