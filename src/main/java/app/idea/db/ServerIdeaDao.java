/*
 * Stores ideas pulled from the server in the serverIdea table of the idea database and reads them
 * back, keyed by book, chapter, group id and a paid/percent flag. getContentValue and getBean map
 * a TopicIdea to a row and back; they reuse idea fields, so ideaType carries the book id and
 * replyCount carries the chapter id. Each query builds SQL text, runs it through getDataBase(),
 * and turns every cursor row into a TopicIdea with getBean; queryChapterMap also nests the rows by
 * chapter and then by group. Queries and deletes catch and log exceptions from the database call
 * instead of throwing them.
 */
package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter.Field;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.idea2.TopicIdea;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器想法
 * 保存服务器下拉的想法
 */
public class ServerIdeaDao extends AbsDAO<TopicIdea> {
    /**
     * Created once when the class loads; getInstance returns this same object every time.
     */
    public static ServerIdeaDao instance = new ServerIdeaDao();

    public static ServerIdeaDao getInstance() {
        return instance;
    }

    public static final String TABLE_NAME_SERVERIDEA = "serverIdea";

    // //////定义字段///////
    public static final String BOOK_ID = "bookId";
    /**
     * These column names are used both in the schema from getTableColumn and in the hand-built SQL
     * below, so renaming one changes both the table layout and every query that uses it.
     */
    public static final String CHAPTER_ID = "chapterId";
    public static final String GROUP_ID = "groupid";
    public static final String CIRCLE_ID = "circleid";
    public static final String TOPIC_ID = "topicId";
    public static final String CONTENT = "content";
    public static final String NICK_NAME = "nickName";
    public static final String USER_ID = "userId";
    /**
     * Stored inverted: 0 means percentFlag is true and 1 means false. The fromBuy and payflag
     * arguments below select 0 when true.
     */
    public static final String IS_PERCENT = "isPercent";
    public static final String UNIQUE_CHECK = "uniquecheck";
    public static final String AVATAR = "avatar";
    public static final String AVATAR_FRAME = "avatarFrame";
    public static final String EXT1 = "ext1";
    public static final String EXT2 = "ext2";

    @Override
    public ArrayList<Field> getTableColumn() {
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(new Field("_id", "integer primary key autoincrement"));
        fields.add(new Field(BOOK_ID, "integer"));
        fields.add(new Field(CHAPTER_ID, "integer"));
        // Group ids are stored as doubles, read with getDouble and compared as numbers in the
        // range and equality queries.
        fields.add(new Field(GROUP_ID, "DOUBLE(0, 17)"));
        fields.add(new Field(CIRCLE_ID, "text"));
        fields.add(new Field(TOPIC_ID, "text"));
        fields.add(new Field(CONTENT, "text"));
        fields.add(new Field(NICK_NAME, "text"));
        fields.add(new Field(USER_ID, "text"));
        fields.add(new Field(IS_PERCENT, "integer"));
        fields.add(new Field(UNIQUE_CHECK, "text"));
        fields.add(new Field(AVATAR, "text"));
        fields.add(new Field(EXT1, "text"));//楼层信息
        fields.add(new Field(EXT2, "text"));//框
        return fields;
    }

    @Override
    public String getIndexSql() {
        // Builds a composite index named serverIdea_bookId_isPercent on (bookId, isPercent), the
        // two columns that every query and most deletes filter on.
        StringBuilder sb = new StringBuilder();
        //后面的是索引的字段
        sb.append("CREATE INDEX IF NOT EXISTS ").append(getTableName()).append("_").append(BOOK_ID)
                .append("_").append(IS_PERCENT).append(" ON ")
                .append(getTableName()).append("(").append(BOOK_ID).append(",").append(IS_PERCENT)
                .append(")");
        return sb.toString();
    }

    @Override
    public long update(TopicIdea object) {
        return 0;
    }

    @Override
    public long delete(TopicIdea object) {
        return 0;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME_SERVERIDEA;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return IdeaDbAdapter.getInstance();
    }

