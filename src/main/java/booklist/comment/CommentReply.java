/*
 * Comment reply with a level, text and two lists of nested replies.
 */
package booklist.comment;

import java.util.ArrayList;

public class CommentReply extends BaseComment {

    public int level;
    public String text;

    public ArrayList<CommentReply> children = new ArrayList<>();


    public ArrayList<CommentReply> subReplies = new ArrayList<>();

}
