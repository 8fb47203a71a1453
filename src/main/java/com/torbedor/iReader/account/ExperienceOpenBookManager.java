/*
 * Holds one lazily created shared instance whose openBook and closeBook bodies are empty, so
 * calling them has no effect.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.read.Book.BookItem;

public final class ExperienceOpenBookManager {

    public static ExperienceOpenBookManager instance;

    /**
     * Creation is guarded by the class lock, so concurrent first calls still produce only one
     * instance.
     */
    public static ExperienceOpenBookManager getInstance() {
        synchronized (ExperienceOpenBookManager.class) {
            if (instance == null) {
                instance = new ExperienceOpenBookManager();
            }
        }
        return instance;
    }

    public synchronized void openBook(final BookItem item) {

    }

    public synchronized void closeBook(final String path, final BookItem item, final boolean needOrder) {

    }
}
