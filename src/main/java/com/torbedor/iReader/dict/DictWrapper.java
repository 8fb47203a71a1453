/*
 * Static facade over one shared DictApi, by default a WordSearcher; every method forwards to it,
 * and pronounceWord calls its preload.
 */
package com.torbedor.iReader.dict;

import app.dict.WordSearcher;
import app.dict.DictApi;

public class DictWrapper
{
    /**
     * The field is public and non-final, so each call uses whichever DictApi is assigned at that
     * moment.
     */
    public static DictApi dictionary = new WordSearcher();

    public static void initDict(String dictPath, boolean isLocalDict)
    {
        dictionary.configure(dictPath, isLocalDict);
    }

    public static void translateWord(String word, TranslateWordListener listener)
    {
        dictionary.translateWord(word, listener);
    }

    public static String generateIcibaSearchUrl(String word)
    {
        return dictionary.generateIcibaSearchUrl(word);
    }

    public static String generateBaikeSearchUrl(String word)
    {
        return dictionary.generateBaikeSearchUrl(word);
    }

    public static void pronounceWord(String word)
    {
        dictionary.preload(word);
    }
}
