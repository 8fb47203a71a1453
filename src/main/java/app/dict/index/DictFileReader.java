/*
 * Looks up a word in a binary dictionary index and copies its entry bytes into a caller's buffer.
 * lookupWord reads the root node count at byte 4. searchIndex walks a tree of three-int nodes, one
 * key character per level, and at the last level yields a block position and an entry count.
 * findInBlock scans that sorted block for the exact word and hands back where the entry lives and
 * how long it is. Every integer is read little-endian through readInt, and all steps share one
 * file pointer, so each relies on the previous one leaving it at the right place.
 */
package app.dict.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DictFileReader {

    public static int READ_ERROR = -1;
    public static int TOO_LARGE = -1;
    public static int RECORD_SIZE = 20 + 240;
    public static int EMPTY_INDEX = -3;
    public static int NOT_FOUND = -2;
    public ReaderState state = new ReaderState(this);

    /**
     * Returns the number of bytes read, or -1 at end of file or on an IOException.
     */
    public static int readBytes(RandomAccessFile file, byte[] buffer, int i) {
        try {
            return file.read(buffer, 0, i);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns 1 after moving the file pointer, or 0 if the seek threw.
     */
    public static long seekTo(RandomAccessFile randomAccessFile,
                              int position) {
        try {
            randomAccessFile.seek(position);
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

    }

    // reads a little-endian 32-bit int
    public static int readInt(RandomAccessFile file) {
        try {
            byte[] b = new byte[4];
            file.read(b);
            int i = 0;
            for (int j = 0; j < 4; j++) {
                // Byte j is shifted left by 8*j bits, so bytes 01 02 00 00 give 1 + 512 = 513;
                // masking with 0xff keeps negative bytes from sign-extending.
                i += (b[j] & 0xff) << (j << 3);
            }
            return i;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    // scans a sorted block of entries: two-byte chars ending in 0, then two ints
    private int findInBlock(RandomAccessFile file, String key, int blockSize,
                            IndexRef ref) {
        // blockSize is the entry count taken from the index, and only the first byte of each
        // character pair is kept. Because entries are sorted, meeting a word greater than the key
        // means the key is absent, so the scan stops early; a read error also ends it with
        // NOT_FOUND.
        for (int i = 0; i < blockSize; ++i) {
            try {
                String word = "";
                StringBuffer sb = new StringBuffer();
                char ch = 'a';
                for (; ch != 0; ) {
                    ch = (char) file.readByte();
                    file.readByte();
                    if (ch != 0) {
                        sb.append(ch);
                    }
                }
                word = sb.toString();
                int wordOffset = readInt(file);
                int paraphraseOffset = readInt(file);
                // On a match the first int goes back through ref and the second is the return
                // value; lookupWord treats them as the entry length and the entry position.
                if (key.equals(word)) {
                    ref.offset = wordOffset;
                    return paraphraseOffset;
                }

                if (word.compareTo(key) > 0)
                    return NOT_FOUND;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return NOT_FOUND;
    }

    // walks the character index tree down to the given depth
    private int searchIndex(RandomAccessFile file, char[] key, int breadth,
                            int depth, int keyOffset, IndexRef ref) {
        if (breadth <= 0)
            return EMPTY_INDEX;
        int searchChar;
        IndexNode[] indexNodes = new IndexNode[breadth];
        // Past the end of the key the search character is 0, so deeper levels take their first
        // node; for "cat" at depth 3 the levels use 'c', 'a' and 't'.
        if (key.length > keyOffset) {
            searchChar = key[keyOffset];
        } else {
            searchChar = 0;
        }

        // Nodes are read in order, 12 bytes each, and the first whose keyChar is not below the
        // search character is taken; if none qualifies the result is -1.
        for (int i = 0; i < breadth; ++i) {
            indexNodes[i] = new IndexNode(this);
            indexNodes[i].keyChar = readInt(file);
            indexNodes[i].childOffset = readInt(file);
            indexNodes[i].dataOffset = readInt(file);

            if (searchChar > indexNodes[i].keyChar) {
                continue;
            }

            // At the last level the node's childOffset (the block's entry count) goes into ref and
            // its dataOffset is the block position. Otherwise the search seeks to dataOffset and
            // recurses, with childOffset as the next level's node count.
            if (depth == 1) {
                ref.offset = indexNodes[i].childOffset;
                return indexNodes[i].dataOffset;
            }

            seekTo(file, indexNodes[i].dataOffset);
            return searchIndex(file, key, indexNodes[i].childOffset,
                    depth - 1, keyOffset + 1, ref);
        }

        return -1;
    }

    public final int lookupWord(String indexPath, String word, byte[] buffer, int bufSize, int searchMode) {
        RandomAccessFile file = null;
        try {
            IndexRef wordRef = new IndexRef(this, 0);
            // A null word or a missing file returns 0. So do an index miss (any negative search
            // result) and an unmatched word, which leaves the length at 0.
            if (word == null)
                return 0;
            if (!new File(indexPath).exists())
                return 0;
            file = new RandomAccessFile(indexPath, "r");
            // The int at byte 4 is the root level's node count; searchMode sets how many key
            // characters the tree search descends.
            seekTo(file, 4);
            int indexCount = readInt(file);
            int firstBlockOffset = searchIndex(file, word.toCharArray(), indexCount,
                    searchMode, 0, wordRef);
            String str = "wordOffset:" + firstBlockOffset;
            if (firstBlockOffset < 0) {
                return 0;
            }
            seekTo(file, firstBlockOffset);
            IndexRef len = new IndexRef(this, 0);
            int wordOffset = findInBlock(file, word,
                    wordRef.offset, len);
            int entryLength = len.offset;
            if (entryLength <= 0)
                return 0;
            // Entries over 20000 bytes, the size of DictionaryManager's buffer, and a null buffer
            // both give TOO_LARGE (-1) without reading anything.
            if (entryLength > 20000 || buffer == null) {
                return TOO_LARGE;
            }
            seekTo(file, wordOffset);
            readBytes(file, buffer, entryLength);

            file.close();
            return entryLength;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
