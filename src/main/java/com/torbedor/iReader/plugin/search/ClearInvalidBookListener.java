package com.torbedor.iReader.plugin.search;

/**
 * Told when a book of the local search results turned out to be gone and was dropped.
 */
public interface ClearInvalidBookListener {

    void onClearInvalidBook(LocalSearchBookInfo book);
}
