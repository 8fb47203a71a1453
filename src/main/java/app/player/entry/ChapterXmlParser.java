package app.player.entry;

import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.voice.entity.MediaChapterItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.util2.JsonUtils;

/**
 * Reads the chapter list an older version saved for an audio book: the server's chapter list
 * answer (code, msg and a body array). The first freeChapterNum chapters are free. Text of
 * another shape throws JSONException.
 */
public class ChapterXmlParser {

    public static List<MediaChapterItem> parseChapters(String content, int freeChapterNum)
            throws JSONException, JSONCodeException {
        JSONArray array = new JSONArray(JsonUtils.extractBodyArray(content));
        List<MediaChapterItem> chapters = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            MediaChapterItem item = new MediaChapterItem();
            item.mChapterId = object.optInt("id");
            item.mChapterName = object.optString("name");
            item.mSize = object.optLong("size");
            item.mDuration = object.optString("duration");
            item.mIsFree = i < freeChapterNum;
            chapters.add(item);
        }
        return chapters;
    }
}
