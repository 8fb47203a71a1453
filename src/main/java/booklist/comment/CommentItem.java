/*
 * List comment with like and reply counts, poster id and avatar frame.
 */
package booklist.comment;

public class CommentItem extends BaseComment {

    public int likeCount;
    public int replyCount;
    public String userId;
    public String avatarFrame;
}
