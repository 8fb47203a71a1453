/*
 * Finishes a successful comment submission: if the container has a submit listener, it stamps the
 * returned comment id on the container's books and reports the response with the selected books as
 * JSON, then empties the comment box that sent it.
 */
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
		if(listener.container.submitListener != null)
		{
			listener.container.setBooksCommentId(commentId);
			// Serialized before clearBooks runs below, so the callback still receives the books
			// that were submitted.
			JSONArray array = listener.container.toBookJsonArray(listener.container.selectedBooks);
			listener.container.submitListener.onSubmitSuccess(response, listener.container.submitState, array);
		}

		if(listener.editText == listener.container.commentEditText2)
		{
			listener.editText.setText("");
			listener.container.clearBooks();
		}
		else if(listener.editText == listener.container.commentEditText)
		{
			listener.editText.setText("");
		}
	}
}