    /**
     * The book id is read from ideaType and the chapter id from replyCount, mirroring getBean, so
     * both methods must change together.
     */
    @Override
    public ContentValues getContentValue(TopicIdea value) {
        ContentValues cv = new ContentValues();
        cv.put(BOOK_ID, value.ideaType);
        cv.put(CHAPTER_ID, value.replyCount);// 这里保存的是章节的id
        cv.put(GROUP_ID, value.groupId);
        cv.put(USER_ID, value.userId);
        cv.put(CIRCLE_ID, value.circle_id);
        cv.put(TOPIC_ID, value.topic_id);
        cv.put(CONTENT, value.remark);
        cv.put(NICK_NAME, value.nickName);
        cv.put(UNIQUE_CHECK, value.unique);
        cv.put(AVATAR, value.userIcon);
        // true becomes 0 and false becomes 1, the reverse of the usual boolean mapping; getBean
        // undoes it by testing for 0.
        cv.put(IS_PERCENT, value.percentFlag ? 0 : 1);
        cv.put(EXT1, value.floor);// 楼层
        // userInfo is dereferenced without a check, so the idea passed in must have a non-null
        // userInfo.
        cv.put(EXT2, value.userInfo.toJson()); // 头像框
        return cv;
    }

    /**
     * Columns are found by name, so the method works with any select that returns them all, as
     * select * does. It writes into idea.userInfo, so it relies on a new TopicIdea already holding
     * a userInfo object.
     */
    @Override
    public TopicIdea getBean(Cursor c) {
        TopicIdea idea = new TopicIdea();
        int index = c.getColumnIndex(BOOK_ID);
        idea.ideaType = c.getInt(index);
        index = c.getColumnIndex(CHAPTER_ID);
        idea.replyCount = c.getInt(index);
        index = c.getColumnIndex(GROUP_ID);
        idea.groupId = c.getDouble(index);
        index = c.getColumnIndex(TOPIC_ID);
        idea.topic_id = c.getString(index);
        index = c.getColumnIndex(CONTENT);
        idea.remark = c.getString(index);
        index = c.getColumnIndex(NICK_NAME);
        idea.nickName = c.getString(index);

        index = c.getColumnIndex(USER_ID);
        idea.userId = c.getString(index);
        index = c.getColumnIndex(UNIQUE_CHECK);
        idea.unique = c.getString(index);
        index = c.getColumnIndex(AVATAR);
        idea.userIcon = c.getString(index);
        index = c.getColumnIndex(EXT2);
        String ext2 = c.getString(index);
        // The stored JSON is handed to setAvatarFrame. The lines below then copy liked, likeNum,
        // author, vip, level and vipStatus from userInfo onto the idea, so they reflect whatever
        // userInfo holds after this call.
        idea.userInfo.setAvatarFrame(ext2);

        index = c.getColumnIndex(CIRCLE_ID);
        idea.circle_id = c.getString(index);
        index = c.getColumnIndex(IS_PERCENT);
        // 0 maps back to true, matching the inverted write in getContentValue.
        idea.percentFlag = c.getInt(index) == 0;

        index = c.getColumnIndex(EXT1);
        idea.floor = c.getInt(index);

        idea.liked = idea.userInfo.liked;
        idea.likeNum = idea.userInfo.likeNum;
        idea.isAuthor = idea.userInfo.author;
        idea.is_vip = idea.userInfo.vip;
        idea.level = idea.userInfo.level;
        idea.userVipStatus = idea.userInfo.vipStatus;

        return idea;
    }

