package com.torbedor.iReader.idea.bean;

import java.io.Serializable;

/**
 * Where a highlight's idea sits in the book: its chapter (1-based), paragraph and offset in the
 * paragraph, the note it belongs to, and its kind (noteType 1 private).
 */
public class ParagraphIdeaBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public int noteType;
    public int chapterId;
    public String chapterName;
    public double paragraphId;
    public int paragraphOffset;
    public long notesId;
}
