/*
 * A callback contract for segment-based TTS playback. It reports the current segment, its range
 * and the global position, signals the end, and loads more segments in a given LoadDirction.
 */
package app.tws.callback;

import com.torbedor.iReader.Plug.Tts.LoadDirction;
import app.tts.TextSegment;

import java.util.List;

/**
 * TTS 分段播放回调：分段播放、范围、位置、结束及分段加载
 */
public interface TtsSegmentListener {
    void onSegmentPlay(TextSegment seg, int segIndex);

    void onSegmentRange(TextSegment seg, int start, int end);

    void onPositionChanged(int globalPos);

    void onFinish();

    List<TextSegment> loadSegments(LoadDirction direction, TextSegment current);
}