    /**
     * Returns chapter id → (group id → ideas) for one book and flag. A single pass works only
     * because rows arrive sorted by chapter and then by group. For example, rows
     * (5,1.0),(5,1.0),(5,2.0),(7,1.0) give {5:{1.0:[a,b],2.0:[c]},7:{1.0:[d]}}.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>> queryChapterMap(int bookId,
                                                                                                       boolean fromBuy, Integer... chapterList) {
        // No chapters means null, not an empty map, so callers must check for null.
        if (chapterList == null || chapterList.length == 0) {
            return null;
        }
        StringBuffer chapterBuffer = new StringBuffer();
        chapterBuffer.append("(");
        for (int i = 0; i < chapterList.length; i++) {
            chapterBuffer.append(chapterList[i]);
            chapterBuffer.append(",");
        }
        // Removes the comma after the last id, so 3 and 9 become "(3,9)".
        chapterBuffer.deleteCharAt(chapterBuffer.length() - 1);
        chapterBuffer.append(")");
        StringBuilder sb1 = new StringBuilder();
        sb1.append("select * from ").append(getTableName()).append(" where ").append(BOOK_ID)
                .append("=").append(bookId).append(" and ").append(IS_PERCENT).append("=")
                .append(fromBuy ? 0 : 1).append(" and ").append(CHAPTER_ID).append(" in ")
                .append(chapterBuffer.toString()).append(" order by ").append(CHAPTER_ID)
                .append(",").append(GROUP_ID);
        Cursor cursor = null;
        int preChapterId = -1;
        double preGroupId = -1;
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>> result = null;
        ConcurrentHashMap<Double, ArrayList<TopicIdea>> groupMap = null;
        ArrayList<TopicIdea> groupList = null;
        try {
            cursor = getDataBase().rawQuery(sb1.toString(), null);
            result = new ConcurrentHashMap<>();
            while (cursor.moveToNext()) {
                TopicIdea idea = getBean(cursor);
                // A new chapter id starts a fresh group map; replyCount holds the chapter id here.
                if (preChapterId != idea.replyCount) {
                    preChapterId = idea.replyCount;
                    groupMap = new ConcurrentHashMap<>();
                    result.put(idea.replyCount, groupMap);
                    // 新章节必须新建分组
                    groupList = null;
                }
                // groupList is null right after a chapter change, so the first group of a new
                // chapter gets its own list even if its id equals the last group id of the
                // previous chapter.
                if (groupList == null || preGroupId != idea.groupId) {
                    preGroupId = idea.groupId;
                    groupList = new ArrayList<>();
                    groupMap.put(idea.groupId, groupList);
                }
                groupList.add(idea);
            }
        } catch (Exception e) {
            // If rawQuery throws, result is still null; a failure during iteration returns the
            // rows mapped so far.
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return result;

    }

    /**
     * 根据章节id和组id范围查询
     */
    public ArrayList<TopicIdea> queryByGroupRange(int bookId, Integer chapterId, Double startGroupId, Double endGroupId) {
        // Any null argument returns null without touching the database.
        if (chapterId == null || startGroupId == null || endGroupId == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Only rows with isPercent 0 are read, and both ends of the group range are inclusive, so
        // start 1.0 and end 3.0 match 1.0, 2.0 and 3.0.
        sb.append("select * from ").append(getTableName()).append(" where ").append(BOOK_ID)
                .append(" = ").append(bookId).append(" and ").append(IS_PERCENT).append("=")
                .append(0).append(" and ").append(CHAPTER_ID).append("=").append(chapterId)
                .append(" and ").append(GROUP_ID).append(">=").append(startGroupId)
                .append(" and ").append(GROUP_ID).append("<=").append(endGroupId);
        return queryIdeas(sb.toString());
    }

    public void deleteByGroupRange(int bookId, boolean payflag, int chapterId,
                                   Double startGroupId, Double endGroupId) {
        if (startGroupId == null || endGroupId == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Unlike queryByGroupRange, the lower bound is excluded here: start 1.0 and end 3.0 delete
        // groups 2.0 and 3.0 but keep 1.0.
        sb.append("delete from ").append(getTableName()).append(" where ").append(BOOK_ID)
                .append("=").append(bookId).append(" and ").append(IS_PERCENT).append("=")
                .append(payflag ? 0 : 1).append(" and ").append(CHAPTER_ID)
                .append(" = ").append(chapterId).append(" and ").append(GROUP_ID).append("> ")
                .append(startGroupId).append(" and ").append(GROUP_ID)
                .append("<= ").append(endGroupId);
        try {
            getDataBase().execSQL(sb.toString());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 根据章节id和组id查询
     */
    public ArrayList<TopicIdea> queryByGroup(int bookId, Integer chapterrId, Double groupId) {
        if (chapterrId == null || groupId == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Only rows with isPercent 1 are read, and the group must equal groupId exactly as a
        // double.
        sb.append("select * from ").append(getTableName()).append(" where ").append(BOOK_ID)
                .append(" = ").append(bookId).append(" and ").append(IS_PERCENT).append("=")
                .append(1).append(" and ").append(CHAPTER_ID).append("=").append(chapterrId)
                .append(" and ").append(GROUP_ID).append("=").append(groupId.doubleValue());
        return queryIdeas(sb.toString());
    }

    /**
     * Deletes the rows of one group in one chapter for the given flag; a null group id does
     * nothing.
     */
    public void deleteByGroupId(int bookId, boolean fromBuy, int chptId, Double signId) {
        if (signId == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(getTableName()).append(" where ").append(BOOK_ID)
                .append("=").append(bookId).append(" and ").append(IS_PERCENT).append("=")
                .append(fromBuy ? 0 : 1).append(" and ").append(CHAPTER_ID).append(" = ")
                .append(chptId).append(" and ").append(GROUP_ID).append(" = ").append(signId);
        try {
            getDataBase().execSQL(sb.toString());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Returns null if rawQuery throws, an empty list when no rows match, and the rows read so far
     * if a later row fails.
     */
    private ArrayList<TopicIdea> queryIdeas(String sql) {
        ArrayList<TopicIdea> ideas = null;
        Cursor cursor = null;

        try {
            cursor = getDataBase().rawQuery(sql, null);
            ideas = new ArrayList<TopicIdea>();
            while (cursor.moveToNext()) {
                TopicIdea idea = getBean(cursor);
                ideas.add(idea);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return ideas;
    }

    /**
     * Removes every row of the book, whatever its chapter or flag.
     */
    public void deleteByBookId(int bookId) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(getTableName()).append(" where ")
                .append(BOOK_ID).append("=").append(bookId);
        try {
            getDataBase().execSQL(sb.toString());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds))
            return;
        StringBuilder sb = new StringBuilder();
        // bookIds goes into the SQL as given, so it must already be a comma-separated list of
        // numbers; "3,8" becomes "bookId in (3,8)".
        sb.append("delete from ").append(getTableName()).append(" where ").append(BOOK_ID).append(" in (").append(bookIds).append(")");
        try {
            getDataBase().execSQL(sb.toString());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Deletes the listed chapters of one book for one flag; null ids in the list are skipped when
     * the in-list is built.
     */
    public void deleteChapters(int bookId, boolean payflag, ArrayList<Integer> chapterIds) {
        if (chapterIds == null || chapterIds.size() == 0) {
            return;
        }

        StringBuffer chapterBuffer = new StringBuffer();
        chapterBuffer.append("(");
        for (int i = 0; i < chapterIds.size(); i++) {
            Integer id = chapterIds.get(i);
            if (id != null) {
                chapterBuffer.append(id);
                chapterBuffer.append(",");
            }
        }
        chapterBuffer.deleteCharAt(chapterBuffer.length() - 1);
        chapterBuffer.append(")");

        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(getTableName()).append(" where ")
                .append(BOOK_ID).append("=").append(bookId).append(" and ")
                .append(IS_PERCENT).append("=").append(payflag ? 0 : 1).append(" and ")
                .append(CHAPTER_ID).append(" in ").append(chapterBuffer.toString());
        try {
            getDataBase().execSQL(sb.toString());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

    }

    /**
     * Keeps only the listed chapters of the book and deletes rows for any other chapter, for both
     * flag values, since isPercent is not in the condition.
     */
    public void deleteChaptersNotIn(int catalogId, ArrayList<Integer> chaplist) {
        if (chaplist == null || chaplist.size() == 0) {
            return;
        }
        StringBuffer chapterBuffer = new StringBuffer();
        chapterBuffer.append("(");
        for (int i = 0; i < chaplist.size(); i++) {
            Integer id = chaplist.get(i);
            if (id != null) {
                chapterBuffer.append(id);
                chapterBuffer.append(",");
            }
        }
        chapterBuffer.deleteCharAt(chapterBuffer.length() - 1);
        chapterBuffer.append(")");
        StringBuilder sb = new StringBuilder();
        // A list [2,4] deletes every row of that book whose chapter is neither 2 nor 4.
        sb.append("delete from ").append(getTableName()).append(" where ")
                .append(BOOK_ID).append("=").append(catalogId).append(" and ")
                .append(CHAPTER_ID).append(" not in ").append(chapterBuffer.toString());
        try {
            getDataBase().execSQL(sb.toString());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }
}
