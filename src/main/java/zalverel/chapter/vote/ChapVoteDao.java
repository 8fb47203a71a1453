/*
 * Static facade over the ChapVoteDb singleton for two kinds of records: per-chapter vote records
 * (isChapterVoted, queryVote, saveVote, isVoteRangeComplete) and failed-vote entries, which
 * loadAllVotesByBook reads through queryAllFailVotes and which updateVoteStatus, deleteVote and
 * removeVotes write or delete. Each method fetches ChapVoteDb.getInstance() itself, so all calls
 * share one store; initTables opens it and creates the tables named chapVote and failvote when
 * they are absent. Methods that read cursors close them in finally and turn read errors into
 * false, an empty or partial map, or null.
 */
package zalverel.chapter.vote;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import app.localstore.ChapVoteDb;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapVoteDao {
    /**
     * @param bookId       书籍id
     * @param chapterIndex 章节序列
     * @return 章节是否已点赞成功
     */
    public static boolean isChapterVoted(String bookId, int chapterIndex) {
        // The chapter index is passed to isChapVoted in its decimal string form.
        return ChapVoteDb.getInstance().isChapVoted(bookId, String.valueOf(chapterIndex));
    }


    /**
     * 判断[当前阅读章节号-2，当前阅读章节号+2]的范围内是否均已请求过点赞数据
     *
     * @param bookId       书籍Id
     * @param chapterIndex 当前阅读的章节索引
     * @return 范围内均已请求过点赞数据，返回true, 否则返回false
     */
    public static boolean isVoteRangeComplete(String bookId, int chapterIndex) {
        // The window is the current chapter plus or minus 2, with the lower end clamped to 1:
        // chapterIndex 2 gives 1..4 and expects 4 rows, while chapterIndex 10 gives 8..12 and
        // expects 5.
        int startIndex = chapterIndex - 2 > 1 ? chapterIndex - 2 : 1;
        int endIndex = chapterIndex + 2;
        Cursor cur = ChapVoteDb.getInstance().countChapVotes(bookId, startIndex, endIndex);
        // A null cursor counts as an incomplete range.
        if (cur == null) {
            return false;
        }
        try {
            if (cur.moveToFirst()) {
                // The range is complete only when the count in the first column of the first row
                // equals the window size; an empty cursor or a read error also yields false.
                return cur.getInt(0) == (endIndex - startIndex + 1);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            Util.close(cur);
        }
        return false;
    }

    /**
     * 创建相应的表
     */
    public static void initTables() {
        // The store is opened first, because isTBExist and execSQL below run against it.
        ChapVoteDb.getInstance().open();
        if (!ChapVoteDb.getInstance().isTBExist("chapVote")) {
            ChapVoteDb.getInstance().execSQL(ChapVoteDb.getInstance().getChapVoteCreateSql());
        }
        if (!ChapVoteDb.getInstance().isTBExist("failvote")) {
            ChapVoteDb.getInstance().execSQL(ChapVoteDb.getInstance().getFailVoteCreateSql());
        }
    }

    /**
     * Exposes the shared database so that callers such as saveVotesFromJson can wrap several
     * saveVote calls in one transaction.
     */
    public static SQLiteDatabase getWritableDb() {
        return ChapVoteDb.getInstance().getDatabase();
    }

    public static void saveVote(ChapterVote vote) {
        ChapVoteDb.getInstance().saveChapVote(vote);
    }

    /**
     * 查询所有的失败后留下的点赞章节数据，按照书籍分类
     *
     * @return 返回map key为 书籍的id，value为 书籍对应的点赞信息
     */
    public static Map<String, List<ChapterVoteItem>> loadAllVotesByBook() {
        ArrayMap<String, List<ChapterVoteItem>> maps = new ArrayMap<String, List<ChapterVoteItem>>();
        Cursor cursor = ChapVoteDb.getInstance().queryAllFailVotes();
        if (cursor == null) {
            return maps;
        }
        try {
            // Any exception ends the loop, and the books grouped so far are returned; a null
            // cursor gives an empty map.
            while (cursor.moveToNext()) {
                ChapterVoteItem voteItem = new ChapterVoteItem();
                voteItem.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                voteItem.chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
                voteItem.isVoted = cursor.getInt(cursor.getColumnIndex("isVoted"));
                List<ChapterVoteItem> voteItems = null;
                // The first row of a book creates its list; for later rows put stores the same
                // list again.
                if (maps.containsKey(voteItem.bookId)) {
                    voteItems = maps.get(voteItem.bookId);
                } else {
                    voteItems = new ArrayList<ChapterVoteItem>();
                }
                voteItems.add(voteItem);
                maps.put(voteItem.bookId, voteItems);
            }
        } catch (Exception e) {

        } finally {
            Util.close(cursor);
        }

        return maps;
    }

    /**
     * Delegates to reopenDatabase on the shared store; saveVotesFromJson calls it before rewriting
     * a chapter range.
     */
    public static void clearVotes() {
        ChapVoteDb.getInstance().reopenDatabase();
    }

    /**
     * 根据书籍和索引查询对应的每条章节点赞数据
     */
    public static ChapterVote queryVote(String bookId, String chapIndex) {
        ChapterVote vote = null;
        Cursor c = ChapVoteDb.getInstance().queryChapVote(bookId, chapIndex);
        try {
            // Only the first matching row is read, and when there is no row the method returns
            // null.
            if (c.moveToFirst()) {
                vote = new ChapterVote();
                // Column reads are guarded separately: a failure, such as startTime text that
                // Long.parseLong rejects, leaves the fields read so far set and the rest at
                // defaults, and the partly filled object is still returned.
                try {
                    vote.bookId = c.getString(c.getColumnIndex("bookId"));
                    vote.chapIndex = c.getInt(c.getColumnIndex("chapIndex"));
                    vote.voteCount = c.getInt(c.getColumnIndex("voteCount"));
                    vote.expire = c.getInt(c.getColumnIndex("expire"));
                    vote.isShow = c.getInt(c.getColumnIndex("isShow"));
                    vote.startTime = Long.parseLong(c.getString(c.getColumnIndex("startTime")));
                    // The voted state is stored as an int, and only 1 maps to true.
                    vote.isVoted = c.getInt(c.getColumnIndex("isVoted")) == 1;
                } catch (Throwable e) {

                }
            }
        } catch (Throwable ex) {

        } finally {
            Util.close(c);
        }
        return vote;
    }

    /**
     * 更新章节的点赞状态
     */
    public static void updateVoteStatus(String bookId, String chapIndex, String isVoted) {
        // Records the state through saveFailVote rather than through the per-chapter vote records.
        ChapVoteDb.getInstance().saveFailVote(bookId, chapIndex, isVoted);
    }

    public static void deleteVotesForBook(String bookId) {
        ChapVoteDb.getInstance().deleteChapVotes(bookId);
    }

    /**
     * Removes one failed-vote entry, identified by book and chapter key.
     */
    public static void deleteVote(String bookId, String chapIndex) {
        ChapVoteDb.getInstance().deleteFailVote(bookId, chapIndex);
    }

    /**
     * Removes a book's failed-vote entries for every chapter key in keys.
     */
    public static void removeVotes(String bookId, List<String> keys) {
        ChapVoteDb.getInstance().deleteFailVotes(bookId, keys);
    }
}
