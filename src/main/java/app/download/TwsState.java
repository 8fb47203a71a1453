package app.download;

public class TwsState {
    /**
     * Defaults to 0. The phase methods write only 0, 1 or 2, and any other value matches neither
     * check.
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

    /**
     * All flags start false and chapterId starts at 0.
     */
    public TwsState() {
    }

    /**
     * Marks the state initialized and enabled; every other flag stays false.
     */
    public TwsState(int chapterId) {
        this.chapterId = chapterId;
        initialized = true;
        enabled = true;
    }

    public TwsState(int chapterId, boolean active) {
        this.chapterId = chapterId;
        this.active = true;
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
     * isPhaseActive and isPhaseDone are mutually exclusive, and after resetPhase both are false.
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
}
