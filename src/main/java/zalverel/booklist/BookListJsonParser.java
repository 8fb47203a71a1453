/*
 * Turns server JSON for book lists into bean objects: list headers, book entries, supplementary
 * books, comments and nested reply threads. Comments and replies share fillCommentBase for their
 * common fields, and parseComment, parseReplyList and parseCommentThread all build on it, so a
 * change there affects all three. Several methods absorb exceptions and report failure as null.
 * Optional keys fall back to the org.json defaults of empty string or zero.
 */
package zalverel.booklist;

import android.text.TextUtils;

import com.torbedor.iReader.online.ui.booklist.detail.AbsBeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetailBook;
import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;
import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook2;
import com.torbedor.iReader.tools.LOG;

import booklist.comment.BaseComment;
import booklist.comment.CommentItem;
import booklist.comment.CommentReply;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListJsonParser {

    /**
     * Builds one list that holds all hot entries followed by all new entries, with each section's
     * count kept alongside. Inserting at hotList.size() places the new items directly after the
     * hot ones, so 3 hot and 2 new items land at indexes 0–2 and 3–4.
     */
    public static ReplenishBookList parseNewAndHotPage(JSONObject jo){
        JSONObject newJson = jo.optJSONObject("new");
        int mNewCount = newJson.optInt("count");
        ArrayList<BeanReplenishBook2> newList = parseReplenishBook2List(newJson.optJSONArray("list"));
        JSONObject hotJson = jo.optJSONObject("hot");
        int mHotCount = hotJson.optInt("count");
        ArrayList<BeanReplenishBook2> hotList = parseReplenishBook2List(hotJson.optJSONArray("list"));
        ReplenishBookList list = new ReplenishBookList();
        list.hotCount = mHotCount;
        list.newCount = mNewCount;
        list.items.addAll(hotList);
        list.items.addAll(hotList.size(), newList);
        return list;
    }

    /**
     * 将书本列表的JSON数组解析成BeanDetailBook列表
     */
    public static ArrayList<AbsBeanDetail> parseBookDetails(JSONArray jo) {
        // The result is null for a null array or any parse failure, an empty list for an empty
        // array, and otherwise one BeanDetailBook per element, in order.
        ArrayList<AbsBeanDetail> temp = null;
        try {
            if (jo != null && jo.length() > 0) {
                JSONObject jsonObject;
                BeanDetailBook tempDetail;
                ArrayList<AbsBeanDetail> parsed = new ArrayList<AbsBeanDetail>();
                for (int i = 0; i < jo.length(); i++) {
                    tempDetail = new BeanDetailBook();
                    // getJSONObject throws on a non-object element. Because temp is set only after
                    // the loop, that leaves the whole result null.
                    jsonObject = jo.getJSONObject(i);
                    tempDetail.mBookIntruduce = jsonObject
                            .optString("description");
                    tempDetail.mIsISBN = jsonObject.optString("is_isbn");
                    tempDetail.mBookName = jsonObject.optString("name");
                    tempDetail.mAuthor = jsonObject.optString("author");
                    tempDetail.mReferee =
                            jsonObject.optString("description","");
                    tempDetail.mBookCoverUrl = jsonObject.optString("cover");
                    // A missing "like" becomes 0.
                    tempDetail.mLikeNumber = jsonObject.optInt("like",0);
                    tempDetail.mBookId = jsonObject.optString("id");
                    tempDetail.mCanAddShelf = jsonObject.optString("can_add_bookshelf");
                    parsed.add(tempDetail);
                }
                temp = parsed;
            } else if(jo != null && jo.length() == 0){
              temp = new ArrayList<AbsBeanDetail>();
            }
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * 解析书单的头部信息
     */
    public static BeanDetail parseBookListDetail(JSONObject jo) {
        // Any exception makes the whole header null. That includes a missing "tags" key, because
        // getJSONArray throws for it.
        try {
            BeanDetail book = new BeanDetail();
            book.mBeanUpdate.mId = jo.optString("id");
            book.mUpdateTime = jo.optString("update_time");
            book.mBeanUpdate.mDescription = jo.optString("description");
            book.mCommentNum = jo.optInt("comment_num");
            book.mBeanUpdate.mTotalRepNum = jo.optInt("total");
            book.mUserNick = jo.optString("user_nick");
            book.mCreateTime = jo.optString("create_time");
            book.mBeanUpdate.mName = jo.optString("name");
            book.mFavNum = jo.optInt("fav_num");
            book.mUserLevel = jo.optInt("user_level");
            book.mBeanUpdate.mTotalBookCount = jo.optInt("count");
            book.mLikeNum = jo.optInt("like");
            book.mType = jo.optInt("type");
            book.mUserName = jo.optString("user_name");
            book.mLikeAble = jo.optString("likable");
            book.mFavAble = jo.optString("favorite_able");
            book.mAvatarUrl = jo.optString("avatar");
            book.mStatus = jo.optString("status");
            book.mBeanUpdate.mCanAdd = jo.optString("can_add");
            book.mBeanUpdate.mIsPublic = jo.optString("is_public");
            JSONArray jsonArray = jo.getJSONArray("tags");
            if (jsonArray != null) {
                // Appends each non-empty tag followed by the separator and skips empty tags. The
                // first appended text therefore starts at index 0, and any separator sits at a
                // positive index.
                final int LENGTH = jsonArray.length();
                final String LETTER = "、 ";
                StringBuilder builder = new StringBuilder();
                String temp;
                for (int i = 0; i < LENGTH; i++) {
                    temp = jsonArray.getString(i);
                    if (!TextUtils.isEmpty(temp)) {
                        builder.append(temp + LETTER);
                    }
                }
                // When at least one tag was added, the character at the start of the last
                // separator is removed. For tags "a" and "b" the builder holds "a、 b、 " and loses
                // the final "、".
                if(builder.indexOf(LETTER) > 0){
                    builder.deleteCharAt(builder.lastIndexOf(LETTER));
                }
                book.mTag = builder.toString();
            }
            return book;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * 将评论信息列表转化成CommentItem列表
     */
    public static ArrayList<CommentItem> parseCommentList(JSONArray jsonArray) {
        // A null array gives null, and one bad element makes the whole result null rather than a
        // partial list. A null entry can come only from parseComment failing on that element.
        ArrayList<CommentItem> commentDetail = null;
        try {
            if (jsonArray != null) {
                JSONObject jo = null;
                commentDetail = new ArrayList<CommentItem>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jo = jsonArray.getJSONObject(i);
                    commentDetail.add(parseComment(jo));
                }
            }
        } catch (Exception e) {
            commentDetail = null;
        }
        return commentDetail;
    }

    /**
     * 解析带点赞数的补充书.
     */
    public static BeanReplenishBook parseReplenishBookWithNick(JSONObject jo) {
        // Unlike parseReplenishBook, this reads the title from "name" and also takes "like_num",
        // kept as a string that defaults to "0".
        if(jo == null){
            return null;
        }
        BeanReplenishBook temp = new BeanReplenishBook();
        try {
            temp.mAuthor = jo.optString("author");
            temp.mBookId = jo.optString("book_id");
            temp.mBookName = jo.optString("name");
            temp.mNickName = jo.optString("nick_name");
            temp.mCommentId = jo.optString("cmnt_id");
            temp.mLikeNumber = jo.optString("like_num", "0");
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * 解析评论附带的补充书.
     */
    public static BeanReplenishBook parseReplenishBook(JSONObject rJo) {
        if(rJo == null){
            return null;
        }
        BeanReplenishBook temp = new BeanReplenishBook();
        try {
            temp.mAuthor = rJo.optString("author");
            temp.mBookId = rJo.optString("book_id");
            // The title key here is "book_name", not the "name" used by the other replenish
            // parsers.
            temp.mBookName = rJo.optString("book_name");
            temp.mNickName = rJo.optString("nick_name");
            temp.mCommentId = rJo.optString("cmnt_id");
        } catch (Exception e) {
        }
        return temp;
    }
    /**
     * 解析评论和回复共有的部分
     */
    public static void fillCommentBase(final BaseComment bean, final JSONObject o) {
        // Fills the fields shared by comments and replies, then appends each supplementary book to
        // bean.additionBooks, which must already exist.
        bean.userName = o.optString("user_name");
        bean.userNick = o.optString("user_nick");
        bean.time = o.optString("time");
        bean.content = o.optString("content");
        bean.id = o.optString("id");
        JSONArray replenishBooks = o.optJSONArray("addition_books");
        if(replenishBooks != null){
            int length = replenishBooks.length();
            if(length > 0){
                for (int i = 0; i < length; i++) {
                    // A non-object element logs the error and stops the loop. Books appended
                    // before it are kept and the rest are skipped.
                    try {
                        bean.additionBooks.add(parseReplenishBook(replenishBooks.getJSONObject(i)));
                    } catch (JSONException e) {
                        LOG.e(e);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Null input gives null, and any failure discards the partial list and returns null. Each
     * reply gets the base fields, the "parent" text and the "reply_all" value as its level.
     */
    public static ArrayList<CommentReply> parseReplyList(final JSONArray jo)  {
        if (jo == null) {
            return null;
        }
        ArrayList<CommentReply> list = null;
        try {
            list = new ArrayList<CommentReply>();
            for (int i = 0; i < jo.length(); i++) {
                CommentReply detail = new CommentReply();
                final JSONObject o = jo.getJSONObject(i);

                fillCommentBase(detail, o);

                detail.text = o.optString("parent");
                detail.level = o.optInt("reply_all");
                list.add(detail);
            }
        } catch (Exception e) {
            list = null;
        }

        return list;
    }

    /**
     * 解析补充书列表.
     */
    public static ArrayList<AbsBeanDetail> parseReplenishBookList(JSONArray jsonArray) {
        // Null or failing input gives null. Each element goes through parseReplenishBookWithNick.
        ArrayList<AbsBeanDetail> temp = null;
        JSONObject jo = null;
        try {
            if (jsonArray != null) {
                ArrayList<AbsBeanDetail> parsed = new ArrayList<AbsBeanDetail>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jo = jsonArray.getJSONObject(i);
                    parsed.add(parseReplenishBookWithNick(jo));
                }
                temp = parsed;
            }
        } catch (Exception e) {
        }
        return temp;
    }
    /**
     * 解析补充书列表.
     */
    public static ArrayList<BeanReplenishBook2> parseReplenishBook2List(JSONArray jsonArray) {
        // Like parseReplenishBookList, but builds BeanReplenishBook2 items that carry an embedded
        // comment, a numeric like count, an id and a cover. A missing "comment" object leaves
        // mBeanComment null.
        ArrayList<BeanReplenishBook2> temp = null;
        JSONObject jo ;
        try {
            if (jsonArray != null) {
                ArrayList<BeanReplenishBook2> parsed = new ArrayList<BeanReplenishBook2>();
                BeanReplenishBook2 item;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jo = jsonArray.getJSONObject(i);
                    JSONObject commentJo = jo.optJSONObject("comment");
                    item = new BeanReplenishBook2();
                    item.mBeanComment = parseComment(commentJo);
                    item.mAuthor = jo.optString("author");
                    item.mBookId = jo.optString("book_id");
                    item.mBookName = jo.optString("name");
                    item.mNickName = jo.optString("nick_name");
                    item.mCommentId = jo.optString("cmnt_id");
                    item.mLikeNumber = jo.optInt("like_num", 0);

                    item.mId = jo.optString("id");
                    item.mCoverUrl = jo.optString("cover");
                    parsed.add(item);
                }
                temp = parsed;
            }
        }catch (Exception e) {
        }
        return temp;
    }
    /**
     * 获得评论信息
     */
    public static CommentItem parseComment(final JSONObject item) {
        // Returns null for null input or when filling fails. "reply" and "agree" become the reply
        // and like counts and default to 0.
        CommentItem detail = null;
        if (item != null) {
            try {
                detail = new CommentItem();
                fillCommentBase(detail, item);
                detail.replyCount = item.optInt("reply");
                detail.userId = item.optString("avatar");
                detail.likeCount = item.optInt("agree");
                detail.avatarFrame = item.optString("avatarFrame");
            } catch (Exception e) {
                detail = null;
            }
        }
        return detail;
    }

    /**
     * 获得回复一个评论信息
     */
    public static CommentReply parseCommentThread(final JSONObject jo) {
        // Builds a thread root whose children are the recent replies from "reply_list", each with
        // its own nested replies, and whose subReplies come from "parent_info". A null jo, or a
        // failure while reading the recent replies, returns null.
        CommentReply info = new CommentReply();

        try {
            final JSONArray recentReplies = jo.optJSONArray("reply_list");
            if (recentReplies != null) {
                ArrayList<CommentReply> list = new ArrayList<CommentReply>();
                for (int i = 0; i < recentReplies.length(); i++) {
                    CommentReply reply = new CommentReply();
                    final JSONObject o = recentReplies.getJSONObject(i);
                    fillCommentBase(reply, o);

                    reply.level = o.optInt("reply_all");
                    reply.text = o.optString("parent");
                    final JSONArray replyList = o.optJSONArray("reply_list");
                    // Nested replies go through parseReplyList, so a failure there gives that
                    // reply null children without failing the thread.
                    reply.children = parseReplyList(replyList);

                    list.add(reply);
                }
                info.children = list;
            }
        } catch (Exception e) {
            return null;
        }

        final JSONArray _1st_replies = jo.optJSONArray("parent_info");
        // This call sits outside the try, since parseReplyList already returns null for a missing
        // array or a failure.
        info.subReplies = parseReplyList(_1st_replies);
        return info;
    }

}
