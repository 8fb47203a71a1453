package com.torbedor.iReader.online.ui.booklist.detail;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostSubmitRunnable implements Runnable
{
	public final String commentId;
	public final JSONObject response;
	public final SubmitHttpListener listener;

	public PostSubmitRunnable(SubmitHttpListener listener, String commentId, JSONObject response)
	{
		this.listener = listener;
		this.commentId = commentId;
		this.response = response;
	}

	@Override public void run()
	{
		// This runs through container.post. The id is applied before the book array is built and
		// passed to the success callback.
		if(ViewReplenishContainer.getSubmitListener(listener.container) != null)
		{
			ViewReplenishContainer.applyCommentId(listener.container, commentId);
			JSONArray array = ViewReplenishContainer.getBookJsonArray(listener.container, ViewReplenishContainer.getSelectedBooks(listener.container));
			ViewReplenishContainer.getSubmitListener(listener.container).onSubmitSuccess(response, listener.container.submitState, array);
		}

		// Submitting from the second edit text also clears the selected books. Submitting from the
		// first only clears its text.
		if(listener.editText == ViewReplenishContainer.getCommentEditText2(listener.container))
		{
			listener.editText.setText("");
			listener.container.clearBooks();
		}
		else if(listener.editText == ViewReplenishContainer.getCommentEditText(listener.container))
		{
			listener.editText.setText("");
		}
	}
}
