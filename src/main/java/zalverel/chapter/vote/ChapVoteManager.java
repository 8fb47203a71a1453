/*
 * Renders a vote widget patch from a raw template, stores vote counts received as JSON, and
 * resends failed votes. saveVotesFromJson rewrites per-chapter records for a chapter range through
 * ChapVoteDao, inside transactions on the shared database. uploadPendingVotes reads the pending
 * entries grouped by book and posts them as JSON batches through VoteSyncTask. getVoteImagePath
 * picks density-specific image names; buildVotePatch uses them, and ensureVoteResources uses them
 * too, starting a download when either image for the current density is missing.
 */
package zalverel.chapter.vote;

import android.content.res.Resources;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.links.BookShelfRepo;
import app.util2.TemplateRenderer;
import app.util2.NetworkUtil2;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapVoteManager {

    /**
     * The largest number of chapter entries sent in one JSON payload by uploadPendingVotes.
     */
    public static final int BATCH_SIZE = 20;
    /**
     * The cap on pending entries handled in one uploadPendingVotes pass, counted across all books.
     */
    public static final int MAX_VOTE_ITEMS = 2000;

    /**
     * Returns null when the template is missing or empty, or when any step throws; the patch
     * carries the rendered UTF-8 bytes, with empty strings for its first two arguments.
     */
    public static JNIChapterPatchItem buildVotePatch(String bookName, boolean isVoted) {
        Resources res = APP.getAppContext().getResources();
        String voteString = null;
        InputStream is = res.openRawResource(R.raw.chap_vote_template);
        if (is != null) {
            try {
                // 读取字符串
                voteString = Util.readString(is);
                if (!TextUtils.isEmpty(voteString)) {
                    // 读取真实的图片路径
                    String imgPath = ChapVoteManager.getVoteImagePath(isVoted);
                    ArrayMap<String, String> maps = new ArrayMap<String, String>();
                    // Three placeholders are filled: the link, the image path for the given vote
                    // state, and bookName as the text.
                    maps.put("dz-href", "iReaderDianZhan://");
                    maps.put("dz-image", imgPath);
                    maps.put("dz-text", bookName);
                    voteString = TemplateRenderer.render(voteString, maps);
                    byte[] bitMaps = voteString.getBytes("utf-8");
                    if (bitMaps != null) {
                        return new JNIChapterPatchItem("", "", bitMaps);
                    }
                }

            } catch (Exception e) {

            } finally {
                FILE.close(is);
            }
        }
        return null;
    }

    /**
     * 上传未成功的点赞信息
     */
    public static void uploadPendingVotes() {
        // 如果无网络，跳过检查
        int networkType = NetworkUtil2.isWifiConnected(APP.getAppContext()) ? 0
                : (NetworkUtil2.isMobileConnected(APP.getAppContext()) ? 1 : -1);
        // Wi-Fi gives 0 and mobile gives 1, but only the no-network value -1 changes the flow.
        if (networkType == -1) {
            return;
        }
        Map<String, List<ChapterVoteItem>> itemMap = ChapVoteDao.loadAllVotesByBook();
        if (itemMap != null && itemMap.size() != 0) {
            int index;
            int handleAmountCount = 0;
            for (String bookId : itemMap.keySet()) {
                List<ChapterVoteItem> itemList = itemMap.get(bookId);
                JSONObject object = new JSONObject();
                for (index = 0; index < itemList.size(); index++) {
                    ChapterVoteItem item = itemList.get(index);
                    try {
                        // Keys are chapter numbers as strings and values are the stored int vote
                        // state; a repeated chapter overwrites its key, so length does not grow.
                        object.put(String.valueOf(item.chapter), item.isVoted);
                    } catch (JSONException e) {
                    }
                    // 如果数量到达BATCH_SIZE，则立即上传
                    if (object.length() == BATCH_SIZE) {
                        ChapVoteManager.submitVotes(bookId, object.toString(), 2);
                        // 清除 object 数据
                        object = new JSONObject();
                    }
                    // 如果数量超过 MAX_VOTE_ITEMS，则返回
                    handleAmountCount++;
                    // Returning here also skips the trailing flush below for the current book.
                    if (handleAmountCount >= MAX_VOTE_ITEMS) {
                        return;
                    }
                }
                // 如果剩余的未达到BATCH_SIZE，而且并不为 0，也上传
                if (object != null && object.length() != 0) {
                    ChapVoteManager.submitVotes(bookId, object.toString(), 2);
                }
            }
        }
    }

    /**
     * startTime is stamped with the current wall-clock time, not taken from the caller.
     */
    public static ChapterVote newVoteRecord(String bookId, int chapIndex, int expire, int isShow, int voteCount, boolean isVoted) {
        ChapterVote vote = new ChapterVote();
        vote.bookId = bookId;
        vote.chapIndex = chapIndex;
        vote.expire = expire;
        vote.isShow = isShow;
        vote.startTime = System.currentTimeMillis();
        vote.voteCount = voteCount;
        vote.isVoted = isVoted;
        return vote;
    }

    /**
     * Each call creates its own VoteSyncTask; sb is the JSON payload text, and voteType is passed
     * through unchanged.
     */
    public static void submitVotes(final String bookId, String sb, final int voteType) {
        VoteSyncTask syncTask = new VoteSyncTask(bookId, voteType);
        syncTask.postVotes(sb);
    }

    public static void ensureVoteResources() {
        String noVotePath = ChapVoteManager.getVoteImagePath(false);
        String votedPath = ChapVoteManager.getVoteImagePath(true);
        // Both images for the current density must exist; if either is missing,
        // downloadChapVoteImages is called.
        boolean needToDownload = !FILE.isExist(noVotePath) || !FILE.isExist(votedPath);
        if (needToDownload) {
            BookShelfRepo.getInstance().downloadChapVoteImages();
        }
    }


    /**
     * 获取图片的路径，对应投票和没有的投票
     *
     * @param isVoted 是否投了票
     * @return 返回图片路径
     */
    public static String getVoteImagePath(boolean isVoted) {
        Resources resources = APP.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        double density = (double) displayMetrics.density;
        String imgName = "";
        // 按屏幕密度选择对应倍率的图片
        if (density >= 2.4d) {
            imgName = isVoted ? "chap_vote_after_3x" : "chap_vote_before_3x";
        } else if (density >= 1.4d) {
            imgName = isVoted ? "chap_vote_after_2x" : "chap_vote_before_2x";
        } else {
            imgName = isVoted ? "chap_vote_after_1x" : "chap_vote_before_1x";
        }
        // The name has no extension and is appended directly to the chapter-vote directory path.
        return PATH.getChapVoteDir() + imgName;
    }

    public static void saveVotesFromJson(JSONObject jsonObject, String bookId) {
        // A missing expire defaults to Integer.MAX_VALUE, while missing min, max and isShow
        // default to 0.
        final int expire = jsonObject.optInt("expire", Integer.MAX_VALUE);
        int min = jsonObject.optInt("min");
        int max = jsonObject.optInt("max");
        // 如果max-min 大于 50,还是只拆解50个章节
        if (max - min > 50) {
            max = min + 50;
        }
        int isShow = jsonObject.optInt("isShow", 0);
        // 保存全部点赞键值的集合
        Set<Integer> vKeys = new HashSet<Integer>();
        for (int chapIndex = min; chapIndex <= max; chapIndex++) {
            vKeys.add(chapIndex);
        }
        ChapVoteDao.clearVotes();
        try {
            JSONObject votes = jsonObject.optJSONObject("votes");
            // The transaction is marked successful only when votes has entries; otherwise, or when
            // an entry throws (for example a non-numeric key in Integer.valueOf), endTransaction
            // rolls back every save in this block.
            ChapVoteDao.getWritableDb().beginTransaction();
            if (votes.length() > 0) {
                Iterator<String> vIter = votes.keys();
                String vKey = null;
                int chapIndex = 0;
                int voteCount = 0;
                while (vIter.hasNext()) {
                    vKey = vIter.next();
                    chapIndex = Integer.valueOf(vKey);

                    voteCount = votes.optInt(vKey);
                    // 是否点过赞，true为点过赞，否则是没有点过赞
                    boolean isVoted = ChapVoteDao.isChapterVoted(bookId, chapIndex);
                    ChapVoteDao.saveVote(newVoteRecord(bookId, chapIndex, expire, isShow, voteCount, isVoted));
                    // 删除
                    vKeys.remove(chapIndex);
                }
                ChapVoteDao.getWritableDb().setTransactionSuccessful();
            }
        } catch (Exception e) {

        } finally {
            ChapVoteDao.getWritableDb().endTransaction();
        }

        // Each remaining chapter in the range gets a record whose count is 1 if it is locally
        // voted and 0 otherwise, written in a second transaction.
        if (vKeys.size() != 0) {

            ChapVoteDao.getWritableDb().beginTransaction();
            for (int chapIndex : vKeys) {
                boolean isVoted = ChapVoteDao.isChapterVoted(bookId, chapIndex);
                ChapVoteDao.saveVote(newVoteRecord(bookId, chapIndex, expire, isShow, isVoted ? 1 : 0, isVoted));
            }
            ChapVoteDao.getWritableDb().setTransactionSuccessful();
            ChapVoteDao.getWritableDb().endTransaction();
        }
    }
}
