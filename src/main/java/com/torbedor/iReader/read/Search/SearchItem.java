package com.torbedor.iReader.read.Search;

/**
 * A place where the searched words were found: the line around them, its chapter and the
 * positions of the words' start and end.
 */
public class SearchItem {
    public String mSearchContent;
    public String mChapterName;
    public int mChapterIndex;
    public String mSearchPositionS;
    public String mSearchPositionE;
}
