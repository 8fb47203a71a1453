/*
 * Contract for a book file: format checks, a numeric book type, and two path accessors that
 * implementors supply.
 */
package app.reader.model;

public interface BookFile {
        public boolean isCHM();

        public boolean isPDF();

        public boolean isOffice();

        public boolean isHTML();

        public boolean isHWN();

        public String getFullPath();

        public int getBookType();


        public String getAbsolutePath();
    }
