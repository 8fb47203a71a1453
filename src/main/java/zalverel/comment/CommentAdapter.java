package zalverel.comment;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import java.util.ArrayList;

import booklist.comment.CommentReply;
import zalverel.booklist.BaseListAdapter;
import zalverel.booklist.BookListUtils;

/**
 * The replies of a book-list comment, one row each: who replied, when and what. Tapping a row
 * opens the reply input for it.
 */
public class CommentAdapter extends BaseListAdapter<CommentReply> {

    public ActivityCommentDetail activity;
    public String bookListId;

    public CommentAdapter(ActivityCommentDetail context, ArrayList<CommentReply> items, String id, String bookListId) {
        super(context, items, id);
        this.activity = context;
        this.bookListId = bookListId;
    }

    /** A loaded page of the comment's thread; the page appends its replies (appendItems). */
    public void addCommentThread(CommentReply thread) {
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.booklist_comment_item, null);
        }
        final CommentReply reply = items.get(position);
        ((AvatartFrameView) view.findViewById(R.id.comment_avatar_iv)).setImageResource(R.drawable.profile_default_avatar);
        ((TextView) view.findViewById(R.id.comment_name_tv)).setText(reply.userNick);
        ((TextView) view.findViewById(R.id.comment_time_tv)).setText(BookListUtils.toDateOnly(reply.time));
        ((TextView) view.findViewById(R.id.comment_content_tv)).setText(reply.getContent());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showReplyInput(reply, position);
            }
        });
        return view;
    }
}
