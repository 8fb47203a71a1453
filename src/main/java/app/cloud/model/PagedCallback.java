/*
 * Generic callback for paged loads: it reports either an error message or one page of items with
 * page and total counts.
 */
package app.cloud.model;

import java.util.List;

public interface PagedCallback<T> {

    void onError(String message);

    void onLoaded(int page, List<T> items, int pageCount, int totalCount);
}
