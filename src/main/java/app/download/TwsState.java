/*
 * Holds mutable flags for one chapter's listening state, read and written through plain getters,
 * setters and public fields with no checks or synchronization. phase encodes progress as 0, 1 or
 * 2, while needGotoChapterFeeStatus keeps a fee outcome as 0, 1 or 2 through the mark, isPending
 * and clear methods. An instance from the no-argument constructor starts with every flag false and
 * every int 0, except needHandleChapterFee and needHandleBookDownloadResult, which start true.
 */
package app.download;

public class TwsState {
    /**
     * Zero by default; isPhaseActive and isPhaseDone test only for exactly 1 and 2, so any other
     * value stored through setPhaseDone(int) matches neither.
     */
    public int phase; // 0、1、2，见 resetPhase / setPhaseActive / setPhaseDone

    public boolean initialized;
    public boolean active;
    public boolean enabled;
    public boolean ready;
    public boolean loading;
    public boolean failed;
    public boolean cancelled;
    public boolean paused;
    public int chapterId;
    public int position;

    public TwsState() {
    }

    /**
     * Marks the state initialized and enabled; active, ready and the other flags stay false.
     */
    public TwsState(int chapterId) {
        this.chapterId = chapterId;
        initialized = true;
        enabled = true;
    }

    /**
     * Unlike the one-argument constructor, leaves initialized and enabled false.
     */
    public TwsState(int chapterId, boolean active) {
        this.chapterId = chapterId;
        this.active = active;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * setPhaseActive and setPhaseDone() overwrite phase, so only the most recent call counts.
     */
    public void setPhaseActive() {
        this.phase = 1;
    }

    public boolean isPhaseActive() {
        return this.phase == 1;
    }

    public void setPhaseDone() {
        this.phase = 2;
    }

    public boolean isPhaseDone() {
        return this.phase == 2;
    }

    public void resetPhase() {
        this.phase = 0;
    }

    // ---- a chapter the listen-and-read manager waits for (fee, download, order) ----

    /** Where listening goes on once the chapter is in: the phase it was asked in. */
    public void setPhaseDone(int phase) {
        // Stores the value without a range check. Example: setPhaseDone(1) makes isPhaseActive
        // true and isPhaseDone false, the same as setPhaseActive.
        this.phase = phase;
    }

    public int getPhaseDone() {
        return phase;
    }

    public boolean fromCache;
    public boolean fromAudio;
    /** The reply of the chapter's fee request is awaited. */
    public boolean needHandleFeeResult;
    /** The chapter's fee is being settled. */
    public boolean needHandleChapterFee = true;
    /** The chapter's download result is awaited. */
    public boolean needHandleBookDownloadResult = true;
    /** The book's fee result (a whole-book order) is awaited. */
    public boolean needHandleBookFeeResult;
    public boolean needEnterTws;
    public boolean waitPageRefresh;
    public boolean autoBuy;
    /** An order of the chapter is being handled. */
    public boolean buyHandling;
    /** The fee outcome kept until listening can go on: 0 none, 1 paid, 2 failed. */
    public int needGotoChapterFeeStatus;

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public void setFromAudio(boolean fromAudio) {
        this.fromAudio = fromAudio;
    }

    public boolean isNeedHandleFeeResult() {
        return needHandleFeeResult;
    }

    public void setNeedHandleFeeResult(boolean need) {
        needHandleFeeResult = need;
    }

    public boolean isNeedHandleChapterFee() {
        return needHandleChapterFee;
    }

    public void setNeedHandleChapterFee(boolean need) {
        needHandleChapterFee = need;
    }

    public boolean isNeedHandleBookDownloadResult() {
        return needHandleBookDownloadResult;
    }

    public void setNeedHandleBookDownloadResult(boolean need) {
        needHandleBookDownloadResult = need;
    }

    public boolean isNeedEnterTws() {
        return needEnterTws;
    }

    public void setWaitPageRefresh(boolean wait) {
        waitPageRefresh = wait;
    }

    /**
     * Reads the same cancelled field as isCancelled.
     */
    public boolean isCanceled() {
        return cancelled;
    }

    public void setAutoBuy(boolean autoBuy) {
        this.autoBuy = autoBuy;
    }

    public void setBuyHandling(boolean handling) {
        buyHandling = handling;
    }

    /**
     * Reports the buyHandling flag set by setBuyHandling; nothing else here changes it.
     */
    public boolean isOrderHandled() {
        return buyHandling;
    }

    /**
     * Overwrites any earlier outcome, so the last mark wins; marking failed then success leaves
     * the status at 1.
     */
    public void markPendingFeeSuccess() {
        needGotoChapterFeeStatus = 1;
    }

    public void markPendingFeeFailed() {
        needGotoChapterFeeStatus = 2;
    }

    public boolean isPendingFeeSuccess() {
        return needGotoChapterFeeStatus == 1;
    }

    public boolean isPendingFeeFailed() {
        return needGotoChapterFeeStatus == 2;
    }

    /**
     * Resets to 0, after which both isPending checks return false.
     */
    public void clearPending() {
        needGotoChapterFeeStatus = 0;
    }

    /**
     * Returns the raw code rather than a boolean; the public field may hold values outside 0 to 2
     * if set directly.
     */
    public int getFeeResultState() {
        return needGotoChapterFeeStatus;
    }
}
