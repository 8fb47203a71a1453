package app.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules LogFileScanner applies per directory: count the files, collect all of them ("type
 * one"), collect those under a size, collect those with a suffix. Ignore rules are kept by the
 * scanner itself.
 */
public class FileRules {

    public enum FileRuleKind {
        FileIgnore,
        FileCount,
        FileTypeOne,
        FileSmall,
        FileSuffix
    }

    public static class FileRule {
        public FileRuleKind kind;
        /**
         * The directory the rule is for, ending in "/" as the scanner writes it.
         */
        public String path;
        public long sizeLimit;
        public String suffix;

        public FileRule(FileRuleKind kind, String path) {
            this.kind = kind;
            this.path = path.endsWith("/") ? path : path + "/";
        }
    }

    public List<FileRule> rules = new ArrayList<>();

    public void addRule(FileRule rule) {
        rules.add(rule);
    }

    private FileRule ruleFor(FileRuleKind kind, String dirPath) {
        for (FileRule rule : rules) {
            if (rule.kind == kind && rule.path.equals(dirPath)) {
                return rule;
            }
        }
        return null;
    }

    public FileRule countRuleFor(String dirPath) {
        return ruleFor(FileRuleKind.FileCount, dirPath);
    }

    public FileRule typeOneRuleFor(String dirPath) {
        return ruleFor(FileRuleKind.FileTypeOne, dirPath);
    }

    public FileRule smallRuleFor(String dirPath) {
        return ruleFor(FileRuleKind.FileSmall, dirPath);
    }

    public FileRule suffixRuleFor(String dirPath) {
        return ruleFor(FileRuleKind.FileSuffix, dirPath);
    }
}
