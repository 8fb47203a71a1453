/*
 * Maps book ids to index file paths and runs every lookup through one DictFileReader, reusing a
 * single 20000-byte buffer and LookupResult, so each lookup overwrites the previous result.
 */
package app.dict.index;

import java.util.Hashtable;
import java.util.Map;

public final class DictionaryManager {

    public int searchMode = 3;
    public byte[] buffer = new byte[20000];
    // key : bookId
    // value: index file path
    public Map wordCache = new Hashtable();
    public LookupResult result;
    public DictFileReader reader;

    public DictionaryManager() {
        result = new LookupResult();
        reader = new DictFileReader();
        result.data = buffer;
    }

    public final int cacheWord(int bookId, String indexFilePath) {
        wordCache.put(bookId, indexFilePath);
        return 1;
    }

    public final LookupResult lookup(int bookId, String word) {
        String indexFilePath = (String) wordCache.get(bookId);
        // An unregistered book id passes a null path, which makes the File constructor throw;
        // lookupWord catches that, so the length becomes 0.
        result.length = reader.lookupWord(indexFilePath, word, buffer, 20000, searchMode);
        return result;
    }
}
