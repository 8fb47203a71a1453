/*
 * Callback through which note sync checks and reports per-book state: synced check, remote unique
 * keys, conflicts, uploads, start and finish.
 */
package zalverel.sync;

import java.util.Set;

/**
 * 处理笔记同步状态
 */
public interface SyncCallback {

	boolean isBookSynced(String bookId);

	void onRemoteIdsLoaded(String bookId, Set<String> uniques);

	void onConflict(String bookId, String detail);

	void onUploadDone(String bookId, String action);

	void onBookStart(String bookId);

	void onFinish();

}
