package com.torbedor.iReader.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens and views when night mode or the EPUB font switch changes.
 */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean useSystemFont);
    }

    private static GlobalObserver sInstance;

    public final List<NightChangeObserver> nightObservers = new ArrayList<>();
    public final List<EpubFontSwitchObserver> epubFontObservers = new ArrayList<>();

    public static synchronized GlobalObserver getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalObserver();
        }
        return sInstance;
    }

    public synchronized void registerNightChangeObserver(NightChangeObserver observer) {
        if (observer != null && !nightObservers.contains(observer)) {
            nightObservers.add(observer);
        }
    }

    public synchronized void unRegisterNightChangeObserver(NightChangeObserver observer) {
        nightObservers.remove(observer);
    }

    /** Called when night mode is switched on or off. */
    public void notifyNightChange() {
        List<NightChangeObserver> copy;
        synchronized (this) {
            copy = new ArrayList<>(nightObservers);
        }
        for (NightChangeObserver observer : copy) {
            observer.onNightChanged();
        }
    }

    public synchronized void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null && !epubFontObservers.contains(observer)) {
            epubFontObservers.add(observer);
        }
    }

    public synchronized void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        epubFontObservers.remove(observer);
    }

    public void notifyEpubFontSwitchChange(boolean useSystemFont) {
        List<EpubFontSwitchObserver> copy;
        synchronized (this) {
            copy = new ArrayList<>(epubFontObservers);
        }
        for (EpubFontSwitchObserver observer : copy) {
            observer.onEpubFontSwitchRefresh(useSystemFont);
        }
    }
}
