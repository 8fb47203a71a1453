/*
 * Loads a book's cloud notes for a BookNoteListFragment, deletes single notes after a confirmation
 * dialog, and reports the outcome back as an activity result. onCreate takes the book id from the
 * arguments. onViewCreated shows a cancellable progress dialog and posts loadTask 800 ms later.
 * loadTask's restoreBook request answers through loadCallback, which fills bookInfo and, when none
 * was passed in, noteBook. Deletions raise deleted and deleteCount, which sendResult puts into the
 * result Intent with noteBook and bookUuid.
 */
package app.torvenor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.cloud.BaseCloudTask;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;
import app.cloud.model.BookNoteCollector;
import app.cloud.model.NotesCallback;

import java.io.Serializable;
import java.util.ArrayList;

public class BookNoteListPresenter extends FragmentPresenter<BookNoteListFragment>
{
	public static final String MAX_COUNT_KEY = "maxCount";
	public static final String SUPPORT_ENTRANCE_KEY = "supportEntrance";

	/**
	 * Comes from the "NoteBook" argument or, failing that, is built from bookInfo after the first
	 * successful load. It stays null until one of those happens, and sendResult then leaves it
	 * out.
	 */
	public NoteBook noteBook = null;
	public String bookUuid = "";

	/**
	 * 操作是否有删除笔记
	 */
	public boolean deleted = false;

	/**
	 * 删除书籍笔记个数
	 */
	public int deleteCount = 0;

	public BookNoteCollector bookInfo;

	public String bookName;

	/**
	 * Held so the progress dialog's cancel can abort the restoreBook request; only that cancel
	 * clears it.
	 */
	public BaseCloudTask pendingRequest;

	public NotesCallback loadCallback = new NotesCallback()
	{
		@Override
		public void onSuccess(final ArrayList l)
		{
			APP.hideProgressDialog();

			if (isViewAttached())
			{
				// The result is applied on the view's handler. The inner null check is needed
				// because the fragment may be gone by the time the Runnable runs.
				getView().getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// Only the first element of the result list is used, as the book's
						// collected notes.
						bookInfo = (BookNoteCollector) l.get(0);
						if (noteBook == null)
							buildNoteBook();

						if (getView() != null)
							getView().showBookInfo(bookInfo);

					}
				});
			}
		}

		@Override
		public void onError(int error)
		{
			APP.showToast(R.string.tip_net_error);
			APP.hideProgressDialog();
		}
	};

	public Runnable loadTask = new Runnable()
	{
		@Override
		public void run()
		{
			pendingRequest = CloudManager.getInstance().restoreBook(bookUuid, loadCallback);
		}
	};

	public BookNoteListPresenter(BookNoteListFragment fragment)
	{
		super(fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getView().getArguments();
		if (arguments != null)
		{
			// A serialized NoteBook takes precedence. Only without one is the plain "BookUuid"
			// string read, and bookName then stays null.
			Serializable sNoteBook = arguments.getSerializable("NoteBook");
			if (sNoteBook != null)
			{
				noteBook = (NoteBook) sNoteBook;
				bookUuid = noteBook.mUnique;
				bookName = noteBook.mBookName;
			}
			else
				bookUuid = arguments.getString("BookUuid");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (getView() != null && getView().getHandler() != null)
		{
			APP.showProgressDialog(APP.getString(R.string.cloud_load_my_notebook),
					new APP.ProgressCancelListener()
					{
						@Override
						public void onCancel(Object target)
						{
							if (isViewAttached())
							{
								// A cancel within the 800 ms delay removes loadTask, so the
								// request never starts. After that, the stored task is cancelled
								// instead.
								getView().getHandler().removeCallbacks(loadTask);
								if (pendingRequest != null)
								{
									pendingRequest.cancel();
									pendingRequest = null;
								}

							}
						}
					}, null);
			getView().getHandler().postDelayed(loadTask, 800);
		}
	}

	/**
	 * Copies the loaded fields into a new NoteBook keyed by bookUuid. Bookmark and note counts
	 * fall back to 0 when their lists are null or empty, so a book with 3 highlights and no
	 * bookmark list gets mNotenums 3 and mMarknums 0.
	 */
	private void buildNoteBook()
	{
		noteBook = new NoteBook();
		noteBook.mUnique = bookUuid;
		noteBook.mBookName = bookInfo.md5;
		noteBook.mBookType = bookInfo.sortOrder;
		noteBook.mLastUpdateTime = bookInfo.lastModified;
		noteBook.mMarknums =
				bookInfo.bookmarks == null ? 0 : bookInfo.bookmarks.size();
		noteBook.mNotenums =
				bookInfo.highlights == null || bookInfo.highlights.size() <= 0 ? 0 :
						bookInfo.highlights.size();
		noteBook.mReadpercent = bookInfo.progress;
		noteBook.mReadpostion = bookInfo.title;
	}

	/**
	 * Highlights are keyed by bookInfo.md5 plus start and end positions, and other notes by
	 * their own unique. Both bookInfo and noteBook must be set, which means a load has finished.
	 */
	public void deleteNote(final LocalIdeaBean note)
	{
		String unique = "";
		if (note instanceof BookHighLight)
			unique = CloudBookUtils.buildKey(bookInfo.md5, note.positionS, note.positionE);
		else
			unique = note.getUnique();
		final ArrayList<String> notes = new ArrayList<>();
		notes.add(unique);

		APP.showDialog(APP.getString(R.string.notes_delete),
				APP.getString(R.string.cloud_my_notebook_delete), new IDefaultFooterListener()
				{
					@Override
					public void onEvent(int which, Object arg)
					{
						// Only EVENT_RIGHT starts the delete. Any other choice does nothing.
						if (which == AlertDialogController.EVENT_RIGHT)
						{
							// 2 for highlights, 3 for other notes
							int type;
							if (note instanceof BookHighLight)
							{
								type = 2;
							}
							else
							{
								type = 3;
							}
							// The delete is sent for the single key built above, under
							// noteBook.mUnique, so noteBook must be non-null here.
							CloudManager.getInstance().deleteBooks(type, noteBook.mUnique, notes, new NotesCallback()
							{
								@Override
								public void onSuccess(ArrayList l)
								{
									// Counters change only while the view is attached; two
									// successful deletes give deleteCount 2 and deleted true.
									if (isViewAttached())
									{
										APP.showToast(R.string.delete_bookNote_SUCC);
										deleted = true;
										deleteCount++;
										getView().removeNote(note);
										APP.hideProgressDialog();
									}
								}

								@Override
								public void onError(int error)
								{
									APP.showToast(R.string.tip_net_error);
									APP.hideProgressDialog();
								}
							});
						}
					}
				}, null);
	}

	/**
	 * While the view is attached, sets result code 5 with BookUuid, ActionDel and DelCount. The
	 * NoteBook extra is added only when one exists.
	 */
	public void sendResult()
	{
		if (isViewAttached())
		{
			Intent data = new Intent();
			if (noteBook != null)
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("NoteBook", noteBook);
				data.putExtras(bundle);
			}
			data.putExtra("BookUuid", bookUuid);
			data.putExtra("ActionDel", deleted);
			LOG.D("YY", deleteCount + "");
			data.putExtra("DelCount", deleteCount);
			getView().setResult(5, data);
		}
	}

	public void removeDialogListener()
	{
		APP.removeOnDialogEventListener();
	}
}
