/*
 * Declares the dictionary operations callers use: configuring storage and direction, preloading,
 * translating a word through a listener, and building search URLs.
 */
package app.dict;

import com.torbedor.iReader.dict.TranslateWordListener;

public interface DictApi {
    void preload(String inputText);

    void configure(String basePath, boolean reverse);

    String generateBaikeSearchUrl(String inputText);

    String generateIcibaSearchUrl(String inputText);

    void translateWord(String inputText, TranslateWordListener listener);
}
