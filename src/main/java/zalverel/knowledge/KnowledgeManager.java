package zalverel.knowledge;

import app.knowledge.KnowledgeEntityHelper;

/**
 * The reader's knowledge entries (keywords explained in the text), reached by the name the reader
 * uses; the work is {@link KnowledgeEntityHelper}'s.
 */
public class KnowledgeManager {

    public static KnowledgeEntityHelper getInstance() {
        return KnowledgeEntityHelper.getInstance();
    }
}
