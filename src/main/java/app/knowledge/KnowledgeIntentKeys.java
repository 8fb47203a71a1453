/*
 * Defines shared string constants: keys for stored preferences (SP_ prefix), keys for Intent
 * extras (INTENT_KEY_ prefix), three extra values (book, chapter, feed), two numeric type codes
 * and one intent filter action. Senders and receivers reference these constants so that both use
 * the same spelling.
 */
package app.knowledge;

public class KnowledgeIntentKeys {

    //用于控制开关状态
    public static final String SP_KEY_KNOWLEDGE_SWITCH = "sp_key_knowledge_switch";
    public static final String SP_KEY_KNOWLEDGE_SWITCH_FOR_USER = "sp_key_knowledge_switch_for_user";
    //是否第一次弹窗提醒
    public static final String SP_KEY_IS_LEAD_DIALOG_SHOW = "sp_key_is_lead_dialog_show";
    public static final String SP_KEY_KNOWLEDGE_FIRST_OPEN_ENTITY = "sp_key_knowledge_first_open_entity";
    public static final String SP_KEY_KNOWLEDGE_FIRST_SHOW = "sp_key_knowledge_first_show";

    public static final String INTENT_KEY_KNOWLEDGE_CHAP = "intent_key_knowledge_chap";
    public static final String INTENT_KEY_KNOWLEDGE_IS_RECOVER = "intent_key_knowledge_is_recover";
    public static final String INTENT_KEY_KNOWLEDGE_JUMP_CHAP = "intent_key_knowledge_jump_chap";
    public static final String INTENT_KEY_KNOWLEDGE_BOOKID = "intent_key_knowledge_bookid";
    public static final String INTENT_KEY_KNOWLEDGE_FROM = "intent_key_knowledge_from";
    public static final String INTENT_KEY_KNOWLEDGE_IS_PORTRAIT = "intent_key_knowledge_is_portrait";
    /**
     * These two keys have neither the SP_ nor the INTENT_ prefix, so whether they name a
     * preference or an extra depends on the code that uses them.
     */
    public static final String KEY_KNOWLEDGE_OFFSET_X ="key_knowledge_offset_x";
    public static final String KEY_KNOWLEDGE_OFFSET_Y ="key_knowledge_offset_y";

    public static final String INTENT_KEY_KNOWLEDGE_QUERY = "intent_key_knowledge_query";

    public static final String INTENT_VALUE_KNOWLEDGE_BOOK = "intent_value_knowledge_book";
    public static final String INTENT_VALUE_KNOWLEDGE_CHAPTER = "intent_value_knowledge_chapter";
    public static final String INTENT_VALUE_KNOWLEDGE_FEED = "intent_value_knowledge_feed";
    /**
     * These are plain int codes. Nothing in this class ties them to a particular key, so callers
     * decide where they are stored.
     */
    public static final int KNOWLEDGE_TYPE_1 = 1;
    public static final int KNOWLEDGE_TYPE_2 = 2;
    public static final String INTENT_FILTER_CLEAR_RECOVER_DATA = "intent_filter_clear_recover_data";
}
