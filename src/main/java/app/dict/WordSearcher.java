/*
 * Looks words up through a SearchEngine, turns its JSON replies into DictParaphrasisInfo objects
 * for a TranslateWordListener, and plays pronunciation audio carried in the replies. configure
 * must run first: it sets the data paths under a base folder and creates the engine. Until then
 * engine is null, so preload and translateWord do nothing. Each search passes a ResultCallback,
 * and the engine reports back with a type code. Translation JSON goes through parseResponse and
 * its helpers; voice JSON is base64-decoded into the voice file and played. Failures are swallowed
 * or logged, so a bad lookup can end with no listener call at all.
 */
package app.dict;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.CCMeanInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.CCSpell;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictBxInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictCxsInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictYbsInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.tools.LOG;

import zalverel.listener.SearchResultListener;
import zalverel.engine.SearchEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordSearcher implements DictApi {
    /**
     * Passed unchanged to engine.initialize along with the xml and dict folders.
     */
    public static final long dictVersion = 69425876L;
    /**
     * Resolved once when the class loads. The three default paths below are built from it, and
     * configure replaces them.
     */
    public static final String storageRoot =
            Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String dictDir =
            storageRoot + File.separator + "searchword/dict";
    public static final String xmlDir =
            storageRoot + File.separator + "searchword/xml";
    public static final String voiceFile =
            storageRoot + File.separator + "searchword/voice/viki.amr";

    /**
     * Null until configure runs initEngine; preloadWord and lookupWord check it and skip the
     * search while it is null.
     */
    public SearchEngine engine;
    public String dictPath = dictDir;
    public String xmlPath = xmlDir;
    public String voicePath = voiceFile;
    /**
     * Selects the -1 or 1 value that lookupWord passes to engine.search; preloadWord always passes
     * -1 in that position.
     */
    public boolean reverseMode = false;

    /**
     * Static entry point that lets ResultCallback reach the given instance's private parser.
     */
    public static DictParaphrasisInfo parseWord(WordSearcher searcher, String responseBody) {
        return searcher.parseResponse(responseBody);
    }

    public static void playVoiceFor(WordSearcher searcher, JSONObject baseInfo, String responseBody) {
        searcher.playVoiceData(baseInfo, responseBody);
    }

    @Override
    public void preload(String inputText) {
        preloadWord(inputText);
    }

    @Override
    public void configure(String basePath, boolean reverse) {
        reverseMode = reverse;
        dictPath = basePath + File.separator + "dict";
        xmlPath = basePath + File.separator + "xml";
        voicePath = basePath + File.separator + "voice/viki.amr";
        initEngine();
    }

    @Override
    public String generateBaikeSearchUrl(String inputText) {
        // Null is treated as empty text, so the result is a URL with an empty word rather than an
        // exception.
        if (inputText == null) {
            inputText = "";
        }

        // Uri.encode percent-escapes the trimmed text, so " big cat " becomes "big%20cat" and
        // spaces or non-ASCII characters survive in the query.
        String encoded = Uri.encode(inputText.trim());
        return String.format(
                "https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8",
                encoded
        );
    }

    @Override
    public String generateIcibaSearchUrl(String inputText) {
        if (inputText == null) {
            inputText = "";
        }

        String encoded = Uri.encode(inputText.trim());
        // Uses the same trimming and escaping as the other URL builder, but appends the word as a
        // path segment.
        return "https://wap.iciba.com/cword/" + encoded;
    }

    @Override
    public void translateWord(String inputText, TranslateWordListener listener) {
        lookupWord(inputText, listener);
    }

    private void initEngine() {
        try {
            // If the constructor throws, engine keeps its previous value. If initialize or
            // setUseCache throws, the new engine is kept anyway.
            engine = new SearchEngine(APP.getAppContext());
            engine.initialize(xmlPath, dictPath, dictVersion, false);
            engine.setUseCache(false);
        } catch (Exception ignore) {
        }
    }

    private void preloadWord(String inputText) {
        try {
            if (engine != null) {
                // The callback has no listener, so a translation reply is parsed and dropped, but
                // a voice reply is still played.
                engine.search(inputText.trim().toLowerCase(), 1, 0, null, -1, new ResultCallback(null));
            }
        } catch (Exception ignore) {
        }
    }

    private void lookupWord(String inputText, TranslateWordListener listener) {
        try {
            if (engine != null) {
                // A null inputText throws here and the exception is swallowed, so the listener is
                // never called. The same happens if the search itself throws.
                engine.search(inputText.trim().toLowerCase(), 0, 1, null, reverseMode ? -1 : 1, new ResultCallback(listener));
            }
        } catch (Exception ignore) {
        }
    }

    private void playVoiceData(JSONObject baseInfo, String responseBody) {
        try {
            // voice_data holds base64 text; if the key is missing, this throws and playback is
            // skipped entirely.
            String voiceData = baseInfo.getString("voice_data");
            File voice = new File(voicePath);
            // An existing file is deleted before the new clip is written. The parent folder only
            // needs creating when no file is there yet.
            if (voice.exists()) {
                voice.delete();
            } else {
                // create the containing folder, not the file path itself
                File parent = voice.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
            }
            try {
                FileOutputStream out = new FileOutputStream(voice);
                // Flag 0 is Base64.DEFAULT. A decode or write failure is ignored and playback is
                // still attempted; if nothing playable is at voicePath, prepare throws and the
                // player is released.
                out.write(Base64.decode(voiceData.getBytes("ascii"), 0));
                out.flush();
                out.close();
            } catch (Exception ignore) {
            }
            // The player is released either by the completion listener after playback or in the
            // catch below when setup fails.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(voicePath);
                // prepare is synchronous, so it blocks the calling thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception ex) {
                mediaPlayer.release();
            }
        } catch (Exception ignore) {
        }
    }

    private DictParaphrasisInfo parseResponse(String json) {
        // Returns null for empty input, for a status other than 1 (a missing status counts as 0),
        // or for any exception, which is logged. The callback turns null into TranslateError.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        DictParaphrasisInfo info = new DictParaphrasisInfo();
        try {
            JSONObject root = new JSONObject(json);
            int status = root.optInt("status", 0);
            if (status != 1) {
                return null;
            }

            JSONObject message = root.getJSONObject("message");
            // baseInfo and cc_mean are both optional. With neither present, the result is an empty
            // DictParaphrasisInfo rather than null, so the listener still gets TranslateOk.
            JSONObject baseInfo = message.optJSONObject("baseInfo");
            if (baseInfo != null) {
                // Once baseInfo exists, symbols is required: if it is absent, this throws and the
                // whole parse returns null.
                JSONArray symbols = baseInfo.getJSONArray("symbols");
                LinkedList<DictYbsInfo> ybsList = new LinkedList<DictYbsInfo>();
                for (int i = 0; i < symbols.length(); i++) {
                    // DictYbsInfo is an inner class and needs an outer instance. A throwaway
                    // DictParaphrasisInfo supplies it, not info.
                    DictYbsInfo ybsInfo = new DictParaphrasisInfo().new DictYbsInfo();
                    JSONObject symbolInfo = symbols.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so mYbsInfos can be shorter
                    // than symbols.
                    if (symbolInfo != null) {
                        parsePhonetics(symbolInfo, ybsInfo);

                        JSONArray parts = symbolInfo.optJSONArray("parts");
                        if (parts != null) {
                            parseParts(parts, ybsInfo);
                        }
                        ybsList.add(ybsInfo);
                    }
                }
                info.mYbsInfos = ybsList.toArray(new DictYbsInfo[0]);

                JSONObject exchange = baseInfo.optJSONObject("exchange");
                if (exchange != null) {
                    parseExchange(exchange, info);
                }
            }

            JSONObject ccMean = message.optJSONObject("cc_mean");
            if (ccMean != null) {
                parseCcMean(ccMean, info);
            }
            return info;
        } catch (Exception ex) {
            LOG.e(ex);
            return null;
        }
    }

    /**
     * optString gives an empty string for a missing key.
     */
    private void parsePhonetics(JSONObject symbolInfo, DictYbsInfo ybsInfo) {
        ybsInfo.mKkFy = symbolInfo.optString("ph_am");
        ybsInfo.mDjFy = symbolInfo.optString("ph_en");
        ybsInfo.mCoFy = symbolInfo.optString("word_symbol");
    }

    private void parseParts(JSONArray parts, DictYbsInfo ybsInfo) throws JSONException {
        LinkedList<DictCxsInfo> cxsList = new LinkedList<DictCxsInfo>();
        for (int i = 0; i < parts.length(); i++) {
            DictCxsInfo cxsInfo = new DictParaphrasisInfo().new DictCxsInfo();
            // getJSONObject throws when an element is not an object. Unlike the symbols loop, this
            // fails the whole parse instead of skipping the entry.
            JSONObject item = parts.getJSONObject(i);

            cxsInfo.mCx = item.optString("part");

            JSONArray means = item.optJSONArray("means");
            // Without means, mJxs is left unassigned, but the part is still added.
            if (means != null) {
                LinkedList<String> meanList = new LinkedList<String>();
                for (int j = 0; j < means.length(); j++) {
                    meanList.add(means.getString(j));
                }
                cxsInfo.mJxs = meanList.toArray(new String[0]);
            }
            cxsList.add(cxsInfo);
        }
        ybsInfo.mCxsInfo = cxsList.toArray(new DictCxsInfo[0]);
    }

    private void parseExchange(JSONObject exchange, DictParaphrasisInfo info) throws JSONException {
        DictBxInfo bxInfo = new DictParaphrasisInfo().new DictBxInfo();
        // The object is attached to info first, so the fields filled below land on the object info
        // already holds.
        info.mBxInfo = bxInfo;

        // Each missing or empty array becomes an empty string.
        bxInfo.mPast = joinStringArray(exchange, "word_past");
        bxInfo.mIng = joinStringArray(exchange, "word_ing");
        bxInfo.mDone = joinStringArray(exchange, "word_done");
        bxInfo.mThird = joinStringArray(exchange, "word_third");
        bxInfo.mPl = joinStringArray(exchange, "word_pl");
        bxInfo.mEr = joinStringArray(exchange, "word_er");
        bxInfo.mEst = joinStringArray(exchange, "word_est");
    }

    private String joinStringArray(JSONObject parent, String arrayName) throws JSONException {
        JSONArray array = parent.optJSONArray(arrayName);
        // Example: ["ran","running"] gives "ran; running", and ["ran"] gives "ran". The last
        // element is appended outside the loop, so no trailing separator appears.
        if (array == null || array.length() <= 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length() - 1; i++) {
            sb.append(array.get(i));
            sb.append("; ");
        }
        sb.append(array.get(array.length() - 1));
        return sb.toString();
    }

    private void parseCcMean(JSONObject ccMean, DictParaphrasisInfo info) throws JSONException {
        CCMeanInfo ccInfo = new DictParaphrasisInfo().new CCMeanInfo();
        // type is mandatory: getInt throws when it is absent or not convertible to an int, and the
        // whole parse then returns null.
        ccInfo.mType = ccMean.getInt("type");
        ccInfo.mRadical = ccMean.optString("radical");
        ccInfo.mCompose = ccMean.optString("compose");
        ccInfo.mStrokes = ccMean.optString("strokes");
        ccInfo.mWord = ccMean.optString("word");
        ccInfo.mWubi = ccMean.optString("wubi");
        ccInfo.mStructure = ccMean.optString("structure");

        JSONArray spells = ccMean.optJSONArray("spells");
        if (spells != null) {
            ccInfo.mSpells = parseCcSpells(spells);
        }
        info.mCCInfo = ccInfo;
    }

    private CCSpell[] parseCcSpells(JSONArray spells) throws JSONException {
        LinkedList<CCSpell> spellList = new LinkedList<CCSpell>();
        for (int i = 0; i < spells.length(); i++) {
            CCSpell spell = new DictParaphrasisInfo().new CCSpell();
            JSONObject item = spells.getJSONObject(i);

            spell.mSpell = item.optString("spell");
            spell.mPhrase = item.optString("phrase");

            JSONArray spellMeans = item.optJSONArray("means");
            // mMeans and mWords stay unassigned for a missing or empty array, rather than becoming
            // zero-length.
            if (spellMeans != null && spellMeans.length() > 0) {
                spell.mMeans = new String[spellMeans.length()];
                for (int j = 0; j < spellMeans.length(); j++) {
                    spell.mMeans[j] = spellMeans.getString(j);
                }
            }

            spell.mAntonym = item.optString("antonym");
            spell.mSynonym = item.optString("synonym");

            JSONArray words = item.optJSONArray("words");
            if (words != null && words.length() > 0) {
                spell.mWords = new String[words.length()];
                for (int j = 0; j < words.length(); j++) {
                    spell.mWords[j] = words.getString(j);
                }
            }

            spell.mSentences = item.optString("sentences");
            spell.mUsage = item.optString("usage");
            spellList.add(spell);
        }
        return spellList.toArray(new CCSpell[0]);
    }

    /**
     * Bridges engine results to an optional listener; preloads pass null.
     */
    public class ResultCallback implements SearchResultListener {

        public final TranslateWordListener listener;

        public ResultCallback(TranslateWordListener listener) {
            this.listener = listener;
        }

        // type 0: translation result, type 1: voice result
        @Override
        public void onResult(Object result, int type) {
            if (type == 0) {
                // Results that are not Strings are ignored without notifying the listener.
                if (result != null && result instanceof String) {
                    String json = (String) result;
                    DictParaphrasisInfo paraphrasisInfo = parseWord(WordSearcher.this, json);
                    if (listener != null) {
                        if (paraphrasisInfo == null) {
                            listener.TranslateError();
                        } else {
                            listener.TranslateOk(paraphrasisInfo);
                        }
                    }
                }
            } else if (1 == type) {
                if (result != null && result instanceof String) {
                    String json = (String) result;
                    try {
                        JSONObject root = new JSONObject(json);
                        // A missing status throws and is logged. Only status 0 stops early; any
                        // other value continues to the voice handling.
                        int status = root.getInt("status");
                        if (status == 0) {
                            return;
                        }

                        JSONObject message = root.getJSONObject("message");
                        JSONObject baseInfo = message.getJSONObject("baseInfo");

                        // The voice type is read from root, not from message, and only type 2
                        // starts playback.
                        int voiceType = root.getInt("type");
                        if (2 == voiceType) {
                            playVoiceFor(WordSearcher.this, baseInfo, json);
                        } else {
                            root.getInt("type");
                        }
                    } catch (JSONException ex) {
                        LOG.e(ex);
                    }
                }
            }
        }
    }
}
