/*
 * Stores issue catalogue data, per-format download state, EPUB article lists and favourites in one
 * SQLite database behind a single process-wide instance. Callers get the instance with
 * getInstance, open it with init and close it with clear; most public entry points check
 * isInitialized and quietly do nothing while the database is closed. Issue rows hold catalogue and
 * local preview data, ISSUE_FORMAT rows hold each issue's state per format, ARTICLE rows hold an
 * issue's article list and FAVORITE rows hold saved positions in an order. Each table group has
 * its own lock object, and each Async method queues the matching synchronous method on the
 * database task queue and then notifies an optional listener.
 */
package pl.melterel.template;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class FilesDatabase {

    private static final String TAG = "FilesDatabase";
    /**
     * One monitor per table group. Methods that touch two groups nest the locks the same way:
     * IssueTableLock outside IssueFormatLock or ArticleTableLock, and IssueFormatLock outside
     * ArticleTableLock. Keeping that nesting in new code prevents two threads from each holding
     * one lock while waiting for the other.
     */
    private final Object IssueTableLock = new Object();
    private final Object IssueFormatLock = new Object();
    private final Object ArticleTableLock = new Object();
    private final Object FavoriteTableLock = new Object();

    /**
     * Article column names. Article rows are keyed by issue guid plus AR_INDEX, so an issue's
     * articles are stored per guid and not per format, and getArts returns them in ascending
     * AR_INDEX order.
     */
    public static final String AR_ISGUID = "ar_isguid";
    public static final String AR_HREF = "ar_href";
    public static final String AR_PATH = "ar_path";
    public static final String AR_INDEX = "ar_index";
    public static final String AR_TITLE = "ar_title";
    public static final String AR_SECTION = "ar_section";
    public static final String AR_URL = "ar_url";
    public static final String AR_ID = "ar_id";

    /**
     * Since schema version 11, favourite rows are keyed by issue guid, format and index. FAV_ORDER
     * holds the position that getFavorites sorts by.
     */
    public static final String FAV_ISGUID = "fav_isguid";
    public static final String FAV_FORMAT = "fav_format";
    public static final String FAV_INDEX = "fav_index";
    public static final String FAV_ORDER = "fav_order";

    /**
     * createFilesTable creates is_guid, is_modtime, is_prevfileok, is_zipfileok and
     * is_thumbsrendered. Every other issue column is added later by an upgradeToVersion step.
     */
    private static final String IS_GUID = "is_guid";
    private static final String IS_MODTIME = "is_modtime";
    private static final String IS_PREVURL = "is_prevurl";
    private static final String IS_SERVER_PREVURL = "is_server_prevurl";
    private static final String IS_PREVFILEOK = "is_prevfileok";
    private static final String IS_ZIPFILEOK = "is_zipfileok";
    private static final String IS_PDFFILEOK = "is_pdffileok";
    private static final String IS_THUMBSRENDERED = "is_thumbsrendered";
    private static final String IS_HASCOVER = "is_hascover";

    private static final String IS_PRICE = "is_price";
    private static final String IS_STORE_PRICE = "is_store_price";
    private static final String IS_DATE = "is_date";
    private static final String IS_DATE_STR = "is_date_str";
    private static final String IS_NAME = "is_name";
    private static final String IS_DESC = "is_desc";
    private static final String IS_ICURL = "is_icurl";
    private static final String IS_SUBSCRIBED = "is_subscribed";
    private static final String IS_PRODUCTID = "is_productid";
    private static final String IS_MODDATE = "is_moddate";
    private static final String IS_LAST_INDEX = "is_last_index";
    private static final String IS_HASH = "is_hash";

    /**
     * This table has held per-issue, per-format state since version 9. It is keyed by guid
     * together with the format's stored name from formatDbName.
     */
    private static final String ISSUE_FORMAT_TABLE = "ISSUE_FORMAT";
    private static final String ISF_GUID = "isf_guid";
    private static final String ISF_FORMAT = "isf_format";
    private static final String ISF_SERVER_MOD_DATE = "isf_server_mod_date";
    private static final String ISF_MOD_DATE = "isf_mod_date";
    private static final String ISF_DOWNLOADED = "isf_downloaded";
    private static final String ISF_THUMBS_RENDERED = "isf_thumbs_rendered";
    private static final String ISF_LAST_INDEX = "isf_last_index";
    private static final String ISF_HASH = "isf_hash";

    /**
     * These two maps translate in both directions between Format values and the strings stored in
     * isf_format. They are static but are filled by the private constructor, so they stay empty
     * until getInstance has built an instance. Only fmtEPub and fmtPdf are mapped, and any other
     * Format looks up to null.
     */
    private static HashMap<Format, String> formatDbName = new HashMap<Format, String>();
    private static HashMap<String, Format> formatFromDbName = new HashMap<String, Format>();
    
    private static final String ARTICLE_TABLE = "ARTICLE";
    private static final String ISSUE_TABLE = "ISSUE";
    private static final String FAVORITE_TABLE = "FAVORITE";
    private static final String DATABASE_NAME = "files.db";
    /**
     * Raising this number needs a matching branch in upgradeToVersion. onCreate replays every step
     * from 1 up to this value, so a fresh install and an upgraded one end with the same schema.
     */
    private static final int DATABASE_VERSION = 11;

    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;
    /**
     * This is the process-wide instance. isInitialized also requires its helper to be set, so an
     * instance that exists but has not been initialised counts as closed.
     */
    private static FilesDatabase db = null;
    
    private FilesDatabase() {
        formatDbName.put(Format.fmtEPub, "EPUB");
        formatDbName.put(Format.fmtPdf, "PDF");
        formatFromDbName.put("EPUB", Format.fmtEPub);
        formatFromDbName.put("PDF", Format.fmtPdf);
    }
    
    /**
     * Opens the database at most once per instance. getWritableDatabase is the point where
     * SQLiteOpenHelper runs onCreate or onUpgrade, so the first call can run the whole migration
     * chain before it returns.
     */
    public void init(){
        if (!isInitialized()) {
            mDatabaseHelper = new DatabaseHelper(CustomApplication.getContext());
            mDb = mDatabaseHelper.getWritableDatabase();
        }
    }

    /**
     * Closing the helper also closes the connection it opened. Nulling the helper makes
     * isInitialized false, so later guarded calls skip their work.
     */
    private void close(){
        synchronized (IssueTableLock){
            synchronized (ArticleTableLock){
                mDatabaseHelper.close();
                mDatabaseHelper = null;
            }
        }
    }
    
    public static boolean isInitialized(){
        return db != null && db.mDatabaseHelper != null;
    }
    
    /**
     * Creates the instance lazily but does not open it; init must follow before any guarded method
     * does real work. After clear, the next call here builds a new instance.
     */
    public static synchronized FilesDatabase getInstance() {
        if (db == null){
            db = new FilesDatabase();
        }
        return db;
    }
    
    /**
     * Does nothing when the database is not open. Otherwise it closes the database and drops the
     * instance, so the next getInstance and init start with a new helper.
     */
    public static synchronized void clear(){
        if (isInitialized()){
            db.close();
            db = null;
        }
    }
    
    private static class IssueFileEntry{
        public String guid;
        public boolean zipFileOk;
        public boolean pdfFileOk;
    }
    
    /**
     * The helper is an inner, non-static class, so the migration code can call the outer
     * getIssueFormatValues while building format rows.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the version-0 ISSUE and ARTICLE tables, then runs every upgrade step from 1 to
         * DATABASE_VERSION. This way a new database gets exactly the same ALTER and CREATE
         * statements as an old one.
         */
        @Override
        public void  onCreate(SQLiteDatabase db) {
            createFilesTable(db);
            onUpgrade(db, 0, DATABASE_VERSION);
        }

        /**
         * Runs one step for each version above oldVersion, in ascending order. For example,
         * oldVersion 8 and newVersion 11 run steps 9, 10 and 11. The pre-increment stops step
         * oldVersion itself from running a second time.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            while (++oldVersion <= newVersion) {
                upgradeToVersion(db, oldVersion);
            }
        }

        /**
         * Any exception from these statements is swallowed, and onCreate still continues with the
         * upgrade steps.
         */
        private void createFilesTable(SQLiteDatabase database) {
            try{
                database.execSQL("CREATE TABLE " + ISSUE_TABLE +
                        "("+ IS_GUID + " TEXT PRIMARY KEY, " +
                        IS_MODTIME + " TEXT, " +
                        IS_PREVFILEOK + " TEXT, " +
                        IS_ZIPFILEOK + " INTEGER, " +
                        IS_THUMBSRENDERED + " INTEGER" +
                        ")");
                // The unique index repeats the primary key on is_guid.
                database.execSQL("CREATE UNIQUE INDEX idx_issue_primary ON " + ISSUE_TABLE + "(" + IS_GUID + ")");
                database.execSQL("CREATE TABLE " + ARTICLE_TABLE +
                        "("+ AR_ISGUID + " TEXT, " +
                        AR_HREF + " TEXT, " +
                        AR_PATH + " TEXT, " +
                        AR_INDEX + " INTEGER, " +
                        AR_TITLE + " TEXT, " +
                        AR_SECTION + " TEXT, " +
                        AR_URL + " TEXT, " +
                        AR_ID + " TEXT, " +
                        "PRIMARY KEY ("+ AR_ISGUID + ", " + AR_INDEX + ")" +
                        ")");
                database.execSQL("CREATE UNIQUE INDEX idx_article_primary ON " + ARTICLE_TABLE + "(" + AR_ISGUID + ", " + AR_INDEX + ")");
                // This index on the guid alone matches the per-issue lookups and deletes in
                // hasArts, getArts, setArts and deleteIssueFormatFromDb.
                database.execSQL("CREATE INDEX idx_article_isguid ON " + ARTICLE_TABLE + "(" + AR_ISGUID + ")");
	    	} catch (Exception ignored){}
	    }

        /**
         * Applies the schema change for exactly one version. Versions 1 and 2, and any number
         * without a branch, change nothing. Added columns carry defaults, so existing rows get ''
         * or 0 instead of NULL.
         */
        private void upgradeToVersion(SQLiteDatabase database, int version) {
            if (version == 3) {
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PREVURL + " TEXT DEFAULT ''");
            }
            else if (version == 4) {
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PDFFILEOK + " INTEGER DEFAULT 0");
            }
            else if (version == 5) {
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_HASCOVER + " INTEGER DEFAULT 0");
            }
            else if (version == 6) {
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PRICE + " TEXT DEFAULT ''");
            }
            else if (version == 7) {
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DATE + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DATE_STR + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_NAME + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DESC + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_ICURL + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_SUBSCRIBED + " INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PRODUCTID + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_MODDATE + " TEXT DEFAULT ''");
            }
            else if (version == 8) {
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_LAST_INDEX + " INTEGER DEFAULT 0");
            }
            else if (version == 9) {
                // The new issue columns must exist before migrateDataToVersion9 runs at the end of
                // this step, because it copies values into is_server_prevurl and is_store_price
                // and reads the older flags.
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_STORE_PRICE + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_SERVER_PREVURL + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_HASH + " INTEGER DEFAULT 0");
                // The per-format table is keyed by guid and format name, so one issue can have at
                // most one EPUB row and one PDF row.
                database.execSQL("CREATE TABLE " + ISSUE_FORMAT_TABLE +
                        "("+ ISF_GUID + " TEXT, " +
                        ISF_FORMAT + " TEXT, " +
                        ISF_SERVER_MOD_DATE + " TEXT, " +
                        ISF_MOD_DATE + " TEXT, " +
                        ISF_DOWNLOADED + " INTEGER, " +
                        ISF_THUMBS_RENDERED + " INTEGER, " +
                        ISF_LAST_INDEX + " INTEGER, " +
                        ISF_HASH + " INTEGER, " +
                        "PRIMARY KEY ("+ ISF_GUID + ", " + ISF_FORMAT + ")" +
                        ")");
                database.execSQL("CREATE UNIQUE INDEX idx_issue_format_primary ON " + ISSUE_FORMAT_TABLE + "(" + ISF_GUID + ", " + ISF_FORMAT + ")");
                database.execSQL("CREATE INDEX idx_issue_format_isf_guid ON " + ISSUE_FORMAT_TABLE + "(" + ISF_GUID + ")");
                migrateDataToVersion9(database);
            }
            else if (version == 10) {
                // The first favourite table keys rows by guid and index only, while its unique
                // index below already includes the format.
                database.execSQL("CREATE TABLE " + FAVORITE_TABLE +
                "("+ FAV_ISGUID + " TEXT, " +
                FAV_FORMAT + " TEXT, " +
                FAV_INDEX + " INTEGER, " +
                FAV_ORDER + " INTEGER, " +
                "PRIMARY KEY ("+ FAV_ISGUID + ", " + FAV_INDEX + ")" +
                ")");
        database.execSQL("CREATE UNIQUE INDEX idx_favorite_primary ON " + FAVORITE_TABLE + "(" + FAV_ISGUID + ", " + FAV_FORMAT + ", " + FAV_INDEX + ")");
            }
            else if (version == 11) {
                // The favourite key takes the format too, so the same index can be kept in both
                // formats of an issue. The table is rebuilt with its rows.
                database.execSQL("ALTER TABLE " + FAVORITE_TABLE + " RENAME TO " + FAVORITE_TABLE + "_OLD");
                database.execSQL("CREATE TABLE " + FAVORITE_TABLE +
                "("+ FAV_ISGUID + " TEXT, " +
                FAV_FORMAT + " TEXT, " +
                FAV_INDEX + " INTEGER, " +
                FAV_ORDER + " INTEGER, " +
                "PRIMARY KEY ("+ FAV_ISGUID + ", " + FAV_FORMAT + ", " + FAV_INDEX + ")" +
                ")");
                // SELECT * copies columns by position, so the new table must list the same four
                // columns in the same order as the old one.
                database.execSQL("INSERT INTO " + FAVORITE_TABLE + " SELECT * FROM " + FAVORITE_TABLE + "_OLD");
                database.execSQL("DROP TABLE " + FAVORITE_TABLE + "_OLD");
                // SQLite keeps an index under its name when its table is renamed.
                // idx_favorite_primary therefore stays attached to the _OLD table until the drop,
                // and creating it before the drop would fail because the name already exists.
                database.execSQL("CREATE UNIQUE INDEX idx_favorite_primary ON " + FAVORITE_TABLE + "(" + FAV_ISGUID + ", " + FAV_FORMAT + ", " + FAV_INDEX + ")");
            }
        }

        /**
         * Fills the version 9 columns and table from the older per-issue flags. The server preview
         * URL and store price start as copies of the local preview URL and price. Each issue gets
         * at most one format row: EPUB if its zip flag is 1, otherwise PDF if its pdf flag is 1,
         * otherwise none. An issue with both flags set keeps only an EPUB row.
         */
        private void migrateDataToVersion9(SQLiteDatabase database) {
            database.execSQL(String.format("update %s set %s = %s, %s = %s", ISSUE_TABLE, IS_SERVER_PREVURL, IS_PREVURL, IS_STORE_PRICE, IS_PRICE));
            Cursor c = database.query(ISSUE_TABLE, null, null, null, null, null, null);
            while (c.moveToNext()) {
                String isGuid = c.getString(c.getColumnIndex(IS_GUID));
                IssueManager is = new IssueManager();
                is.guid = isGuid;
                // The flags are read with == 1, so 0, NULL read as 0, and any other number all
                // count as not present.
                boolean zipFileOk = c.getInt(c.getColumnIndex(IS_ZIPFILEOK)) == 1;
                boolean pdfFileOk = c.getInt(c.getColumnIndex(IS_PDFFILEOK)) == 1;
                String modDate = c.getString(c.getColumnIndex(IS_MODDATE));
                boolean thumbsRendered = c.getInt(c.getColumnIndex(IS_THUMBSRENDERED)) == 1;
                int lastIndex = c.getInt(c.getColumnIndex(IS_LAST_INDEX));
                IssueManager.IssueFormat issueFormat = null;
                if (zipFileOk) {
                    issueFormat = new IssueManager.EPubFormat(is);
                } else if (pdfFileOk) {
                    issueFormat = new IssueManager.PdfFormat(is);
                }
                if (issueFormat != null) {
                    // The single old modification date becomes both the local and the server date,
                    // so the two start equal after migration. downloaded is set to true because a
                    // row is only made for an issue whose file flag was set.
                    issueFormat.modDate = Utils.dateToUTC(modDate);
                    issueFormat.serverModDate = Utils.dateToUTC(modDate);
                    issueFormat.downloaded = true;
                    issueFormat.thumbsRendered = thumbsRendered;
                    issueFormat.lastIndex = lastIndex;
                    ContentValues values = new ContentValues();
                    getIssueFormatValues(issueFormat, values);
                    database.insert(ISSUE_FORMAT_TABLE, null, values);
                }
            }
            c.close();
        }
    }

    /**
     * Values for an issue that has no row yet. The preview URL, preview-file flag and cover flag
     * start as '' or 0 instead of taking the object's values. Catalogue fields and the hash come
     * from the object.
     */
    private ContentValues getIssueValuesForNew(IssueManager is, ContentValues values) {
        values.clear();
        values.put(IS_GUID, is.guid);
        values.put(IS_MODTIME, "");
        values.put(IS_PREVURL, "");
        values.put(IS_SERVER_PREVURL, is.serverPrevUrl);
        values.put(IS_PREVFILEOK, 0);
        values.put(IS_ZIPFILEOK, 0);
        values.put(IS_PDFFILEOK, 0);
        values.put(IS_THUMBSRENDERED, 0);
        values.put(IS_HASCOVER, 0);
        values.put(IS_PRICE, is.price);
        values.put(IS_STORE_PRICE, is.storePrice);
        values.put(IS_DATE, is.date);
        values.put(IS_DATE_STR, is.dateStr);
        values.put(IS_NAME, is.issName);
        values.put(IS_DESC, is.issDesc);
        values.put(IS_ICURL, is.icUrl);
        values.put(IS_SUBSCRIBED, is.isSubscribed ? 1 : 0);
        values.put(IS_PRODUCTID, is.productId);
        values.put(IS_MODDATE, "");
        values.put(IS_LAST_INDEX, 0);
        values.put(IS_HASH, is.getDbHash());
        return values;
    }

    /**
     * Values for rewriting a known issue. Unlike getIssueValuesForNew, this writes the object's
     * own preview URL, preview-file flag and cover flag. The old per-issue file flags, thumbnail
     * flag, is_modtime, is_moddate and is_last_index are written as fixed '' or 0; the methods
     * here read download state from ISSUE_FORMAT rows instead.
     */
    private ContentValues getIssueValues(IssueManager is, ContentValues values) {
        values.clear();
        values.put(IS_GUID, is.guid);
        values.put(IS_MODTIME, "");
        values.put(IS_PREVURL, is.prevUrl);
        values.put(IS_SERVER_PREVURL, is.serverPrevUrl);
        values.put(IS_PREVFILEOK, is.prevFileOK ? 1 : 0);
        values.put(IS_ZIPFILEOK, 0);
        values.put(IS_PDFFILEOK, 0);
        values.put(IS_THUMBSRENDERED, 0);
        values.put(IS_HASCOVER, is.hasCover ? 1 : 0);
        values.put(IS_PRICE, is.price);
        values.put(IS_STORE_PRICE, is.storePrice);
        values.put(IS_DATE, is.date);
        values.put(IS_DATE_STR, is.dateStr);
        values.put(IS_NAME, is.issName);
        values.put(IS_DESC, is.issDesc);
        values.put(IS_ICURL, is.icUrl);
        values.put(IS_SUBSCRIBED, is.isSubscribed ? 1 : 0);
        values.put(IS_PRODUCTID, is.productId);
        values.put(IS_MODDATE, "");
        values.put(IS_LAST_INDEX, 0);
        values.put(IS_HASH, is.getDbHash());
        return values;
    }

    /**
     * Copies catalogue and local preview fields from the current cursor row into the object. It
     * does not read is_hash, is_modtime, is_moddate, is_last_index or the zip, pdf and thumbnail
     * flags.
     */
    private void getIssueFromCursor(IssueManager is, Cursor c) {
        is.guid = c.getString(c.getColumnIndex(IS_GUID));
        is.date = c.getString(c.getColumnIndex(IS_DATE));
        is.dateStr = c.getString(c.getColumnIndex(IS_DATE_STR));
        is.issName = c.getString(c.getColumnIndex(IS_NAME));
        is.issDesc = c.getString(c.getColumnIndex(IS_DESC));
        is.icUrl = c.getString(c.getColumnIndex(IS_ICURL));
        is.isSubscribed = c.getInt(c.getColumnIndex(IS_SUBSCRIBED)) == 1;
        is.productId = c.getString(c.getColumnIndex(IS_PRODUCTID));
        is.prevUrl = c.getString(c.getColumnIndex(IS_PREVURL));
        is.serverPrevUrl = c.getString(c.getColumnIndex(IS_SERVER_PREVURL));
        is.prevFileOK = c.getInt(c.getColumnIndex(IS_PREVFILEOK)) == 1;
        is.hasCover = c.getInt(c.getColumnIndex(IS_HASCOVER)) == 1;
        is.price = c.getString(c.getColumnIndex(IS_PRICE));
        is.storePrice = c.getString(c.getColumnIndex(IS_STORE_PRICE));
    }

    /**
     * The format column gets the name from formatDbName, and the guid comes from the format's own
     * issue, so format.im must be set. The hash column stores getDbHash() at write time, and
     * addIssues later compares it with a freshly computed one.
     */
    private ContentValues getIssueFormatValues(IssueManager.IssueFormat format, ContentValues values) {
        values.clear();
        values.put(ISF_GUID, format.im.guid);
        values.put(ISF_FORMAT, formatDbName.get(format.format));
        values.put(ISF_MOD_DATE, format.modDate);
        values.put(ISF_SERVER_MOD_DATE, format.serverModDate);
        values.put(ISF_DOWNLOADED, format.downloaded ? 1 : 0);
        values.put(ISF_THUMBS_RENDERED, format.thumbsRendered ? 1 : 0);
        values.put(ISF_LAST_INDEX, format.lastIndex);
        values.put(ISF_HASH, format.getDbHash());
        return values;
    }

    /**
     * Builds a format attached to the given issue from the current row. Only the stored name EPUB
     * gives an EPubFormat; any other value, including an unmapped or null one, gives a PdfFormat.
     * init runs first, and the row's values are assigned after it.
     */
    private IssueManager.IssueFormat getIssueFormatFromCursor(IssueManager is, Cursor c) {
        IssueManager.IssueFormat format;
        Format f = formatFromDbName.get(c.getString(c.getColumnIndex(ISF_FORMAT)));
        if (f == Format.fmtEPub) {
            format = new IssueManager.EPubFormat(is);
        } else {
            format = new IssueManager.PdfFormat(is);
        }
        format.init();
        format.modDate = c.getString(c.getColumnIndex(ISF_MOD_DATE));
        format.serverModDate = c.getString(c.getColumnIndex(ISF_SERVER_MOD_DATE));
        format.downloaded = c.getInt(c.getColumnIndex(ISF_DOWNLOADED)) == 1;
        format.thumbsRendered = c.getInt(c.getColumnIndex(ISF_THUMBS_RENDERED)) == 1;
        format.lastIndex = c.getInt(c.getColumnIndex(ISF_LAST_INDEX));
        return format;
    }

    /**
     * Detached variant: it has no issue and makes no init call. addIssues uses it only to compare
     * a stored row with an incoming format through dbEquals.
     */
    private IssueManager.IssueFormat getIssueFormatFromCursor(Cursor c) {
        IssueManager.IssueFormat format;
        Format f = formatFromDbName.get(c.getString(c.getColumnIndex(ISF_FORMAT)));
        if (f == Format.fmtEPub) {
            format = new IssueManager.EPubFormat();
        } else {
            format = new IssueManager.PdfFormat();
        }
        format.modDate = c.getString(c.getColumnIndex(ISF_MOD_DATE));
        format.serverModDate = c.getString(c.getColumnIndex(ISF_SERVER_MOD_DATE));
        format.downloaded = c.getInt(c.getColumnIndex(ISF_DOWNLOADED)) == 1;
        format.thumbsRendered = c.getInt(c.getColumnIndex(ISF_THUMBS_RENDERED)) == 1;
        format.lastIndex = c.getInt(c.getColumnIndex(ISF_LAST_INDEX));
        return format;
    }

    /**
     * Returns a new object filled from the row with this guid, or null when there is no such row.
     * It takes no lock itself; loadIssue and getDownloadedIssues call it while holding
     * IssueTableLock.
     */
    public IssueManager getIssueFromDb(String isGuid) {
        String query = String.format("%s = ?", IS_GUID);
        Cursor c = mDb.query(ISSUE_TABLE, null, query, new String[]{isGuid}, null, null, null);
        IssueManager is = null;
        if (c.moveToFirst()) {
            is = new IssueManager();
            getIssueFromCursor(is, c);
        }
        c.close();
        return is;
    }

    /**
     * Looks up the row for this issue and format, converting the format through formatDbName just
     * as rows are written. It returns a format attached to is, or null when no row exists.
     */
    public IssueManager.IssueFormat getIssueFormatFromDb(IssueManager is, Format format) {
        String formatAsString =formatDbName.get(format);
        String query = String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT);
        Cursor c = mDb.query(ISSUE_FORMAT_TABLE, null, query, new String[]{is.guid, formatAsString}, null, null, null);
        IssueManager.IssueFormat issueFormat = null;
        if (c.moveToFirst()) {
            issueFormat = getIssueFormatFromCursor(is, c);
        }
        c.close();
        return issueFormat;
    }

    /**
     * Plain insert of a new issue row. SQLiteDatabase.insert reports a failure, such as an
     * existing guid breaking the primary key, by returning -1 instead of throwing, so nothing is
     * stored in that case.
     */
    public void insertIssueToDb(IssueManager is) {
        ContentValues values = new ContentValues();
        getIssueValuesForNew(is, values);
        mDb.insert(ISSUE_TABLE, null, values);
    }

    /**
     * Overwrites every column of the row with this guid. A guid that has no row updates nothing
     * and inserts nothing.
     */
    public void updateIssueToDb(IssueManager is) {
        ContentValues values = new ContentValues();
        getIssueValues(is, values);
        String query = String.format("%s = ?", IS_GUID);
        mDb.update(ISSUE_TABLE, values, query, new String[]{is.guid});
    }

    /**
     * Plain insert keyed by the issue's guid and the mapped format name. An existing pair makes
     * insert return -1, and the stored row is left unchanged.
     */
    public void insertIssueFormatToDb(IssueManager.IssueFormat format) {
        ContentValues values = new ContentValues();
        getIssueFormatValues(format, values);
        mDb.insert(ISSUE_FORMAT_TABLE, null, values);
    }

    /**
     * The key comes from the format's own issue guid and mapped name, so the format must already
     * be attached to an issue. A missing row updates nothing.
     */
    public void updateIssueFormatToDb(IssueManager.IssueFormat format) {
        ContentValues values = new ContentValues();
        getIssueFormatValues(format, values);
        String isGuid = format.im.guid;
        String formatAsString =formatDbName.get(format.format);
        String query = String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT);
        mDb.update(ISSUE_FORMAT_TABLE, values, query, new String[]{isGuid, formatAsString});
    }

    /**
     * Reconciles the stored issues and formats with a freshly built list, in two passes of the
     * same shape. For each stored row whose key is in the list, some fields are first copied from
     * the row into the list object. The row is rewritten only if it differs, and the matched key
     * is then removed. Keys left unmatched at the end are inserted as new rows. If the list holds
     * two issues with the same guid, the later one is the one used.
     */
    public void addIssues(ArrayList<IssueManager> issueList) {
        synchronized (IssueTableLock) {
            synchronized (IssueFormatLock) {
                if (isInitialized()) {
                    ContentValues values = new ContentValues();
                    Hashtable<String, IssueManager> isHash = new Hashtable<String, IssueManager>();
                    for (IssueManager is : issueList) {
                        isHash.put(is.guid, is);
                    }
                    String query = String.format("%s = ?", IS_GUID);
                    String[] whereArgs = new String[1];
                    // A full table scan is used instead of one query per issue, so each stored row
                    // is visited once however long the list is.
                    Cursor c = mDb.query(ISSUE_TABLE, null, null, null, null, null, null);
                    while (c.moveToNext()) {
                        String isGuid = c.getString(c.getColumnIndex(IS_GUID));
                        IssueManager is = isHash.get(isGuid);
                        if (is != null) {
                            // These four fields are taken from the row and not from the list. The
                            // update below then writes them back with their stored values.
                            is.hasCover = c.getInt(c.getColumnIndex(IS_HASCOVER)) == 1;
                            is.storePrice = c.getString(c.getColumnIndex(IS_STORE_PRICE));
                            is.prevUrl = c.getString(c.getColumnIndex(IS_PREVURL));
                            is.prevFileOK = c.getInt(c.getColumnIndex(IS_PREVFILEOK)) == 1;
                            int dbHash = c.getInt(c.getColumnIndex(IS_HASH));
                            IssueManager dbIssue = new IssueManager();
                            getIssueFromCursor(dbIssue, c);
                            // Either test can force the rewrite. Example: if the stored hash and
                            // getDbHash() are both h but dbEquals returns false, the row is still
                            // updated. If the hash differs, dbEquals is not evaluated at all.
                            if (dbHash != is.getDbHash() || !is.dbEquals(dbIssue)) {
                                getIssueValues(is, values);
                                whereArgs[0] = is.guid;
                                mDb.update(ISSUE_TABLE, values, query, whereArgs);
                            }
                            // Removing the matched guid leaves only issues without a row for the
                            // insert loop below. Stored issues that are not in the list are left
                            // in place.
                            isHash.remove(is.guid);
                        }
                    }
                    c.close();

                    for (IssueManager is : isHash.values()) {
                        insertIssueToDb(is);
                    }

                    // Keys here have the form "<format name>_<guid>", such as EPUB_ followed by
                    // the guid. getDownloadedIssues builds its keys in the opposite order, so the
                    // two key sets are not interchangeable.
                    Hashtable<String, IssueManager.IssueFormat> formatHash = new Hashtable<String, IssueManager.IssueFormat>();
                    for (IssueManager is : issueList) {
                        if (is.ePubFormat != null) {
                            formatHash.put(formatDbName.get(Format.fmtEPub) + "_" + is.guid, is.ePubFormat);
                        }
                        if (is.pdfFormat != null) {
                            formatHash.put(formatDbName.get(Format.fmtPdf) + "_" + is.guid, is.pdfFormat);
                        }
                    }
                    query = String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT);
                    String[] whereArgs2 = new String[2];
                    c = mDb.query(ISSUE_FORMAT_TABLE, null, null, null, null, null, null);
                    while (c.moveToNext()) {
                        String isGuid = c.getString(c.getColumnIndex(ISF_GUID));
                        String formatAsString = c.getString(c.getColumnIndex(ISF_FORMAT));
                        String isFormatGuid = formatAsString + "_" + isGuid;
                        IssueManager.IssueFormat format = formatHash.get(isFormatGuid);
                        if (format != null) {
                            // Local progress comes from the row: modDate, downloaded, thumbnails
                            // and last index. serverModDate keeps the value supplied in the list.
                            format.modDate = c.getString(c.getColumnIndex(ISF_MOD_DATE));
                            format.downloaded = c.getInt(c.getColumnIndex(ISF_DOWNLOADED)) == 1;
                            format.thumbsRendered = c.getInt(c.getColumnIndex(ISF_THUMBS_RENDERED)) == 1;
                            format.lastIndex = c.getInt(c.getColumnIndex(ISF_LAST_INDEX));
                            int dbHash = c.getInt(c.getColumnIndex(ISF_HASH));
                            IssueManager.IssueFormat dbFormat = getIssueFormatFromCursor(c);
                            if (dbHash != format.getDbHash() || !format.dbEquals(dbFormat)) {
                                getIssueFormatValues(format, values);
                                whereArgs2[0] = isGuid;
                                whereArgs2[1] = formatAsString;
                                mDb.update(ISSUE_FORMAT_TABLE, values, query, whereArgs2);
                            }
                            formatHash.remove(isFormatGuid);
                        } else {
                            // A stored format that is missing from the list is deleted only if it
                            // was never downloaded. Downloaded rows are kept even after their
                            // issue or format has left the list.
                            String deleteQuery = String.format("%s = ? and %s = ? and %s = 0", ISF_GUID, ISF_FORMAT, ISF_DOWNLOADED);
                            mDb.delete(ISSUE_FORMAT_TABLE, deleteQuery, new String[]{isGuid, formatAsString});
                        }
                    }
                    c.close();

                    // Formats still in the hash had no stored row and are inserted. Their issues
                    // were inserted or updated in the first pass.
                    for (IssueManager.IssueFormat format : formatHash.values()) {
                        insertIssueFormatToDb(format);
                    }
                }
            }
        }
    }

    /**
     * Insert-or-update that keeps stored local progress. The stored modDate, downloaded, thumbnail
     * and last-index values are copied into the object before updating, so only the other fields
     * can change. It takes no lock itself.
     */
    private void addIssueFormat(IssueManager.IssueFormat format) {
        IssueManager.IssueFormat dbFormat = getIssueFormatFromDb(format.im, format.format);
        if (dbFormat != null) {
            format.modDate = dbFormat.modDate;
            format.downloaded = dbFormat.downloaded;
            format.thumbsRendered = dbFormat.thumbsRendered;
            format.lastIndex = dbFormat.lastIndex;
            updateIssueFormatToDb(format);
        } else {
            insertIssueFormatToDb(format);
        }
    }
    
    /**
     * With deleteOnlyNotDownloaded set, a downloaded row survives. Otherwise the row is deleted
     * regardless. For EPUB, every article row of the issue is deleted as well, because articles
     * are stored per guid and not per format.
     */
    private void deleteIssueFormatFromDb(IssueManager is, Format format, boolean deleteOnlyNotDownloaded) {
    	synchronized (IssueFormatLock) {
            String isGuid = is.guid;
            String formatAsString = formatDbName.get(format);
            String query;
            if (deleteOnlyNotDownloaded) {
                query = String.format("%s = ? and %s = ? and %s = 0", ISF_GUID, ISF_FORMAT, ISF_DOWNLOADED);
                mDb.delete(ISSUE_FORMAT_TABLE, query, new String[]{isGuid, formatAsString});
            } else {
                query = String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT);
                mDb.delete(ISSUE_FORMAT_TABLE, query, new String[]{isGuid, formatAsString});
                if (format == Format.fmtEPub) {
                    synchronized (ArticleTableLock) {
                        query = String.format("%s = ?", AR_ISGUID);
                        mDb.delete(ARTICLE_TABLE, query, new String[]{isGuid});
                    }
                }
            }
		}
    }
    
    /**
     * Adds every downloaded format row to the caller's list, reusing objects the list already
     * holds. A format object already in the list is attached to its own issue and keeps its
     * in-memory values; it is not reloaded from the row. Otherwise the issue is found in the list
     * by guid, or loaded from ISSUE and initialised with the context, and a new format is built
     * from the row. Rows with downloaded = 0 are ignored.
     */
    public void getDownloadedIssues(Context context, ArrayList<IssueManager> issueList) {
        synchronized (IssueTableLock) {
            synchronized (IssueFormatLock) {
                if (isInitialized()) {
                    Hashtable<String, IssueManager> isHash = new Hashtable<String, IssueManager>();
                    Hashtable<String, IssueManager.IssueFormat> formatHash = new Hashtable<String, IssueManager.IssueFormat>();
                    for (IssueManager is : issueList) {
                        isHash.put(is.guid, is);
                        if (is.ePubFormat != null) {
                            // Keys here have the form "<guid>_<format name>". Row keys below are
                            // built the same way, so a row matches only the object for that issue
                            // and format.
                            formatHash.put(is.guid + "_" + formatDbName.get(Format.fmtEPub), is.ePubFormat);
                        }
                        if (is.pdfFormat != null) {
                            formatHash.put(is.guid + "_" + formatDbName.get(Format.fmtPdf), is.pdfFormat);
                        }
                    }
                    String query = String.format("select * from %s where %s = 1", ISSUE_FORMAT_TABLE, ISF_DOWNLOADED);
                    Cursor c = mDb.rawQuery(query, null);
                    while (c.moveToNext()) {
                        String isGuid = c.getString(c.getColumnIndex(ISF_GUID));
                        String isFormatGuid = isGuid + "_" + c.getString(c.getColumnIndex(ISF_FORMAT));
                        IssueManager is;
                        IssueManager.IssueFormat format = formatHash.get(isFormatGuid);
                        if (format == null) {
                            is = isHash.get(isGuid);
                            if (is == null) {
                                is = getIssueFromDb(isGuid);
                                is.init(context, null);
                                // Kept, so its other format's row finds this same object.
                                isHash.put(isGuid, is);
                            }
                            format = getIssueFormatFromCursor(is, c);
                        } else {
                            is = format.im;
                        }
                        // The row's stored format decides which slot is filled. A PDF row sets
                        // is.pdfFormat even if it was null before.
                        if (format.format == Format.fmtEPub) {
                            is.ePubFormat = (IssueManager.EPubFormat) format;
                        } else {
                            is.pdfFormat = (IssueManager.PdfFormat) format;
                        }
                        // Issues taken from the caller's list are already in it. Only issues
                        // created here are appended, once.
                        if (!issueList.contains(is)) {
                            issueList.add(is);
                        }
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Writes the whole in-memory format, unlike addIssueFormat, which keeps stored progress. The
     * lookup and the insert or update run under one lock, so two saves of the same new format
     * cannot both insert.
     */
    public void saveIssueFormat(IssueManager.IssueFormat format) {
        synchronized (IssueFormatLock) {
            if (isInitialized()) {
                IssueManager.IssueFormat dbFormat = getIssueFormatFromDb(format.im, format.format);
                if (dbFormat != null) {
                    updateIssueFormatToDb(format);
                } else {
                    insertIssueFormatToDb(format);
                }
            }
        }
    }

    /**
     * Queues saveIssueFormat on the database task queue. If the database has been closed by the
     * time the task runs, the write is skipped, but the listener is still notified before the base
     * class's post-execute step.
     */
    public void saveIssueFormatAsync(final IssueManager.IssueFormat issueFormat, final TaskListener listener) {
        QueueAsyncTask saveTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0){
                saveIssueFormat(issueFormat);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null) {
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(saveTask, false);
    }

    /**
     * Copies the stored state into the object. If there is no row, or no open database, the object
     * is left unchanged.
     */
    public void loadIssueFormat(IssueManager.IssueFormat format) {
        synchronized (IssueFormatLock) {
            IssueManager.IssueFormat dbFormat = isInitialized() ? getIssueFormatFromDb(format.im, format.format) : null;
            if (dbFormat != null) {
                format.modDate = dbFormat.modDate;
                format.serverModDate = dbFormat.serverModDate;
                format.downloaded = dbFormat.downloaded;
                format.thumbsRendered = dbFormat.thumbsRendered;
                format.lastIndex = dbFormat.lastIndex;
            }
        }
    }

    /**
     * Queues loadIssueFormat. The listener is notified whether or not a row was found, so it
     * cannot tell a missing row from a successful load.
     */
    public void loadIssueFormatAsync(final IssueManager.IssueFormat issueFormat, final TaskListener listener) {
        QueueAsyncTask loadTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0){
                loadIssueFormat(issueFormat);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null) {
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(loadTask, false);
    }

    /**
     * Overwrites the issue-level fields with the stored values. If there is no row for this guid,
     * or no open database, the object is left unchanged.
     */
    public void loadIssue(IssueManager im) {
        synchronized (IssueTableLock) {
            IssueManager dbIssueManager = isInitialized() ? getIssueFromDb(im.guid) : null;
            if (dbIssueManager != null) {
                im.guid = dbIssueManager.guid;
                im.date = dbIssueManager.date;
                im.dateStr = dbIssueManager.dateStr;
                im.issName = dbIssueManager.issName;
                im.issDesc = dbIssueManager.issDesc;
                im.icUrl = dbIssueManager.icUrl;
                im.isSubscribed = dbIssueManager.isSubscribed;
                im.productId = dbIssueManager.productId;
                im.prevUrl = dbIssueManager.prevUrl;
                im.serverPrevUrl = dbIssueManager.serverPrevUrl;
                im.prevFileOK = dbIssueManager.prevFileOK;
                im.hasCover = dbIssueManager.hasCover;
                im.price = dbIssueManager.price;
                im.storePrice = dbIssueManager.storePrice;
            }
        }
    }
    
    /**
     * Queues loadIssue. The listener runs even when no row exists and the object is left
     * unchanged.
     */
    public void loadIssueAsync(final IssueManager im, final TaskListener listener) {
    	QueueAsyncTask loadTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0){
            	loadIssue(im);
	        	return null;
            }
             
            @Override
            protected void onPostExecute(Void v) {
                if (listener != null){
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(loadTask, false);
    }
    
    /**
     * For each list issue whose guid has a row, this overwrites the fields that getIssueFromCursor
     * reads. List issues with no row, and rows with no list issue, are left alone. It takes no
     * lock and does not check isInitialized; loadIssuesAsync does both around the call.
     */
    private void loadIssues(ArrayList<IssueManager> issueList) {
        Hashtable<String, IssueManager> isHash = new Hashtable<String, IssueManager>();
        for (IssueManager is : issueList) {
            isHash.put(is.guid, is);
        }
        Cursor c = mDb.query(ISSUE_TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            String isGuid = c.getString(c.getColumnIndex(IS_GUID));
            IssueManager is = isHash.get(isGuid);
            if (is != null) {
                getIssueFromCursor(is, c);
            }
        }
        c.close();
    }

    /**
     * As in saveIssueAsync, a database that was cleared or not yet opened is skipped.
     */
    public void loadIssuesAsync(final ArrayList<IssueManager> issueList, final TaskListener listener) {
        QueueAsyncTask loadTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0){
                synchronized (IssueTableLock) {
                    if (isInitialized()) {
                        loadIssues(issueList);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null){
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(loadTask, false);
    }

    /**
     * Linear scan comparing each issue's guid with equals. It returns true at the first match.
     */
    private boolean issueInList(ArrayList<IssueManager> issueList, String guid) {
        for (IssueManager is : issueList) {
            if (is.guid.equals(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues an update only. An issue that has no row yet is not inserted, so it must first be
     * stored through addIssues or insertIssueToDb.
     */
    public void saveIssueAsync(final IssueManager im, final TaskListener listener){
        QueueAsyncTask saveTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0){
                synchronized (IssueTableLock) {
                    if (FilesDatabase.isInitialized()) {
                        updateIssueToDb(im);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null){
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(saveTask, false);
    }

    /**
     * A single ContentValues holding only is_store_price is reused for every issue, so no other
     * column changes. Guids with no row are skipped by the update, and each update runs as its own
     * statement rather than inside one transaction.
     */
    public void saveStorePrices(ArrayList<IssueManager> issueList) {
        synchronized (IssueTableLock) {
            if (isInitialized()) {
                ContentValues values = new ContentValues();
                String query = String.format("%s = ?", IS_GUID);
                String[] whereArgs = new String[1];
                for (IssueManager is : issueList) {
                    values.put(IS_STORE_PRICE, is.storePrice);
                    whereArgs[0] = is.guid;
                    mDb.update(ISSUE_TABLE, values, query, whereArgs);
                }
            }
        }
    }

    /**
     * Queues saveStorePrices. The listener runs after the task even when the database was closed
     * and nothing was written.
     */
    public void saveStorePricesAsync(final ArrayList<IssueManager> issueList, final TaskListener listener){
        QueueAsyncTask saveTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0){
                saveStorePrices(issueList);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null){
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(saveTask, false);
    }

    /**
     * Fetches only the index column. The result is true when at least one article row exists for
     * the guid.
     */
    public boolean hasArts(IssueManager im){
        synchronized (ArticleTableLock) {
            boolean hasArts = false;
            if (isInitialized()) {
                Cursor c = mDb.query(ARTICLE_TABLE, new String[]{AR_INDEX},
                        AR_ISGUID + " = ?", new String[]{im.guid}, null, null, null);
                hasArts = c.moveToFirst();
                c.close();
            }
            return hasArts;
        }
    }
    
    /**
     * Replaces the EPUB article list with the stored articles in ascending index order, then
     * refreshes hasCover from the issue row. im.ePubFormat must be set, because its list is
     * cleared without a null check. If no articles are stored the list ends up empty, and if the
     * issue row is missing hasCover keeps its old value.
     */
    public void getArts(IssueManager im){
        synchronized (IssueTableLock) {
            synchronized (ArticleTableLock) {
                if (isInitialized()) {
                    im.ePubFormat.getArtList().clear();
                    Cursor c = mDb.query(ARTICLE_TABLE, null, AR_ISGUID + " = ?", new String[]{im.guid}, null, null, AR_INDEX + " ASC");
                    while (c.moveToNext()) {
                        ArtData artData = new ArtData(im, c);
                        im.ePubFormat.getArtList().add(artData);
                    }
                    c.close();
                    c = mDb.query(ISSUE_TABLE, new String[]{IS_HASCOVER}, IS_GUID + " = ?", new String[]{im.guid}, null, null, null);
                    if (c.moveToFirst()) {
                        im.hasCover = c.getInt(0) == 1;
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Replaces all article rows of the issue with the current EPUB list and stores hasCover, all
     * in one transaction. The initialisation check runs before the locks are taken.
     */
    public void setArts(IssueManager im) {
        if (isInitialized()) {
            synchronized (IssueTableLock) {
                synchronized (ArticleTableLock) {
                    mDb.beginTransaction();
                    try {
                        // Deleting first means articles that are no longer in the list disappear,
                        // and re-inserting does not clash with the (guid, index) key.
                        mDb.delete(ARTICLE_TABLE, AR_ISGUID + " = ?", new String[]{im.guid});
                        for (ArtData artData : im.ePubFormat.getArtList()) {
                            mDb.insert(ARTICLE_TABLE, null, artData.getValues());
                        }
                        ContentValues values = new ContentValues();
                        values.put(FilesDatabase.IS_HASCOVER, im.hasCover ? 1 : 0);
                        mDb.update(FilesDatabase.ISSUE_TABLE, values, IS_GUID + " = ?", new String[]{im.guid});
                        mDb.setTransactionSuccessful();
                    } finally {
                        // If an exception escapes before setTransactionSuccessful, endTransaction
                        // rolls back the delete, the inserts and the cover update together, so the
                        // old articles remain.
                        mDb.endTransaction();
                    }
                }
            }
        }
    }
    
    /**
     * Full delete: the row is removed even if it was downloaded, and an EPUB delete also removes
     * the issue's articles.
     */
    public void deleteIssueFormat(IssueManager.IssueFormat format) {
        if (isInitialized()) {
            deleteIssueFormatFromDb(format.im, format.format, false);
        }
    }

    /**
     * Queues deleteIssueFormat. The listener is notified afterwards whether or not a row existed.
     */
    public void deleteIssueFormatAsync(final IssueManager.IssueFormat issueFormat, final TaskListener listener){
        QueueAsyncTask delTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0){
                deleteIssueFormat(issueFormat);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null){
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(delTask, false);
    }

    /**
     * Adds a favourite at most once per guid, format and index. The lookup and the insert share
     * one transaction under FavoriteTableLock. An existing favourite is left as it is, and
     * fav.order is not changed.
     */
    public void addFavorite(FavoriteData fav) {
        if (isInitialized()) {
            synchronized (FavoriteTableLock) {
                mDb.beginTransaction();
                try {
                    Cursor c = mDb.query(FAVORITE_TABLE,
                            null,
                            String.format("%s = ? AND %s = ? AND %s = ?", FAV_ISGUID, FAV_FORMAT, FAV_INDEX),
                            new String[]{fav.issueGuid, fav.format.toString(), String.valueOf(fav.index)},
                            null, null, null);
                    if (!c.moveToFirst()) {
                        c.close();
                        // An aggregate query returns one row even on an empty table, where max is
                        // NULL, so the order then depends on what getInt returns for NULL.
                        // Example: stored orders 1, 2 and 5 give the new favourite order 6.
                        c = mDb.rawQuery(String.format("select max(%s) from %s", FAV_ORDER, FAVORITE_TABLE), null);
                        int order = 1;
                        if (c.moveToFirst()) {
                            order = c.getInt(0) + 1;
                        }
                        c.close();
                        fav.order = order;
                        // fav.order is set before getValues is called, so the inserted row carries
                        // the order just computed.
                        mDb.insert(FAVORITE_TABLE, null, fav.getValues());
                    } else {
                        c.close();
                    }
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Queues addFavorite. The listener is notified even when the favourite already existed and
     * nothing was inserted.
     */
    public void addFavoriteAsync(final FavoriteData fav, final TaskListener listener) {
        QueueAsyncTask addTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0) {
                addFavorite(fav);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null) {
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(addTask, false);
    }

    /**
     * Deletes by the same three-part key that addFavorite checks. Remaining orders are not
     * renumbered, so gaps can appear, but sorting by FAV_ORDER still keeps the relative order.
     */
    public void removeFavorite(FavoriteData fav) {
        if (isInitialized()) {
            synchronized (FavoriteTableLock) {
                mDb.beginTransaction();
                try {
                    String whereClause = String.format("%s = ? AND %s = ? AND %s = ?", FAV_ISGUID, FAV_FORMAT, FAV_INDEX);
                    mDb.delete(FAVORITE_TABLE, whereClause, new String[]{fav.issueGuid, fav.format.toString(), String.valueOf(fav.index)});
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Queues removeFavorite. The listener is notified whether or not a row matched.
     */
    public void removeFavoriteAsync(final FavoriteData fav, final TaskListener listener) {
        QueueAsyncTask delTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0) {
                removeFavorite(fav);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null) {
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(delTask, false);
    }

    /**
     * Refills the list with all favourites sorted by FAV_ORDER ascending. If the database is not
     * open, the list is left as it was and is not cleared.
     */
    public void getFavorites(ArrayList<FavoriteData> favorites) {
        if (isInitialized()) {
            synchronized (FavoriteTableLock) {
                favorites.clear();
                Cursor c = mDb.query(FAVORITE_TABLE, null, null, null, null, null, FAV_ORDER);
                while (c.moveToNext()) {
                    favorites.add(new FavoriteData(c));
                }
                c.close();
            }
        }
    }

    /**
     * Queues getFavorites. When the listener runs, the caller's list has been refilled, unless the
     * database was closed.
     */
    public void getFavoritesAsync(final ArrayList<FavoriteData> favorites, final TaskListener listener) {
        QueueAsyncTask getTask = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... arg0) {
                getFavorites(favorites);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (listener != null) {
                    listener.onFinished();
                }
                super.onPostExecute(v);
            }
        };
        AsyncTaskQueue.getDatabaseInstance().addTask(getTask, false);
    }

}
