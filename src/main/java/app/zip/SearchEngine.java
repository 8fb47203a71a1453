/*
 * Runs one word lookup across many Dictionary objects, reusing DictionaryBase's single dictionary
 * field by calling setDictionary before each findIndex and getExplanation. Dictionaries are kept
 * in two places: the dictionaries vector filled by addDictionary and the name-keyed dictionaryMap
 * filled by replaceDictionary. searchWordLines walks only the vector, getWordLines walks the
 * vector and then the map, and filterWordLines narrows getWordLines' result by dictionary name.
 * Each of these paths holds lock, so the shared field is not switched between setting it and
 * reading through it; nested blocks on the same lock re-enter because Java monitors are reentrant.
 */
package app.zip;

import android.content.Context;
import android.text.TextUtils;

import zalverel.wordline.WordLineList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("unchecked")
public final class SearchEngine extends DictionaryBase {
	public static String engineName = "KSearchEngine";

	/**
	 * Guards both collections and the inherited dictionary field.
	 */
	public Object lock = new Object();
	public Map dictionaryMap = new HashMap();
	public Vector dictionaries = new Vector();

	/**
	 * 构造函数
	 * @param context 安卓应用上下文对象
	 */
	public SearchEngine(Context context) {
		super(context);
	}

	/**
	 * Adds one raw entry per enabled vector dictionary whose type matches types (-1 accepts any)
	 * and whose language type equals the word's char type; returns null, leaving wordLine
	 * untouched, for an empty word or a null list.
	 */
	private WordLineList collectWordLines(String word, WordLineList wordLine, int types) {
		if (TextUtils.isEmpty(word) || wordLine == null) {
			return null;
		}
		int charType = DictionaryBase.getCharType(word);
		wordLine.setWord(word);
		synchronized (lock) {
			for (int i = 0; i < dictionaries.size(); i++) {
				Dictionary dict = (Dictionary) dictionaries.get(i);
				if (types == -1 || types == dict.getType()) {
					if (dict.getLanguageType() == charType && dict.isEnabled()) {
						setDictionary(dict);
						if (charType == 0) {// 英文单词，尝试提取基本词
							if (dict.supportsBaseWord()) {
								word = normalizeWord(word);
							} else {
								word = word.toLowerCase();
							}
						}
						int wordIndex = findIndex(word);
						// The explanation is fetched only when the dictionary gives a non-negative
						// word-line index for the found position.
						int wlIndex = dict.getWordLineIndex(wordIndex);
						if (wlIndex >= 0) {
							String wordLineStr = getExplanation(word); // 得到原始格式单词行
							if (wordLineStr != null && wordLineStr.length() > 0) {
								wordLine.add(dict, wordLineStr);
							} 
						}
					}
				}
			}
		}

		return wordLine;
	}

	/**
	 * 检索单词
	 * @param word 需要获取解释的单词
	 * @param types 需要检索的辞库类型
	 * @return 获取到的词行对象，其中包含多个辞库数据
	 */
	public final WordLineList getWordLines(String word, int types) {
		WordLineList wordLine = new WordLineList();//待返回的对象
		String wordBak = word;
		// The char type comes from the word as passed, before any normalizing.
		int charType = DictionaryBase.getCharType(word);
		
		synchronized (lock) {

			// The return value is not needed because matches are added straight into wordLine.
			collectWordLines(word, wordLine, types);

			// HashMap iteration order is unspecified, so the order of map dictionaries in the
			// result is not fixed.
			Iterator iter = dictionaryMap.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				Dictionary dict = (Dictionary) dictionaryMap.get(key);
				if (types == -1 || types == dict.getType()) {
					if (dict.getLanguageType() == charType) {
						if (dict.isEnabled()) {
							setDictionary(dict);
							if (dict.supportsBaseWord()) {
								word = normalizeWord(wordBak);
							} else {
								word = word.toLowerCase();
							}
							int wordIndex = findIndex(word);
							if (dict.getWordLineIndex(wordIndex) >= 0) {
								String wordLineStr = getExplanation(word); // 得到原始格式单词行
								if (wordLineStr != null && wordLineStr.length() > 0) {
									wordLine.add(dict, wordLineStr);
								}
							} else {
								// A negative word-line index adds nothing for that dictionary and
								// only prints a message.
								System.out.println("The dictionary is error!");
							}
						}
					}
				}
			}
		}
		String summary = "getWordLine end wordLine.size()=" + wordLine.size();
		return wordLine;
	}
	
	/**
	 * Keeps only entries whose dictionary name, after the same prefix strip used in
	 * getExplanation, equals one of filter_names; with an empty filter_names no name matches, so
	 * remove is called for every entry.
	 */
	public final WordLineList filterWordLines(String word, int types, String[] filter_names) {
		WordLineList wordLine ;
		boolean is_filter ;
		synchronized (lock) {
			wordLine = getWordLines(word,types);
			for(int i = 0; i < wordLine.size(); i++) {
				Dictionary dict = wordLine.getDictionary(i);
				is_filter = false;
				for ( int j = 0; j < filter_names.length; j ++) {
					String name = wordLine.getDictionary(i).getName();
					byte[] data = name.getBytes();
					if(data.length > 3 && (data[0] == -17) && (data[1] == -69) && (data[2] == -65)){
						name = new String(data, 3, data.length-3);
					}
					if( name.equals( filter_names[j]) ) {
						is_filter = true;
						break ;
					}
				}
				if(!is_filter) {
					wordLine.remove( dict) ;
					// Steps i back so the next pass reads index i again after the removal.
					i --;
				}
			}
		}
		return wordLine;
	}
	
	/**
	 * Searches only the vector dictionaries and returns null for an empty word.
	 */
	public final WordLineList searchWordLines(String word, int types) {
		WordLineList wordLine = new WordLineList();
		return collectWordLines(word, wordLine, types);
	}

	/**
	 * Appends a new ZipPackage for name; the same name can be added more than once.
	 */
	public final Dictionary addDictionary(String name, boolean is_init) {
		synchronized (lock) {
				Dictionary dict = new ZipPackage(name);
				dictionaries.add(dict);
				return dict;
		}
	}

	public final Dictionary replaceDictionary(String name) {
		synchronized (lock) {
			// Any earlier dictionary under this name is dropped, so the map holds at most one per
			// name.
			if (dictionaryMap.containsKey(name)) {
				dictionaryMap.remove(name);
			}
			Dictionary dict = new ZipPackage(name);
			dictionaryMap.put(name, dict);
			return dict;
		}
	}
}
