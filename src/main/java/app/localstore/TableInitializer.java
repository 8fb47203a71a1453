/*
 * Makes sure database tables exist, checking each table at most until its existence is confirmed.
 * Each create method first reads a boolean flag from SPHelperTemp. When the flag is false, it asks
 * DBAdapter whether the table exists. An existing table sets the flag, and a missing one is
 * created through its DAO or SQL, with the flag still left false. So the call that creates a table
 * does not set the flag. The next call finds the table and sets it, and from then on no database
 * query is made. resetFlags clears five flags so that those tables are checked again.
 */
package app.localstore;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;

import zalverel.channel2.ChannelDao;
import app.voice.download.DownloadTaskDao;
import zalverel.emot.EmotInfoDao;
import zalverel.emot.EmotPackDao;
import zalverel.freebook.FreeBookStore;
import zalverel.readhistory.ReadHistoryDao;
import zalverel.idea.LocalIdeaDao;
import app.idea.db.PercentIdeaDao;
import zalverel.knowledge.KnowledgeDao;
import reader.stats.db.ReadCountDAO;
import reader.stats.db.ReadTimeDAO;
import app.relation.RelationDao;

/**
 * Creates database tables when missing and remembers in SPHelperTemp
 * which tables already exist.
 */
public class TableInitializer {

    /**
     * Each flag is stored in SPHelperTemp under exactly this literal. Changing a literal makes
     * existing installs read false and check the database again.
     */
    public static final String  FLAG_CREATE_SIGN             = "is_create_sign";
    public static final String  FLAG_CREATE_PERCENT_IDEA     = "is_create_percentIdea";
    public static final String  FLAG_CREATE_IDEA             = "is_create_idea";
    public static final String  FLAG_CREATE_SERVER_IDEA      = "is_create_serverIdea";
    public static final String  FLAG_CREATE_SERVER_IDEA_NUM  = "is_create_serverIdeaNum";
    public static final String  FLAG_CREATE_READ_COUNT       = "is_create_read_count";
    public static final String  FLAG_CREATE_READ_TIME        = "is_create_read_time";
    public static final String  FLAG_CREATE_READ_HISTORY     = "is_creat_read_history";
    public static final String  FLAG_CREATE_IDEA_SWITCH      = "is_create_IdeaSwitch";
    public static final String  FLAG_CREATE_KNOWLEDGE        = "is_create_knowledge";
    public static final String  FLAG_CREATE_CHANNEL          = "is_create_channel";
    public static final String  FLAG_CREATE_EDITOR_PACK      = "is_create_editor_pack";
    public static final String  FLAG_CREATE_EDITOR_EMOT      = "is_create_editor_emot";
    public static final String  FLAG_CREATE_RELATION         = "is_create_relation";
    public static final String  FLAG_CREATE_BATCH_DOWNLOAD   = "is_create_batch_download";
    public static final String  FLAG_CREATE_FREE_CHANNEL     = "is_create_free_channel";

