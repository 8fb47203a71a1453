/*
 * Mutable pairing of a source path and a target path, both initially null.
 */
package app.reader.model;

public class PathPair {
        public String targetPath;
        public String sourcePath;

        public PathPair() {
        }
    }
