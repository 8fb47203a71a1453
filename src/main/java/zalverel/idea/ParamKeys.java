/*
 * Holds shared constants: small integer values, a NO_VALUE sentinel and string keys. Nothing in
 * this class uses them itself.
 */
package zalverel.idea;

public class ParamKeys {

    /**
     * The FIRST and SECOND groups reuse the same numbers, so ZERO_FIRST equals ZERO_SECOND and
     * ONE_FIRST equals ONE_SECOND, and code cannot tell them apart by value.
     */
    public static final int ZERO_FIRST = 0;
    public static final int ONE_FIRST = 1;
    public static final int TWO_FIRST = 2;
    public static final int ZERO_SECOND = 0;
    public static final int ONE_SECOND = 1;
    public static final int TWO_SECOND = 2;
    public static final int ONE_THIRD = 1;
    public static final int NO_VALUE = -9999;

    public static final String msgKey = "msg";
    public static final String codeKey = "code";
    public static final String dataKey = "data";
    public static final String remarkKey = "remark";
    public static final String bodyKey = "body";
    public static final String chapterCountsKey = "chapter_counts";
    public static final String scaleKey = "scale";
    public static final String sizeKey = "size";
    public static final String uuidsKey = "uuids";
    public static final String markTimeKey = "marktime";
    /**
     * This key is lowercase "content", while IdeaDialog.contentKey is "Content"; keys are
     * case-sensitive, so the two do not refer to the same entry.
     */
    public static final String contentKey = "content";
    public static final String isAuthorKey = "is_author";
    public static final String userKey = "user";
    public static final String userInfoKey = "user_info";
    public static final String valueKey = "value";
    public static final String nickNameKey = "nick_name";
    public static final String avatarKey = "avatar";
    public static final String avatarFrameKey = "avatarFrame";
    public static final String userVipStatusKey = "userVipStatus";
    public static final String topicIdKey = "topic_id";
    public static final String likeNumKey = "like_num";
    public static final String accessTypeKey = "access_type";
    public static final String isVipKey = "is_vip";
    public static final String likedKey = "liked";
    public static final String queryTypeKey = "queryType";
    public static final String startChapterIdKey = "startChapterId";
    public static final String pageKey = "page";
    public static final String stepKey = "step";
    public static final String fetchDataKey = "fetchData";
    /**
     * chapterIdAltKey and chapterIdKey hold the same string, so either one reads or writes the
     * same entry.
     */
    public static final String chapterIdAltKey = "chapterId";
    public static final String chapterIdKey = "chapterId";
    public static final String chapterNameKey = "chaptername";
    public static final String cdnKey = "cdn";
    public static final String levelKey = "level";
    /**
     * uniqCheckKey and uniqueCheckKey are different strings, "uniq_check" and "uniquecheck", and
     * so name separate entries.
     */
    public static final String uniqCheckKey = "uniq_check";
    public static final String uniqueCheckKey = "uniquecheck";
    public static final String circleIdKey = "circle_id";
    public static final String floorKey = "floor";
    public static final String notesTypeKey = "notesType";
    /**
     * Lowercase "summary" does not match IdeaDialog.summaryKey, which is "Summary".
     */
    public static final String summaryKey = "summary";
    public static final String usrKey = "usr";
    /**
     * "bookId" differs in case from IdeaDialog.bookIdKey ("bookID"), so the two keys are not
     * interchangeable.
     */
    public static final String bookIdKey = "bookId";
    public static final String iconKey = "icon";
    /**
     * Declares two keys in one statement, for the start and end positions.
     */
    public static final String

            positionStartKey = "positionstart",
    positionEndKey = "positionend";
}
