package zalverel.pinyin;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Splits a text into tokens for pinyin search: runs of Latin letters and digits (LATIN), single
 * Chinese characters with their pinyin (PINYIN, upper case, no tones) and anything else
 * (UNKNOWN). The pinyin comes from the system's ICU Han-Latin transliterator (Android 7.0 and up);
 * without it a Chinese character stays UNKNOWN.
 */
public class PinyinConverter {

    public static final int LATIN = 1;
    public static final int PINYIN = 2;
    public static final int UNKNOWN = 3;

    public static class Token {
        public int type;
        /** The characters of the text this token covers. */
        public String text;
        /** The pinyin of a PINYIN token, otherwise the text itself. */
        public String pinyin;

        public Token(int type, String text, String pinyin) {
            this.type = type;
            this.text = text;
            this.pinyin = pinyin;
        }
    }

    private static PinyinConverter instance;

    private Transliterator transliterator;
    private boolean triedTransliterator;

    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    /** Null or empty input gives an empty list. */
    public synchronized ArrayList<Token> toPinyinList(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null || input.length() == 0) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                latin.append(c);
                continue;
            }
            flushLatin(latin, tokens);
            String text = String.valueOf(c);
            String pinyin = isHan(c) ? toPinyin(text) : null;
            if (pinyin != null) {
                tokens.add(new Token(PINYIN, text, pinyin));
            } else if (!Character.isWhitespace(c)) {
                tokens.add(new Token(UNKNOWN, text, text));
            }
        }
        flushLatin(latin, tokens);
        return tokens;
    }

    private static void flushLatin(StringBuilder latin, ArrayList<Token> tokens) {
        if (latin.length() > 0) {
            String text = latin.toString();
            tokens.add(new Token(LATIN, text, text));
            latin.setLength(0);
        }
    }

    private static boolean isHan(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    private String toPinyin(String han) {
        if (!triedTransliterator) {
            triedTransliterator = true;
            try {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            } catch (Throwable e) {
                transliterator = null;
            }
        }
        if (transliterator == null) {
            return null;
        }
        String latin = transliterator.transliterate(han).trim();
        if (latin.length() == 0 || latin.equals(han)) {
            return null;
        }
        return latin.toUpperCase(Locale.US);
    }
}
