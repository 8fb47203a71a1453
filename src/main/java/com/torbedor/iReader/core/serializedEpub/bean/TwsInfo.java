package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * The audio edition of a serialized book, for opening it with listening.
 */
public class TwsInfo implements Serializable {
    /**
     * The book opens with the audio playing.
     */
    public boolean enterTws;
    public int audioId;
    public int chapterId;
    public int mAudioType;
    public String mRelationBookId;
    public String mExtJson;
    public String mExtJsonMore;
}
