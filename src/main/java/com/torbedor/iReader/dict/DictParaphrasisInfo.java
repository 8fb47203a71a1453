package com.torbedor.iReader.dict;

/**
 * The dictionary entry of a word: for an English word its phonetic sets with the meanings per part
 * of speech and its inflected forms, for a Chinese character its explanation (cc_mean).
 */
public class DictParaphrasisInfo {

    public DictYbsInfo[] mYbsInfos;
    public DictBxInfo mBxInfo;
    public CCMeanInfo mCCInfo;

    /**
     * One phonetic set: American, British and other spelling, and the meanings by part of speech.
     */
    public class DictYbsInfo {
        public String mKkFy;
        public String mDjFy;
        public String mCoFy;
        public DictCxsInfo[] mCxsInfo;
    }

    /**
     * A part of speech (mCx) and its meanings.
     */
    public class DictCxsInfo {
        public String mCx;
        public String[] mJxs;
    }

    /**
     * Inflected forms, each list joined with "; ".
     */
    public class DictBxInfo {
        public String mPast;
        public String mIng;
        public String mDone;
        public String mThird;
        public String mPl;
        public String mEr;
        public String mEst;
    }

    /**
     * Explanation of a Chinese character.
     */
    public class CCMeanInfo {
        public int mType;
        public String mRadical;
        public String mCompose;
        public String mStrokes;
        public String mWord;
        public String mWubi;
        public String mStructure;
        public CCSpell[] mSpells;
    }

    /**
     * One reading of a character with its meanings, words and examples.
     */
    public class CCSpell {
        public String mSpell;
        public String mPhrase;
        public String[] mMeans;
        public String mAntonym;
        public String mSynonym;
        public String[] mWords;
        public String mSentences;
        public String mUsage;
    }
}
