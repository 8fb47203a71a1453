/*
 * Gathers one book's highlights, bookmarks and ideas into lists that are created on first add.
 * Highlight and idea remarks are normalised and converted from HTML into a formatted field as they
 * are added, while bookmarks are stored as given.
 */
package app.cloud.model;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;

public class BookNoteCollector {

    public String title;
    public String md5;
    public String coverPath;
    public String author;
    public float progress;
    public long lastModified;
    public int sortOrder;

    public ArrayList<BookHighLight> highlights;
    public ArrayList<BookMark> bookmarks;
    public ArrayList<PercentIdeaBean> ideas;

    /**
     * Trims, then strips every newline, carriage return and tab, so " a\nb\t" becomes "ab"; null
     * or empty input gives "".
     */
    private String cleanText(String text) {
        return !TextUtils.isEmpty(text) ? text.trim().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "") : "";
    }

    public void addHighlight(BookHighLight highLight) {
        if (highlights == null) {
            highlights = new ArrayList<BookHighLight>();
        }
        // A null highlight is still appended to the list; only the remark formatting is skipped.
        if (highLight != null) {
            highLight.remarkFormat = ZyEditorHelper.fromHtml(cleanText(highLight.remark));
        }
        highlights.add(highLight);
    }

    public void addBookmark(BookMark bookmark) {
        if (bookmarks == null) {
            bookmarks = new ArrayList<BookMark>();
        }
        bookmarks.add(bookmark);
    }

    public void addIdea(PercentIdeaBean ideaBean) {
        if (ideas == null) {
            ideas = new ArrayList<PercentIdeaBean>();
        }
        if (ideaBean != null) {
            ideaBean.remarkFormat = ZyEditorHelper.fromHtml(cleanText(ideaBean.remark));
        }
        ideas.add(ideaBean);
    }
}
