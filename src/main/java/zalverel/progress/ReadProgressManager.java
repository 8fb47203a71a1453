package zalverel.progress;

import zalverel.shelf.ShelfGroup;

/**
 * Reading progress of shelf books under the name the reader uses; kept by {@link ShelfGroup}
 * (hasProgress, saveProgress, saveChapterName, ...).
 */
public class ReadProgressManager extends ShelfGroup {

    private ReadProgressManager() {
    }
}
