/*
 * Callback for chapter playback: state changes with the chapter, and start.
 */
package app.magazine;

import app.reader.model.Chapter;

public interface PlayerCallback {
  void onStateChanged(Chapter playChapter);
  void onStart();
}
