package zalverel.listener;

/**
 * Told of a dictionary search result: type 0 a translation, type 1 a pronunciation; the result is
 * the engine's JSON string.
 */
public interface SearchResultListener {

    void onResult(Object result, int type);
}
