/*
 * Walks a directory tree and sorts its files into per-directory lists, following rules that are
 * set up beforehand. Ignore rules are kept as a set of directory paths that the scan skips. Other
 * rules go to FileRules, which is asked for each directory which rules apply. Every directory is
 * keyed by its path with a trailing slash, and that key is used both for rule lookup and in the
 * result maps read through the getters. Rules must be added before scan runs, because the lookups
 * happen during the walk.
 */
package app.monitor;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogFileScanner {

    /**
     * The root given to the constructor; the scan starts here.
     */
    public String rootDir;

    public Set<String> ignoredDirs;

    public Map<String, List<File>> otherFiles;

    /**
     * Number of files directly inside each directory that has a count rule; subdirectories are not
     * counted.
     */
    public Map<String, Integer> countsByDir;

    public FileRules rules;

    public Map<String, List<File>> typeOneFiles;
    public Map<String, List<File>> smallFiles;
    public Map<String, List<File>> suffixFiles;

    /**
     * Throws a RuntimeException when the directory does not exist, so a scanner always has a real
     * root.
     */
    public LogFileScanner(String dir) {
        if (!FILE.isDirExist(dir)) {
            throw new RuntimeException("dir not found");
        }
        rootDir = dir;
        countsByDir = new ArrayMap<String, Integer>();
        ignoredDirs = new HashSet<String>();
        rules = new FileRules();
        typeOneFiles = new ArrayMap<String, List<File>>();
        suffixFiles = new ArrayMap<String, List<File>>();
        smallFiles = new ArrayMap<String, List<File>>();
        otherFiles = new ArrayMap<>();
    }

    /**
     * The maps are not cleared, so calling scan again appends the same files and adds to the
     * counts a second time.
     */
    public void scan() {
        scanDirectory(rootDir);
    }

    private void scanDirectory(String path) {
        // Adds a trailing slash where missing; for example "/data/logs" becomes "/data/logs/", the
        // form that ignore paths and result keys use.
        final String dirPath = path.endsWith("/") ? path : path + "/";
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return;
        }
        // Skipping here also skips every directory below this one.
        if (ignoredDirs.contains(dirPath)) {
            return;
        }
        final FileRules.FileRule countRule = rules.countRuleFor(dirPath);
        final FileRules.FileRule typeOneRule = rules.typeOneRuleFor(dirPath);
        final FileRules.FileRule smallRule = rules.smallRuleFor(dirPath);
        final FileRules.FileRule suffixRule = rules.suffixRuleFor(dirPath);
        final boolean hasTypeOne = typeOneRule != null;
        final boolean hasSmall = smallRule != null;
        final boolean hasSuffix = suffixRule != null;
        final boolean hasCount = countRule != null;
        // The filter is only used to walk the tree; matching files are collected into the maps
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    // Each subdirectory is scanned in full, depth first, before the remaining
                    // entries of this directory. Absolute paths come without a trailing slash and
                    // get one when scanDirectory starts.
                    scanDirectory(file.getAbsolutePath());
                    return false;
                }
                if (hasTypeOne) {
                    addFileToMap(typeOneFiles, dirPath, file);
                }
                if (hasSmall) {
                    // The comparison is strict: a file whose length equals sizeLimit is left out.
                    if (file.length() < smallRule.sizeLimit) {
                        addFileToMap(smallFiles, dirPath, file);
                    }
                }
                if (hasSuffix) {
                    // Matches against the full absolute path, so the suffix can cover more than
                    // the extension.
                    if (file.getAbsolutePath().endsWith(suffixRule.suffix)) {
                        addFileToMap(suffixFiles, dirPath, file);
                    }
                }
                if (hasCount) {
                    Integer count = countsByDir.get(dirPath);
                    if (null == count) {
                        count = 0;
                    }
                    countsByDir.put(dirPath, count + 1);
                }
                return false;
            }
        });
    }

    /**
     * An ignore rule only needs its path, which must end with "/" to match the normalized
     * directory keys.
     */
    public void addRule(FileRules.FileRule rule) {
        if (rule.kind == FileRules.FileRuleKind.FileIgnore) {
            ignoredDirs.add(rule.path);
        } else {
            this.rules.addRule(rule);
        }
    }

    /**
     * Returns null when no file was recorded for that directory; the key must carry the trailing
     * slash.
     */
    public List<File> getOtherFiles(String dir) {
        return otherFiles.get(dir);
    }

    public Map<String, List<File>> getOtherMap() {
        return otherFiles;
    }

    public Map<String, Integer> getCounts() {
        return countsByDir;
    }

    public List<File> getSmallFiles(String dir) {
        return smallFiles.get(dir);
    }

    public Map<String, List<File>> getSmallFileMap() {
        return smallFiles;
    }

    public List<File> getSuffixFiles(String dir) {
        return suffixFiles.get(dir);
    }

    public Map<String, List<File>> getSuffixMap() {
        return suffixFiles;
    }

    public List<File> getTypeOneFiles(String dir) {
        return typeOneFiles.get(dir);
    }

    public Map<String, List<File>> getTypeOneMap() {
        return typeOneFiles;
    }

    /**
     * Creates the list the first time a directory key is used.
     */
    private void addFileToMap(Map<String, List<File>> map, String dir, File file) {
        if (map == null) {
            return;
        }
        if (!map.containsKey(dir)) {
            map.put(dir, new ArrayList<File>());
        }
        map.get(dir).add(file);
    }
}
