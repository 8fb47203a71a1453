/*
 * Filters file names first by the base extension and folder rules, then by a search name, either
 * as a substring or as an exact match of the part before the last dot.
 */
package app.file;

import java.io.File;

public class NameFilter extends BaseFileFilter {
    public String fileName;
    public boolean containsMatch;

    public NameFilter(boolean useContainsMatch, String name, String[] exts, boolean isIncludeFolder) {
        super(exts, isIncludeFolder);
        fileName = name;
        containsMatch = useContainsMatch;
    }

    @Override
    public boolean accept(File dir, String fname) {
        boolean accepted = super.accept(dir, fname);
        if (accepted) {
            if (containsMatch) {
                // The substring match is case-sensitive, and an empty fileName matches every name.
                int ret = fname.indexOf(fileName);
                if (ret >= 0) {
                    return true;
                } else {
                    return false;
                }

            } else {
                int lastIndex = fname.lastIndexOf(".");
                // Names with no dot, or whose only dot is the first character, fail; e.g.
                // "book.txt" gives "book", which matches fileName "book".
                if (lastIndex > 0) {
                    String sname = (String) fname.subSequence(0, lastIndex);
                    if (sname.equals(fileName)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }
}
