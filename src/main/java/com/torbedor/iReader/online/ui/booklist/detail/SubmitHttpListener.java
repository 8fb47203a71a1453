/*
 * Handles the HTTP result of posting a comment from one of the container's comment boxes. Event
 * type 0 dismisses the progress dialog, calls notifyCleared and shows the submit-fail toast, while
 * event type 5 parses the JSON reply. A reply code of 0 shows the sent toast and queues a
 * PostSubmitRunnable on the container with the new id; any other code shows the reply's msg and
 * calls notifyCleared. Submissions from commentEditText also log a cmt_submit event whose isok is
 * 1 or 0 to match, and other event types are ignored.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.widget.EditText;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.HttpEventListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitHttpListener implements HttpEventListener
{
	public final ViewReplenishContainer container;
	public final EditText editText;

	public SubmitHttpListener(ViewReplenishContainer container, EditText editText)
	{
		this.container = container;
		this.editText = editText;
	}

	@Override public void onHttpEvent(int eventType, Object data)
	{
		switch (eventType)
		{
			case 0:
			{
				container.progressDialog.dismissDialog();
				container.notifyCleared();
				APP.showToast(APP.getString(R.string.booklist_detail_sumbit_fail));
				break;
			}
			case 5:
			{
				try
				{
					// Blocks the calling thread for 600 ms before the dialog is dismissed; an
					// interrupt is only printed and handling carries on.
					Thread.sleep(600);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				container.progressDialog.dismissDialog();
				if (data != null)
				{
					String json = (String)data;

					try
					{
						JSONObject jsonObject = new JSONObject(json);
						int code = jsonObject.getInt("code");
						if (code == 0)
						{
							if (editText != container.commentEditText2)
							{
								if (editText == container.commentEditText)
								{
									// page is 0, 1 or 2 for ActivityOnline, ActivityComment or
									// ActivityCommentDetail; any other context leaves page out of
									// the map.
									HashMap<String, String> map = new HashMap<String, String>();
									if (container.getContext() instanceof ActivityOnline)
									{
										map.put("page", String.valueOf(0));
									}
									else if (container.getContext() instanceof ActivityComment)
									{
										map.put("page", String.valueOf(1));
									}
									else if (container.getContext() instanceof ActivityCommentDetail)
									{
										map.put("page", String.valueOf(2));
									}

									map.put("isok", String.valueOf(1));
									BEvent.event("cmt_submit", map);
								}
							}
							APP.showToast(APP.getString(R.string.booklist_detail_sumbit_send));
							JSONObject childObject = jsonObject.getJSONObject("body");
							// If body or its id is missing, these calls throw and control goes to
							// the catch below after the sent toast was already shown, so no
							// runnable is queued.
							final String id = childObject.getString("id");
							container.post(new PostSubmitRunnable(this, id, jsonObject));
							return;
						}

						if (editText != container.commentEditText2)
						{
							if (editText == container.commentEditText)
							{
								HashMap<String, String> map = new HashMap<String, String>();
								if (container.getContext() instanceof ActivityOnline)
								{
									map.put("page", String.valueOf(0));
								}
								else if (container.getContext() instanceof ActivityComment)
								{
									map.put("page", String.valueOf(1));
								}
								else if (container.getContext() instanceof ActivityCommentDetail)
								{
									map.put("page", String.valueOf(2));
								}

								map.put("isok", String.valueOf(0));
								BEvent.event("cmt_submit", map);
							}
						}
						APP.showToast(jsonObject.getString("msg"));
						container.notifyCleared();
					}
					catch (JSONException e)
					{
						// Unparsable JSON or a missing field is only logged; the dialog is already
						// dismissed and no further toast appears.
						LOG.E("log", e.getMessage());
					}
				}
				break;
			}
		}
	}
}
