/*
 * Holds per-book playback and voice settings that fastjson maps from JSON by the annotated names;
 * RelateLoader fills it from a response's body field. Its helpers turn integer flags into
 * booleans. isCurrentBook and isChapterLoaded check the AudioPlayManager singleton to relate this
 * book to what the audio player currently holds.
 */
package zalverel.book;

import android.text.TextUtils;

import app.listen.AudioPlayManager;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.voice.entity.ChapterBean;

public class PlayInfoBean
{
    @JSONField(name = "bookId")
    public String bookId;

    @JSONField(name = "isListenRead")
    public int    listenRead;

    @JSONField(name = "autoPlay")
    public int    autoPlay;

    @JSONField(name = "audioType")
    public int    audioType;

    @JSONField(name = "picUrl")
    public String picUrl;

    @JSONField(name = "player")
    public String player;

    @JSONField(name = "bookName")
    public String bookName;

    @JSONField(name = "pv")
    public String pv;

    /** Where the audio comes from; it goes with the playlist to the player. */
    @JSONField(name = "source")
    public String source;

    /**
     * The book's reading voice: a real-person voice has an id, a name and a mode; voiceType is
     * handed to the TTS in any case.
     */
    @JSONField(name = "voiceId")
    public String voiceId;

    @JSONField(name = "voiceName")
    public String voiceName;

    @JSONField(name = "voiceType")
    public int    voiceType;

    @JSONField(name = "voiceMode")
    public int    voiceMode;

    @JSONField(name = "realPersonVoice")
    public int    realPersonVoice;

    @JSONField(name = "presetVoice")
    public int    presetVoice;

    public boolean hasRealPersonVoice()
    {
        return realPersonVoice == 1;
    }

    public boolean hasPresetVoice()
    {
        return presetVoice == 1;
    }

    /**
     * listenRead is compared with 2 here and with 1 in isListenReadDefault, so any other value
     * makes both methods return false.
     */
    public boolean isListenReadMode()
    {
        return listenRead == 2;
    }

    public boolean isListenReadDefault()
    {
        return listenRead == 1;
    }

    /**
     * Returns true only when bookId is non-empty, the manager is in state 3 and both player and
     * currentChapter are set, and the chapter's mBookId as a string equals bookId. For example,
     * mBookId 42 matches "42" but not "042".
     */
    public boolean isCurrentBook()
    {
        boolean isCurrentBook = false;
        if (TextUtils.isEmpty(bookId))
        {
            return false;
        }
        AudioPlayManager audioPlayManager = AudioPlayManager.getInstance();
        if (audioPlayManager.getState() == 3 && audioPlayManager.player != null
                && audioPlayManager.currentChapter != null)
        {
            if (String.valueOf(audioPlayManager.currentChapter.mBookId).equals(bookId))
            {
                isCurrentBook = true;
            }
        }
        return isCurrentBook;
    }

    public boolean isAutoPlayOn()
    {
        return autoPlay == 1;
    }

    public boolean isChapterLoaded()
    {
        // Integer.valueOf throws NumberFormatException when bookId is null, empty or not numeric.
        // Unlike isCurrentBook, this method has no guard for the empty case.
        ChapterBean chapterBean = AudioPlayManager.getInstance().getChapter(Integer.valueOf(bookId));
        // A chapter counts as loaded when its chapter id or its position is above zero.
        return (chapterBean != null && (chapterBean.getChapterId() > 0 || chapterBean.mPosition > 0));
    }
}