    /**
     * Clears the created flags of the sign, idea and editor tables.
     */
    public static void resetFlags() {

        SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_SIGN, false);
        SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_PERCENT_IDEA, false);
        SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_IDEA, false);
        SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_EDITOR_PACK, false);
        SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_EDITOR_EMOT, false);
    }

    /**
     * Sign Table
     */
    public static void createSignTable() {
        // Once the flag is true, the whole method is a single preference read with no database
        // access.
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_SIGN, false)) {
            if (DBAdapter.getInstance().isTBExist("sign")) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_SIGN, true);
            } else {
                // Only this method creates its table from DBAdapter's own SQL instead of a DAO.
                // The flag stays false here and is set on the next call, once isTBExist confirms
                // the table.
                DBAdapter.getInstance().createTB(DBAdapter.getSQLCreateSign());
            }
        }
    }

    /**
     * Idea Table
     */
    public static void createIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_IDEA, false)) {
            // The literal name must equal the table LocalIdeaDao.createTable() makes. Otherwise the
            // flag is never set and createTable() runs on every call.
            if (DBAdapter.getInstance().isTBExist("paragrahIdea")) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_IDEA, true);
            } else {
                LocalIdeaDao.getInstance().createTable();
            }
        }
    }

    /**
     * Read Count Table
     */
    public static void createReadCountTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_READ_COUNT, false)) {
            // Takes the table name from the same DAO that creates the table, so the existence
            // check and the creation always refer to one name.
            if (DBAdapter.getInstance().isTBExist(ReadCountDAO.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_READ_COUNT, true);
            } else {
                ReadCountDAO.getInstance().createTable();
            }
        }
    }

    /**
     * Read Time Table
     */
    public static void createReadTimeTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_READ_TIME, false)) {
            if (DBAdapter.getInstance().isTBExist(ReadTimeDAO.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_READ_TIME, true);
            } else {
                ReadTimeDAO.getInstance().createTable();
            }
        }
    }

    /**
     * Read History Table
     */
    public static void createReadHistoryTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_READ_HISTORY, false)) {
            if (DBAdapter.getInstance().isTBExist(ReadHistoryDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_READ_HISTORY, true);
            } else {
                // If creation fails without throwing, the flag stays false, and every later call
                // checks the database and tries again.
                ReadHistoryDao.getInstance().createTable();
            }
        }
    }

    /**
     * Knowledge Table
     */
    public static void createKnowledgeTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_KNOWLEDGE, false)) {
            if (DBAdapter.getInstance().isTBExist(KnowledgeDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_KNOWLEDGE, true);
            } else {
                KnowledgeDao.getInstance().createTable();
            }
        }
    }

    /**
     * Channel Table
     */
    public static void createChannelTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_CHANNEL, false)) {
            if (DBAdapter.getInstance().isTBExist(ChannelDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_CHANNEL, true);
            } else {
                ChannelDao.getInstance().createTable();
            }
        }
    }

    /**
     * Editor Emot Table
     */
    public static void createEditorEmotTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_EDITOR_EMOT, false)) {
            if (DBAdapter.getInstance().isTBExist(EmotInfoDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_EDITOR_EMOT, true);
            } else {
                EmotInfoDao.getInstance().createTable();
            }
        }
    }

    /**
     * Editor Pack Table
     */
    public static void createEditorPackTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_EDITOR_PACK, false)) {
            if ( DBAdapter.getInstance().isTBExist(EmotPackDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_EDITOR_PACK, true);
            } else {
                EmotPackDao.getInstance().createTable();
            }
        }
    }
    
    /**
     * Relation Table
     */
    public static void createRelationTable() {
        // Follows the same check, flag and create steps as the methods above.
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_RELATION, false)) {
            if (DBAdapter.getInstance().isTBExist(RelationDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_RELATION, true);
            } else {
                RelationDao.getInstance().createTable();
            }
        }
    }
    
    public static void createBatchDownloadTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_BATCH_DOWNLOAD, false)) {
            if (DBAdapter.getInstance().isTBExist(DownloadTaskDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_BATCH_DOWNLOAD, true);
            } else {
                DownloadTaskDao.getInstance().createTable();
            }
        }
    }

    public static void createPercentIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_PERCENT_IDEA, false)) {
            // This DAO is reached through getShared rather than getInstance, both for the name
            // check and for creation.
            if (DBAdapter.getInstance().isTBExist(PercentIdeaDao.getShared().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_PERCENT_IDEA, true);
            } else {
                PercentIdeaDao.getShared().createTable();
            }
        }
    }

    public static void createFreeChannelTable() {
        if (!SPHelperTemp.getInstance().getBoolean(FLAG_CREATE_FREE_CHANNEL, false)) {
            // Reads and sets the free channel flag, while the table name and creation come from
            // FreeBookStore.
            if (DBAdapter.getInstance().isTBExist(FreeBookStore.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(FLAG_CREATE_FREE_CHANNEL, true);
            } else {
                FreeBookStore.getInstance().createTable();
            }
        }
    }
}
