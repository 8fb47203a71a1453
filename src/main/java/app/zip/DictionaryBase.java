/*
 * Looks up dictionary entries for a word in the Dictionary held in the public dictionary field,
 * which callers must set through setDictionary before any instance lookup. findIndex and
 * normalizeWord find positions with findSortedIndex over the dictionary's sorted index arrays.
 * getExplanation binary-searches entryWords for an exact match and copies that entry's characters
 * out of entryText using entryOffsets. normalizeWord feeds getExplanation's text back in,
 * rewriting a word from the '&' lines of its entry. getCharType sorts a word by its first
 * character so callers can match it against a dictionary's language type.
 */
package app.zip;

import android.content.Context;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class DictionaryBase {
	public Dictionary dictionary;

	public DictionaryBase(final Context ctx) {
	}

	/**
	 * Returns the index of an exact match, or else of the last element that sorts before string,
	 * with 0 when string sorts before every element; for example, in {a,c,e,g,i,k} the word "f"
	 * stops at MID 2 ('e' < "f" < 'g') and yields 2.
	 */
	public static int findSortedIndex(final String[] array, final String string) {
		if (array.length > 5) {
			int LOW = 0;
			int HIGH = array.length - 1;
			int MID;
			while (true) {
				MID = (LOW + HIGH) / 2;
				int midCompare = string.compareTo(array[MID]);
				// MID never passes length-2 here, because LOW only takes MID values below length-2
				// and the loop exits once MID reaches length-2, so MID+1 stays in range.
				int nextCompare = string.compareTo(array[MID + 1]);
				if (midCompare == 0 || midCompare > 0 && nextCompare < 0) {
					break;
				} else if (midCompare < 0) {
					if (MID == 0) {
						break;
					}
					HIGH = MID;
				} else {
					LOW = MID;
				}
				// 已查到倒数第二个词仍未命中时取最后一个
				if (MID == (array.length - 2)) {
					MID = array.length - 1;
					break;
				}
			}
			return MID;
		}

		// Short arrays use a linear scan with the same floor rule: in {a,c,e} the word "d" breaks
		// at i=2 and returns 1, and a word past every element returns length-1.
		int i = 0;
		while (i < array.length) {
			int compare = string.compareTo(array[i]);
			if (compare == 0) {
				return i;
			} else if (compare < 0) {
				break;
			} else {
				i++;
			}
		}
		// Clamps to 0 so a word before the first element, or an empty array, still gives index 0.
		if (i > 0) {
			i--;
		}
		return i;
	}

	/**
	 * Returns -2 for null or empty, 0 when the first character is an ASCII letter, digit,
	 * apostrophe or any character at or below '.', 1 for a first character inside the listed code
	 * ranges, and -1 for anything else.
	 */
	public static int getCharType(String word) {
		if (word == null || word.length() == 0) {
			return -2;
		}

		if ((word.charAt(0) <= 'z' && word.charAt(0) >= 'a') || (word.charAt(0) <= 'Z' && word.charAt(0) >= 'A') || (word.charAt(0) <= '9' && word.charAt(0) >= '0') || word.charAt(0) == '\'' || word.charAt(0) <= '.' || word.charAt(0) <= '-' || word.charAt(0) <= '$') {
			return 0;
		} else {
			if ((word.charAt(0) >= 13312 && word.charAt(0) <= 19893) || (word.charAt(0) >= 19968 && word.charAt(0) <= 40869)
					|| (word.charAt(0) >= 40870 && word.charAt(0) <= 40891) || (word.charAt(0) >= 40704 && word.charAt(0) <= 64045)
					|| (word.charAt(0) >= 64048 && word.charAt(0) <= 64106)	|| (word.charAt(0) >= 64112 && word.charAt(0) <= 64217)) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	// 进行实际的查询工作
	public final int findIndex(final String word) {//返回单词的索引
		return findSortedIndex(dictionary.indexWords, word);
	}

	// 从词条解释中解析出基本词
	public final String normalizeWord(final String word) {
		// When the base-word check fails, the lowercased word is returned unchanged.
		String newword = word.toLowerCase();
		int idx = findSortedIndex(dictionary.normalizeIndex, newword);
		if (dictionary.getBaseWordIndex(idx) >= 0) {
			String wordline = getExplanation(word.toLowerCase());
			if (wordline != null) {
				StringTokenizer linetok = new StringTokenizer(wordline, "\n");
				while (linetok.hasMoreTokens()) {
					wordline = (String) linetok.nextToken();
					// Only lines starting with '&' carry a comma-separated word list, and each
					// such line can overwrite newword until the loop breaks.
					if (wordline.charAt(0) == '&') {
						wordline = wordline.substring(1);
						String words[] = wordline.split(",");
						// A single listed word becomes the result; for example "&go" sets newword
						// to "go".
						if (1 == words.length) {
							newword = words[0];
							continue;
						}
						if (Pattern.compile("[A-Z]+").matcher(words[words.length - 1]).find(0)) {// 如果有衍生词而且衍生词中有当前word则不需要修改
							boolean noneed = false;
							for (int i = 0; i < words.length; i++) {
								if (((String) words[i]).equals(word)) {
									noneed = true;
									break;
								}
							}
							if (noneed) {
								newword = word;
								break;
							} else {
								newword = words[0];
								continue;
							}
						} else {
							// With no uppercase run in the last word, the last listed word wins:
							// "&be,is" gives "is".
							newword = words[words.length - 1];
						}
					}
				}
			}
		}
		return newword;
	}

	public final void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}
	
	// 说明: wordIndex >= 0  可以通过wordIndex直接获取对应的词条数据
	// word能在获取到的词条数据中找到
	public final String getExplanation(final String word) {
		// Returns null until the dictionary reports itself loaded.
		if (!dictionary.isLoaded()) {
			return null;
		}
		int wordIndex;
		int LOW = 0;
		int HIGH = dictionary.entryWords.length - 1;
		int MID;
		// Narrows LOW..HIGH over the sorted entryWords; for {a,b,c,d} and "c", MID 1 gives compare
		// > 0, LOW becomes 1, and the next MID 2 matches exactly.
		while (true) {
			MID = (LOW + HIGH) / 2;
			int compare = word.compareTo(dictionary.entryWords[MID]);
			if (compare < 0) {
				if (MID == LOW) {
					wordIndex = -1;
					break;
				}
				HIGH = MID;
			} else if (compare > 0) {
				if (MID == HIGH) {
					wordIndex = -1;
					break;
				}
				LOW = MID;
			} else { // 完全匹配
				wordIndex = MID;
				break;
			}
			// LOW 与 HIGH 相邻时只需再比较 HIGH 处的词
			if (MID + 1 == HIGH) {
				if (word.compareTo(dictionary.entryWords[HIGH]) == 0) {
					wordIndex = HIGH;
				} else {
					wordIndex = -1;
				}
				break;
			}
		}
		if (wordIndex < 0) {
			return null;
		}

		String name = dictionary.getName();
		byte[] data = name.getBytes();
		// Drops a three-byte prefix from the name's default-charset bytes when it holds these
		// values, so the equals test below sees the bare name.
		if(data.length > 3 && (data[0] == -17) && (data[1] == -69) && (data[2] == -65)){
			name = new String(data, 3, data.length-3);
		}

		// 汉汉词典在该模式下合并相邻的同名词条
		if (name.equals("汉汉词典") && dictionary.getOutputMode() == 1) {
			// Scans a window of up to five entries around the match (endIndex exclusive); for
			// wordIndex 0 the start clamps from -2 to 0 and indices 0 to 2 are checked.
			int startIndex = wordIndex - 2;
			int endIndex = wordIndex + 3;
			while (startIndex < 0) {
				startIndex ++;
			}
			while (endIndex > (dictionary.entryWords.length)){
				endIndex --;
			}
			String explanation = "";
			for (int i = startIndex; i < endIndex; i++) {
				if (word.equals(dictionary.entryWords[i])) {

					if (dictionary.entryOffsets == null || dictionary.entryText == null) {
						continue;
					}
					int offset = dictionary.entryOffsets[i];
					offset = offset / 2;// 算出相对+的偏移量
					int length = 0;
					// For the last entry there is no following offset, so the length runs to the
					// next '+' after the first character or to the end of entryText.
					if (dictionary.entryOffsets.length <= (i+1)) {
						while (true) {
							if (((offset + length) < dictionary.entryText.length) && (length == 0 || dictionary.entryText[offset + length] != '+')) {
								length++;
							} else {
								break;
							}
						}
					} else {
						length = dictionary.entryOffsets[i+1] / 2 - offset;
					}
					char[] definition = new char[length];
					for (int j = 0; j < definition.length; j++) {
						definition[j] = dictionary.entryText[offset + j];
					}
					String h = new String(definition);
					// Each later matching entry is joined with a newline and loses its lines
					// starting with '+' or '^', so only the first entry keeps them.
					if (explanation.length() > 0) {
						explanation = explanation + "\n";
						String[] eachDef = h.split("\n");
						h = "";
						for (int k = 0; k < eachDef.length; k++) {
							if (!eachDef[k].startsWith("+") && !eachDef[k].startsWith("^")) {
								if (h.length() > 0) {
									h = h + "\n";
								}
								h = h + eachDef[k];
							}
						}
			
					}
					explanation = explanation + h;
				}
			}
			if (explanation.length() > 0) {
				return explanation;
			}
			return null;
		}

		if (dictionary.entryOffsets == null || dictionary.entryText == null) {
			return null;
		}
		int offset = dictionary.entryOffsets[wordIndex];
		offset = offset / 2;// 算出相对+的偏移量
		int length = 0;
		if (dictionary.entryOffsets.length <= (wordIndex + 1)) {
			while (true) {
				if (((offset + length) < dictionary.entryText.length) && (length == 0 || dictionary.entryText[offset + length] != '+')) {
					length++;
				} else {
					break;
				}
			}
		} else {
			// An entry's length is the gap between its halved offset and the next entry's halved
			// offset.
			length = dictionary.entryOffsets[wordIndex+1] / 2 - offset;
		}
		char[] definition = new char[length];
		for (int i = 0; i < definition.length; i++) {
			definition[i] = dictionary.entryText[offset + i];
		}
		return new String(definition);
	}

}
