/*
 * Exposes the note database through content URIs: notebooks, pages, pen strokes, tags, history
 * views, transcription text, voice memos, pens, logs and autosave records. Each of query, insert,
 * update and delete turns the URI into an int code with the static sURIMatcher. It then picks a
 * table or join, a projection map and a WHERE built from path segments, and runs the SQL on the
 * NoteSQLiteHelper that onCreate stores in the static database field. After a successful write,
 * the URI and a list of related URIs are notified so that observing cursors reload. getDBHelper
 * and the static three-argument bulkInsert read that same field, so they depend on onCreate having
 * run first.
 */
package kr.dravevel.neonote.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.dravevel.neonote.util.PrefHelper;

/**
 * Holds no per-instance state. Every handler works on the static helper and the static projection
 * maps, and each onCreate call replaces the helper stored in database.
 */
public class NoteProvider extends ContentProvider
{
    private final static String TAG = "NoteProvider";

    /**
     * Page column names that callers may put in update values. When any of them is present in an
     * update on PAGES or PAGE_ID, the row is still written but no change notification is sent.
     */
    public static final String DATE_DI_UPDATE = "date_di_update";
    public static final String DATE_AUTOSAVE_UPDATE = "date_autosave_update";
    public static final String DATE_AUTOSAVE_GOOGLE_UPDATE = "date_autosave_google_update";
    
    /**
     * Codes returned by sURIMatcher.match and used as the switch keys in query, insert, update and
     * delete. They only have to be distinct from one another and from UriMatcher.NO_MATCH.
     */
    private static final int NOTEBOOKS = 0;
    private static final int NOTEBOOK_ID = 1;
    private static final int PAGES = 2;
    private static final int PAGE_ID = 3;
    private static final int STROKES = 4;
    private static final int STROKE_ID = 5;

    private static final int ARCHIVES = 11;
    private static final int ARCHIVE_ID = 12;

    private static final int PAGE_COPY = 20;
    private static final int TRANSCRIBES = 21;
    private static final int PAGE_TRANSCRIBE = 22;
    
    private static final int DIGITAL_NOTEBOOKS = 13;
    private static final int DIGITAL_NOTEBOOK_ID = 14;
    
    private static final int TAGS = 100;
    private static final int PAGE_TAGS = 101;
    private static final int TAG_SEARCH_PAGES = 102;

    private static final int HISTORY = 200;
    private static final int HISTORY_DAY = 201;
    
    private static final int HISTORY_DAILY = 202;
    private static final int HISTORY_DAILY_MONTH = 203;
    private static final int HISTORY_DAILY_SUMMARY = 204;
    private static final int HISTORY_DAILY_SUMMARY_DAY = 205;
    private static final int HISTORY_PAGE = 206;
    private static final int HISTORY_NOTEBOOK = 207;

    private static final int VOICE_MEMOS = 300;
    private static final int RESTORE_FROM_ARCHIVE = 401;
    private static final int PENS = 500;
    private static final int LOG = 600;
    private static final int STROKES2 = 700;

    private static final int TRANSCRIBE_WORD = 800;
    private static final int PAGE_TRANSCRIBE_WORD = 801;
    
    private static final int AUTOSAVE_BOOK = 900;
    private static final int AUTOSAVE_PAGE = 901;
    
    /**
     * A left outer join keeps notebooks that have no pages. With GROUP BY notebooks._id, a
     * notebook with three pages yields three joined rows that collapse into one, with page_count
     * 3; a notebook with no pages yields one row with page_count 0.
     */
    private static String NOTEBOOK_INFO_TABLE = "notebooks" + " left outer join pages" + " on pages.notebook_id = notebooks._id";
    /**
     * Strokes are joined only for pages whose notebook_id is above 0. A page with notebook_id 0
     * gets null stroke columns, so min(strokes.start) is null and the date_modified CASE falls
     * back to date_edit.
     */
    private static String PAGE_STROKES_TABLE = "pages" + " left outer join strokes" + " on (pages.notebook_id > 0 AND pages._id=strokes.page_id)";
    
    /**
     * The inner subquery is aliased ptm, which the page_modified expression in sTagMap refers to.
     * Because the joins are inner joins, only pages that have at least one tag mapping appear.
     */
    private static String TAG_INFO_TABLE = "(select * from page_tag_map join pages on page_tag_map.page_id = pages._id)" + " ptm join tags on ptm.tag_id=tags._id";
    /**
     * Every page appears, with null page_contents columns when it has no transcription row.
     * sTranscribeMap turns a null uptime into 0 through ifnull.
     */
    private static String TRANSCRIBE_INFO_TABLE = "pages" + " left outer join page_contents" + " on pages._id=page_contents.page_id";
    /**
     * Notebook rows, with their pages, are matched only to autosave rows whose page_db_id is empty
     * or null. These are the notebook-level autosave records; page-level ones are left to
     * AUTOSAVE_PAGE_INFO_TABLE.
     */
    private static String AUTOSAVE_BOOK_INFO_TABLE = "(notebooks left outer join pages on pages.notebook_id = notebooks._id) notebooks_save left outer join autosave on notebooks._id= autosave.notebook_db_id AND (autosave.page_db_id = '' OR autosave.page_db_id is null)";
    /**
     * The counterpart of AUTOSAVE_BOOK_INFO_TABLE. Pages, with their strokes, are matched only to
     * autosave rows whose page_db_id is set and equals the page id, so notebook-level records are
     * excluded.
     */
    private static String AUTOSAVE_PAGE_INFO_TABLE = "(pages left outer join strokes on (pages.notebook_id > 0 AND pages._id=strokes.page_id) ) pages_save left outer join autosave on pages._id = autosave.page_db_id AND (autosave.page_db_id != '' AND autosave.page_db_id not null)";

    /**
     * Assigned in onCreate and null until then. getDBHelper and the static bulkInsert read it
     * directly.
     */
    public static NoteSQLiteHelper database;

    /**
     * In these patterns, # matches one segment of digits and * matches any single segment.
     * "notebooks/digital" therefore never collides with "notebooks/#". The path-segment indexes
     * used later follow these patterns, for example history/day/#/#/# puts year, month and day at
     * indexes 2, 3 and 4.
     */
    private static final UriMatcher sURIMatcher;
    static
    {
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "notebooks", NOTEBOOKS);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "notebooks/#", NOTEBOOK_ID);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "archives", ARCHIVES);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "archives/#", ARCHIVE_ID);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "notebooks/digital", DIGITAL_NOTEBOOKS);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "notebooks/digital/#", DIGITAL_NOTEBOOK_ID);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "pages", PAGES);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "pages/#", PAGE_ID);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "pages/copy/#/#", PAGE_COPY);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "transcribe", TRANSCRIBES);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "transcribe/page/#", PAGE_TRANSCRIBE);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "strokes", STROKES);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "strokes/#", STROKE_ID);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "tags", TAGS);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "tags/page/#", PAGE_TAGS);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "tags/search/*", TAG_SEARCH_PAGES);

        sURIMatcher.addURI(NoteStore.AUTHORITY, "history", HISTORY);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "history/day/#/#/#", HISTORY_DAY);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "history/daily", HISTORY_DAILY);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "history/daily/#/#", HISTORY_DAILY_MONTH);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "history/daily/summary", HISTORY_DAILY_SUMMARY);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "history/daily/summary/#/#/#", HISTORY_DAILY_SUMMARY_DAY);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "history/page_id/#", HISTORY_PAGE);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "history/notebook_id/#", HISTORY_NOTEBOOK);
        
        sURIMatcher.addURI(NoteStore.AUTHORITY, "voice_memos", VOICE_MEMOS);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "notebooks/restore/#/#", RESTORE_FROM_ARCHIVE);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "pens", PENS);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "log", LOG);
        
        sURIMatcher.addURI(NoteStore.AUTHORITY, "strokes2", STROKES2);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "transcribe_word", TRANSCRIBE_WORD);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "transcribe_word/page_id/#", PAGE_TRANSCRIBE_WORD);
        
        sURIMatcher.addURI(NoteStore.AUTHORITY, "autosave/book", AUTOSAVE_BOOK);
        sURIMatcher.addURI(NoteStore.AUTHORITY, "autosave/page", AUTOSAVE_PAGE);

        // initProjMaps runs inside this static block, but the map fields are declared after it.
        // Giving those fields an initializer would run after this call and overwrite the filled
        // maps.
        initProjMaps();
    }
    /**
     * Map each column name a caller may request to the SQL expression the builder emits. Several
     * entries are aggregates or correlated subqueries, and those rely on the GROUP BY that query
     * sets for the same code.
     */
    private static HashMap<String, String> sNotebookMap;
    private static HashMap<String, String> sPageMap;
    private static HashMap<String, String> sStrokeMap;
    private static HashMap<String, String> sStroke2Map;
    private static HashMap<String, String> sTagMap;
    private static HashMap<String, String> sTranscribeMap;
    private static HashMap<String, String> sPenMap;
    private static HashMap<String, String> sLogMap;
    private static HashMap<String, String> sTranscribeWordMap;
    private static HashMap<String, String> sAutosaveBookMap;
    private static HashMap<String, String> sAutosavePageMap;

    /**
     * Returns the shared helper, which is null until the provider's onCreate has run.
     */
    public static NoteSQLiteHelper getDBHelper()
    {
        return database;
    }

    /**
     * Only builds the helper. SQLiteOpenHelper opens or creates the database file lazily, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate()
    {
        database = new NoteSQLiteHelper(getContext());
        if (database != null)
            return true;
        return false;
    }

    /**
     * Returns null for every URI, so callers get no MIME type from this provider.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Builds one SELECT per matched code: table or join, optional projection map, a WHERE appended
     * from the path, and an optional GROUP BY. The caller's selection is ANDed with the appended
     * WHERE by SQLiteQueryBuilder, and the returned cursor watches the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String groupBy = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sURIMatcher.match(uri))
        {

        case NOTEBOOKS:
            // A lone "count(*)" column with no selection args skips the page join, the grouping
            // and the projection map, so the raw expression reaches SQLite and counts notebook
            // rows. Through the grouped join it would instead produce one row per notebook.
            if ((projection != null) && (projection.length == 1) && (selectionArgs == null) && (projection[0].equalsIgnoreCase("count(*)")))
            { // just the number of notebooks, please
                qb.setTables("notebooks");
            }
            else
            {
                qb.setTables(NOTEBOOK_INFO_TABLE);
                groupBy = "notebooks._id";
                qb.setProjectionMap(sNotebookMap);
            }
            break;

        case DIGITAL_NOTEBOOKS:
            if ((projection != null) && (projection.length == 1) && (selectionArgs == null) && (projection[0].equalsIgnoreCase("count(*)")))
            { // just the number of notebooks, please
                qb.setTables("notebooks");
            }
            else
            {
                qb.setTables(NOTEBOOK_INFO_TABLE);
                groupBy = "notebooks._id";
                qb.setProjectionMap(sNotebookMap);
            }
            // Applies to both branches above, so the count shortcut is also limited to notebooks
            // whose _type is 0.
            qb.appendWhere("_type=0");
            break;

        case DIGITAL_NOTEBOOK_ID:
            qb.setTables(NOTEBOOK_INFO_TABLE);
            groupBy = "notebooks._id";
            qb.setProjectionMap(sNotebookMap);
            // Because the pattern is "notebooks/digital/#", the last segment is the numeric
            // notebook id. A notebook whose _type is not 0 returns no row even if the id exists.
            qb.appendWhere("_type=0" + " AND notebooks._id=" + uri.getLastPathSegment());
            break;

        // The id comes from the last segment and is restricted to digits by the "#" pattern. The
        // grouping collapses the page join into one row for that notebook.
        case NOTEBOOK_ID:
            qb.setTables(NOTEBOOK_INFO_TABLE);
            qb.appendWhere("notebooks._id=" + uri.getLastPathSegment());
            groupBy = "notebooks._id";
            qb.setProjectionMap(sNotebookMap);
            break;

        // seal_activated=0 selects archived notebooks; restoreNotebookFromArchive sets it to 1 on
        // restore and to 0 when archiving. The count shortcut here counts archived notebooks only.
        case ARCHIVES:
            if ((projection != null) && (projection.length == 1) && (selectionArgs == null) && (projection[0].equalsIgnoreCase("count(*)")))
            { // just the number of archives, please
                qb.setTables("notebooks");
            }
            else
            {
                qb.setTables(NOTEBOOK_INFO_TABLE);
                groupBy = "notebooks._id";
                qb.setProjectionMap(sNotebookMap);
            }
            qb.appendWhere("seal_activated=0");
            break;

        // Returns nothing when the id exists but the notebook is active, because seal_activated
        // must also be 0.
        case ARCHIVE_ID:
            String archiveQueryString = "seal_activated=0";
            qb.setTables(NOTEBOOK_INFO_TABLE);
            groupBy = "notebooks._id";
            archiveQueryString += " AND notebooks._id = " + uri.getLastPathSegment();
            qb.appendWhere(archiveQueryString);
            qb.setProjectionMap(sNotebookMap);
            break;

        // The full form groups by pages._id so that the stroke aggregates in sPageMap are computed
        // per page. The count form counts page rows with no join.
        case PAGES:
            if ((projection != null) && (projection.length == 1) && (selectionArgs == null) && (projection[0].equalsIgnoreCase("count(*)")))
            { // just the number of pages, please
                qb.setTables("pages");
            }
            else
            {
                qb.setTables(PAGE_STROKES_TABLE);
                groupBy = "pages._id";
                qb.setProjectionMap(sPageMap);
            }

            break;

        // No GROUP BY is set here. The aggregates in sPageMap fold all stroke rows of the single
        // matched page into one row.
        case PAGE_ID:
            qb.setTables(PAGE_STROKES_TABLE);
            qb.setProjectionMap(sPageMap);
            qb.appendWhere("pages._id=" + uri.getLastPathSegment());
            break;

        // The join starts from pages, so a page with no strokes still yields one row whose stroke
        // columns are null. Unlike the page codes, no GROUP BY is set, so each stroke stays its
        // own row.
        case STROKES:
            if ((projection != null) && (projection.length == 1) && (selectionArgs == null) && (projection[0].equalsIgnoreCase("count(*)")))
            { // just the number of strokes, please
                qb.setTables("strokes");
            }
            else
            {
                qb.setTables(PAGE_STROKES_TABLE);
                qb.setProjectionMap(sStrokeMap);
            }
            break;

        // The filter is on strokes._id, so only the matching stroke row of its page is returned.
        case STROKE_ID:
            qb.setTables(PAGE_STROKES_TABLE);
            qb.setProjectionMap(sStrokeMap);
            qb.appendWhere("strokes._id = " + uri.getLastPathSegment());
            break;

        // No projection map, so the caller's projection goes straight to the tags table.
        case TAGS:
            qb.setTables("tags");
            break;

        case PAGE_TAGS:
            qb.setTables(TAG_INFO_TABLE);
            qb.setProjectionMap(sTagMap);
            qb.appendWhere("page_id=" + uri.getLastPathSegment());
            break;

        // The tag title is taken from the last segment and written into the SQL as a quoted
        // literal.
        case TAG_SEARCH_PAGES:
            qb.setTables(TAG_INFO_TABLE);
            qb.setProjectionMap(sTagMap);

            String searhTagTitle = uri.getLastPathSegment().trim();
            // Doubling single quotes keeps the title a single SQL string literal; for example it's
            // becomes 'it''s'.
            if (searhTagTitle.contains("'")) {
                searhTagTitle = searhTagTitle.replace("'", "''");
            }

            qb.appendWhere("_title = '" + searhTagTitle + "'");
            break;

        case HISTORY:
            qb.setTables("history_view");
            break;

        // The segments are parsed to int and formatted with zero padding to match the text in
        // _date; for example a month of 3 becomes 03 and a year of 24 becomes 0024. A segment
        // beyond int range makes Integer.valueOf throw NumberFormatException.
        case HISTORY_DAY:
            qb.setTables("history_view");
            String year = uri.getPathSegments().get(2);
            String month = uri.getPathSegments().get(3);
            String day = uri.getPathSegments().get(4);
            qb.appendWhere("_date= '" + String.format(Locale.US, "%04d-%02d-%02d", Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day)) + "'");
            break;

        case HISTORY_DAILY:
            qb.setTables("history_daily_view");
            break;

        // Year and month are compared as numbers, so a segment such as 03 is parsed to 3 before it
        // reaches SQL.
        case HISTORY_DAILY_MONTH:
            qb.setTables("history_daily_view");
            String y = uri.getPathSegments().get(2);
            String m = uri.getPathSegments().get(3);
            qb.appendWhere("year=" + Integer.valueOf(y) + " AND month=" + Integer.valueOf(m));
            break;

        case HISTORY_DAILY_SUMMARY:
            qb.setTables("history_daily_summary_view");
            break;

        // The path has one extra fixed segment ("summary"), so year, month and day sit at indexes
        // 3, 4 and 5 rather than 2, 3 and 4.
        case HISTORY_DAILY_SUMMARY_DAY:
            qb.setTables("history_daily_summary_view");
            String sy = uri.getPathSegments().get(3);
            String sm = uri.getPathSegments().get(4);
            String sd = uri.getPathSegments().get(5);
            qb.appendWhere("_date= '" + String.format(Locale.US, "%04d-%02d-%02d", Integer.valueOf(sy), Integer.valueOf(sm), Integer.valueOf(sd)) + "'");
            break;

        case HISTORY_PAGE:
            qb.setTables("history_view");
            qb.appendWhere("page_id=" + uri.getLastPathSegment());
            break;

        case HISTORY_NOTEBOOK:
            qb.setTables("history_view");
            qb.appendWhere("notebook_id=" + uri.getLastPathSegment());
            break;

        case TRANSCRIBES:
            qb.setTables(TRANSCRIBE_INFO_TABLE);
            qb.setProjectionMap(sTranscribeMap);
            break;

        // For transcribe/page/# the page id is at index 2.
        case PAGE_TRANSCRIBE:
            qb.setTables(TRANSCRIBE_INFO_TABLE);
            qb.setProjectionMap(sTranscribeMap);
            qb.appendWhere("page_id=" + uri.getPathSegments().get(2));
            break;

        case VOICE_MEMOS:
            qb.setTables("voice_memos");
            break;

        case PENS:
            qb.setTables("pens");
            break;

        case LOG:
            qb.setTables("log");
            break;

        case STROKES2:
            qb.setTables("strokes2");
            break;

        case TRANSCRIBE_WORD:
            qb.setTables("transcribe_word");
            break;

        // Grouping by notebook and autosave id keeps one row per notebook-level autosave record. A
        // notebook with no such record still yields one row, with null autosave columns.
        case AUTOSAVE_BOOK:
            qb.setTables(AUTOSAVE_BOOK_INFO_TABLE);
            qb.setProjectionMap(sAutosaveBookMap);
            groupBy = "notebooks._id, autosave._id";
            break;
        // Grouping by page collapses the stroke rows, so max(strokes.end) in save_date_modified is
        // computed per page.
        case AUTOSAVE_PAGE:
            qb.setTables(AUTOSAVE_PAGE_INFO_TABLE);
            qb.setProjectionMap(sAutosavePageMap);
            groupBy = "pages._id";

            break;
        // Matched codes that query does not handle, such as PAGE_COPY and RESTORE_FROM_ARCHIVE,
        // fall through to here as well as unmatched URIs.
        default:
            throw new RuntimeException("Unknown URI for query: " + uri);
        }

        // query parameter: distinct
        String distinct = uri.getQueryParameter("distinct");
        // Only the presence of the parameter is checked, so ?distinct=0 or an empty value still
        // turns DISTINCT on.
        if (distinct != null)
            qb.setDistinct(true);

        // query parameter: having
        String having = uri.getQueryParameter("having");
        // The HAVING text is passed to the builder as is. It only takes effect on the codes above
        // that set a groupBy.
        boolean useHaving = (having != null);

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = null;
        if(useHaving){
            c = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
        }else{
            c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        }
        // The cursor is registered for change notifications on the request URI unless nonotify is
        // exactly "1". Any other value, or none, still registers.
        if ((c != null))
        {
            String isNoIforce = uri.getQueryParameter("nonotify");
            if(isNoIforce == null || !isNoIforce.equals("1")){
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }

        return c;
    }

    /**
     * STROKES rows are inserted in a single transaction. If any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every row of the batch.
     * This path sends no change notification. Other URIs go to ContentProvider's default, which
     * calls insert once per value.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        switch (sURIMatcher.match(uri))
        {
        case STROKES:
            int result = 0;
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try
            {
                for (ContentValues value : values)
                {
                    long id = db.insertOrThrow("strokes", null, value);
                    if (id <= 0)
                    {
                        throw new SQLException("Failed to insert row into " + uri);
                    }
                    result++;
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
            // Counts rows actually inserted; an empty array gives 0 after committing an empty
            // transaction.
            return result;

        default:
            return super.bulkInsert(uri, values);
        }
    }

    /**
     * Pairs values[i] with values2[i]. The second array must be at least as long as the first, or
     * the index error aborts the transaction and nothing is kept. Being static, it sends no
     * notifications and needs database to have been set by onCreate.
     */
    public static int bulkInsert(Uri uri, ContentValues[] values, ContentValues[] values2)
    {
        //strokes2이(거) 같이 트랜젝션으로 묶여야 함.
        switch (sURIMatcher.match(uri))
        {
        case STROKES:

            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try
            {
                long id = 0;
                for(int i = 0; i < values.length; i++)
                {
                    ContentValues value = values[i];
                    ContentValues value2 = values2[i];
                    id = db.insertOrThrow("strokes", null, value);
                    if (id <= 0)
                    {
                        throw new SQLException("Failed to insert row into " + uri);
                    }
                    //strokes2의 stroke_id를 넣어준다.
                    value2.put("stroke_id", id);
                    // The id written into value2 is a new key in the caller's ContentValues
                    // object, so the caller sees stroke_id in values2 afterwards.
                    id = db.insertOrThrow("strokes2", null, value2);
                    if (id <= 0)
                    {
                        throw new SQLException("Failed to insert row into(strokes2) " + uri);
                    }
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            // Returns the number of stroke rows on success, and -1 for any URI other than STROKES,
            // without touching the database.
            return values.length;
        }
        return -1;
    }

    /**
     * Inserts into the table chosen by the URI and returns the new row's URI, or null when the
     * insert fails. Related URIs collected in notifyList are notified after the request URI unless
     * nonotify is "1".
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        Uri result = null;
        SQLiteDatabase db;
        long id;
        ArrayList<Uri> notifyList = new ArrayList<Uri>();
        db = database.getWritableDatabase();

        switch (sURIMatcher.match(uri))
        {
        case NOTEBOOKS:
            try{
                id = db.insertOrThrow("notebooks", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }
            result = NoteStore.Notebooks.getContentUri(id);
            // getAsInteger returns null when _type is absent, and then the digital-notebook list
            // is not notified.
            Integer noteType = initialValues.getAsInteger("_type");
            if(noteType != null && noteType == 0){
                notifyList.add(NoteStore.Notebooks.Digital.getContentUri());
            }
            break;

        case PAGES:
            try{
                id = db.insertOrThrow("pages", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }

            // Runs after the page row is committed. A failure here is only printed, so the new
            // page is kept either way. If no history row has this page_id, the update changes
            // nothing and no error is raised.
            try {
                //최근 페이지 히스토리를 갱신한다.
                PrefHelper prefHelper = PrefHelper.getInstance(getContext());
                String recentPageLocation = prefHelper.getFullAddress();
                ContentValues value = new ContentValues();
                value.put("location", recentPageLocation);
                db.update("history", value, "page_id=" + id, null);
            } catch (SQLException e){
                e.printStackTrace();
            }

            result = NoteStore.Pages.getContentUri(id);
            notifyList.add(NoteStore.Notebooks.getContentUri());
            break;

        // copyPage returns 0 when the source page is missing or the copy fails. The early return
        // then skips every notification.
        case PAGE_COPY:
            id = copyPage(uri, db);
            
            if (id == 0) return null;
            
            result = NoteStore.Pages.getContentUri(id);
            notifyList.add(NoteStore.Notebooks.getContentUri());
            notifyList.add(NoteStore.Pages.getContentUri());
            break;
            
        case TAGS:
            // insertTag returns 0 on any failure, which makes insert return null.
            id = insertTag(initialValues, db);
            if(id <= 0){
                return null;
            }
            result = NoteStore.Tags.getContentUri(id);
            notifyList.add(NoteStore.Notebooks.getContentUri());
            break;

        case HISTORY:
            try{
                id = db.insertOrThrow("history", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }
            result = NoteStore.History.getContentUri(id);

            break;

        // The constraint catch must stay ahead of the SQLiteException catch, because
        // SQLiteConstraintException is a subclass of SQLiteException and would otherwise be
        // swallowed by the general handler.
        case TRANSCRIBES:
            try{
                id = db.insertOrThrow("page_contents", null, initialValues);
            }
            catch (SQLiteConstraintException e) {
                //insert에서 존재하는 page_id의 값은 들어갈 수 없다.
                //따라서 update 해준다.
                result = null;
                // The update sends its own notifications. The break then leads to a second
                // notification below unless nonotify is "1", while insert returns null even though
                // the row was written. A missing page_id value makes the unboxing throw.
                update(uri, initialValues, "page_id = " + initialValues.getAsLong("page_id").longValue(), null);
                break;
            }
            catch(SQLiteException e)
            {
                e.printStackTrace();
                return null;
            }
            result = NoteStore.Transcribe.getContentUri(id);
            break;

        case VOICE_MEMOS:
            try{
                id = db.insertOrThrow("voice_memos", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }

            result = NoteStore.VoiceMemos.getContentUri(id);
            notifyList.add(NoteStore.Notebooks.getContentUri());
            notifyList.add(NoteStore.Pages.getContentUri());
            break;

        case PENS:
            try{
                id = db.insertOrThrow("pens", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }
            result = NoteStore.Pens.getContentUri(id);
            break;

        case LOG:
            try{
                id = db.insertOrThrow("log", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }
            result = NoteStore.Log.getContentUri(id);
            break;

        case STROKES:
            try{
                id = db.insertOrThrow("strokes", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }
            result = NoteStore.Strokes.getContentUri(id);
            break;

        case STROKES2:
            try{
                id = db.insertOrThrow("strokes2", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }
            result = NoteStore.Strokes2.getContentUri(id);
            break;

        case TRANSCRIBE_WORD:
            try{
                id = db.insertOrThrow("transcribe_word", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }

            result = NoteStore.TranscribeWord.getContentUri(id);

            break;

        case AUTOSAVE_BOOK:
            try{
                id = db.insertOrThrow("autosave", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }

            result = NoteStore.AutoSaveBook.getContentUri(id);
            break;

        case AUTOSAVE_PAGE:
            try{
                id = db.insertOrThrow("autosave", null, initialValues);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                return null;
            }

            result = NoteStore.AutoSavePage.getContentUri(id);
            break;
        default:
            throw new RuntimeException("Unknown URI for query: " + uri);
        }

        // Only the exact value "1" suppresses notifications; the request URI is notified before
        // the related ones.
        String isNoIforce = uri.getQueryParameter("nonotify");
        if(isNoIforce == null || !isNoIforce.equals("1")){
            getContext().getContentResolver().notifyChange(uri, null);

            if(notifyList.size() > 0){
                ContentResolver resolver = getContext().getContentResolver();
                for(Uri aUri : notifyList){
                    resolver.notifyChange(aUri, null);
                }
            }
        }
        
        return result;
    }

    /**
     * Deletes from the table chosen by the URI and notifies only when at least one row went away.
     * Unlike query and insert, the nonotify parameter is not consulted here.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs)
    {
        int result;
        SQLiteDatabase db;
        String id;
        ArrayList<Uri> notifyList = new ArrayList<Uri>();
        db = database.getWritableDatabase();
        int code = sURIMatcher.match(uri);
        switch (code)
        {

        case NOTEBOOKS:
            // With a null where, SQLiteDatabase.delete removes every row of the table.
            result = db.delete("notebooks", where, selectionArgs);
            if (result > 0)
            {
                notifyList.add(NoteStore.Tags.getContentUri());
            }
            break;

        case NOTEBOOK_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(where))
            {
                result = db.delete("notebooks", "_id=" + id, null);
            }
            else
            {
                // The caller's clause is wrapped in parentheses so an OR inside it cannot widen
                // the match. For example, id 5 with "a=1 OR b=2" becomes "_id=5 AND (a=1 OR b=2)".
                result = db.delete("notebooks", "_id=" + id + " AND (" + where + ")", selectionArgs);
            }
            if (result > 0) notifyList.add(NoteStore.Tags.getContentUri());
            break;

        case ARCHIVES:
            if (TextUtils.isEmpty(where))
            {
                // Only archived notebooks, those with seal_activated 0, can be removed through
                // this code.
                result = db.delete("notebooks", "seal_activated=0", null);
            }
            else
            {
                result = db.delete("notebooks", "seal_activated=0 AND (" + where + ")", selectionArgs);
            }
            if (result > 0)
            {
                notifyList.add(NoteStore.Tags.getContentUri());
                // The notebook list is notified at once, before the request URI and the tag list
                // are notified below.
                getContext().getContentResolver().notifyChange(NoteStore.Notebooks.getContentUri(), null);
            }
            break;

        case ARCHIVE_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(where))
            {
                result = db.delete("notebooks", "seal_activated=0 AND _id=" + id, null);
            }
            else
            {
                result = db.delete("notebooks", "seal_activated=0 AND _id=" + id + " AND (" + where + ")", selectionArgs);
            }
            if (result > 0) notifyList.add(NoteStore.Tags.getContentUri());
            break;

        // Deleting pages also notifies the notebook, tag and archive lists, since page counts and
        // tag counts shown there change.
        case PAGES:
            result = db.delete("pages", where, selectionArgs);
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
                notifyList.add(NoteStore.Tags.getContentUri());
                notifyList.add(NoteStore.Archives.getContentUri());
            }

            break;

        case PAGE_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(where))
            {
                result = db.delete("pages", "_id=" + id, null);
            }
            else
            {
                result = db.delete("pages", "_id=" + id + " AND (" + where + ")", selectionArgs);
            }
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
                notifyList.add(NoteStore.Tags.getContentUri());
            }

            break;

        case STROKES:
            result = db.delete("strokes", where, selectionArgs);
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
                notifyList.add(NoteStore.Pages.getContentUri());
            }
            break;

        case STROKE_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(where))
            {
                result = db.delete("strokes", "_id=" + id, null);
            }
            else
            {
                result = db.delete("strokes", "_id=" + id + " AND (" + where + ")", selectionArgs);
            }
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
                notifyList.add(NoteStore.Pages.getContentUri());
            }
            break;

        case TAGS:
            // Removes page-to-tag mappings only; the rows in the tags table are kept.
            result = db.delete("page_tag_map", where, selectionArgs);
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
            }
            break;

        case HISTORY:
            result = db.delete("history", where, selectionArgs);
            break;

        case TRANSCRIBES:
            result = db.delete("page_contents", where, selectionArgs);
            break;

        case PAGE_TRANSCRIBE:
            // Ignores the caller's where and selectionArgs; the page id from transcribe/page/#
            // alone decides which rows go.
            result = db.delete("page_contents", "page_id=" + uri.getPathSegments().get(2), null);
            break;

        case VOICE_MEMOS:
            result = db.delete("voice_memos", where, selectionArgs);
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
                notifyList.add(NoteStore.Pages.getContentUri());
            }
            break;

        case PENS:
            result = db.delete("pens", where, selectionArgs);
            break;

        case LOG:
            result = db.delete("log", where, selectionArgs);
            break;

        case TRANSCRIBE_WORD:
            result = db.delete("transcribe_word", where, selectionArgs);
            break;

        // Both autosave codes delete from the same table, so only the caller's where tells
        // notebook-level records from page-level ones.
        case AUTOSAVE_BOOK:
        case AUTOSAVE_PAGE:
                result = db.delete("autosave", where, selectionArgs);
                break;
        default:
            throw new RuntimeException("Unknown URI for query: " + uri);
        }

        if (result > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            if(notifyList.size() > 0){
                ContentResolver resolver = getContext().getContentResolver();
                for(Uri aUri : notifyList){
                    resolver.notifyChange(aUri, null);
                }
            }
        }

        return result;
    }

    /**
     * Updates the table chosen by the URI. needNotify becomes false when the values carry sync
     * markers, in which case rows are written but no URI is notified; otherwise the request URI
     * and notifyList are notified when rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] selectionArgs)
    {
        int result;
        SQLiteDatabase db;
        String id;
        boolean needNotify = true;
        ArrayList<Uri> notifyList = new ArrayList<Uri>();

        db = database.getWritableDatabase();


        switch (sURIMatcher.match(uri))
        {

        // Only the change notifications are skipped for these values; the row update itself has
        // already been made.
        case NOTEBOOKS:
            result = db.update("notebooks", cv, where, selectionArgs);
            
            // evernote update는 date update로 관리하지 않는다.
            if (isEvernoteUpdateNotebook(cv) || isOneNoteUpdateNotebook(cv))
                needNotify = false;
            
            if (result > 0)
            {
                notifyList.add(NoteStore.Archives.getContentUri());
            }
            break;

        case NOTEBOOK_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(where))
            {
                result = db.update("notebooks", cv, "_id=" + id, null);
            }
            else
            {
                result = db.update("notebooks", cv, "_id=" + id + " AND (" + where + ")", selectionArgs);
            }
            // evernote update는 date update로 관리하지 않는다.
            if (isEvernoteUpdateNotebook(cv) || isOneNoteUpdateNotebook(cv))
                needNotify = false;
            break;

        case DIGITAL_NOTEBOOKS:
            if (TextUtils.isEmpty(where))
            {
                result = db.update("notebooks", cv, "_type=0", null);
            }
            else
            {
                result = db.update("notebooks", cv, "_type=0" + " AND (" + where + ")", selectionArgs);
            }
            // evernote update는 date update로 관리하지 않는다.
            if (isEvernoteUpdateNotebook(cv) || isOneNoteUpdateNotebook(cv))
                needNotify = false;
            
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
            }
            break;

        case PAGES:
            result = db.update("pages", cv, where, selectionArgs);
            
            // Any sync marker, or values holding only date_edit, count as a background write. The
            // pages are still updated, but no URI is notified.
            if (isEvernoteUpdatePage(cv) || isAdobeCCUpdatePage(cv) || isGoogleDriveUpdatePage(cv) || isDIUpdatePage(cv) || isOneNoteUpdatePage(cv) || isUpdatePage(cv))
                needNotify = false;
            
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
            }
             
            break;

        case PAGE_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(where))
            {
                result = db.update("pages", cv, "_id=" + id, null);
            }
            else
            {
                result = db.update("pages", cv, "_id=" + id + " AND (" + where + ")", selectionArgs);
            }
            
            if (isEvernoteUpdatePage(cv) || isAdobeCCUpdatePage(cv) || isGoogleDriveUpdatePage(cv) || isDIUpdatePage(cv) || isOneNoteUpdatePage(cv) || isUpdatePage(cv))
                needNotify = false;
            
            if (result > 0)
            {
                notifyList.add(NoteStore.Notebooks.getContentUri());
            }

            break;

        case STROKES:
            result = db.update("strokes", cv, where, selectionArgs);
            break;

        case TRANSCRIBES:
            result = db.update("page_contents", cv, where, selectionArgs);
            break;

        case PAGE_TRANSCRIBE:
            result = db.update("page_contents", cv, "page_id=" + uri.getPathSegments().get(2), null);
            break;

        case HISTORY:
            result = db.update("history", cv, where, selectionArgs);
            break;

        case VOICE_MEMOS:
            result = db.update("voice_memos", cv, where, selectionArgs);
            break;

        // For notebooks/restore/#/#, index 2 is the notebook id and the last segment is passed to
        // restoreNotebookFromArchive as its archiveType. Integer.parseInt throws for a segment
        // beyond int range.
        case RESTORE_FROM_ARCHIVE:
            String notebookId = uri.getPathSegments().get(2);
            long lNotebookId = Long.parseLong(notebookId);
            String pageNumber = uri.getLastPathSegment();
            int iPageNumber = Integer.parseInt(pageNumber);
            result = restoreNotebookFromArchive(db, lNotebookId, iPageNumber);

            if (result > 0)
            {
                notifyList.add(NoteStore.Archives.getContentUri());
                notifyList.add(NoteStore.Notebooks.getContentUri());
            }
            break;

        case LOG:
            result = db.update("log", cv, where, selectionArgs);
            break;

        case PENS:
            result = db.update("pens", cv, where, selectionArgs);
            break;

        case AUTOSAVE_BOOK:
        case AUTOSAVE_PAGE:
            result = db.update("autosave", cv, where, selectionArgs);
            break;
        default:
            throw new RuntimeException("Unknown URI for query: " + uri);
        }

        
        // Both conditions must hold. A zero-row update, or one that only carries sync markers,
        // notifies nothing.
        if (result > 0 && needNotify)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            if(notifyList.size() > 0){
                ContentResolver resolver = getContext().getContentResolver();
                for(Uri aUri : notifyList){
                    resolver.notifyChange(aUri, null);
                }
            }
        }

        return result;
    }
    
    /**
     * ContentValues.getAsLong gives null when the key is absent or its value cannot be read as a
     * number, so only a numeric date counts.
     */
    private boolean isDIUpdatePage(ContentValues cv)
    {
        return cv.getAsLong(DATE_DI_UPDATE) != null;
    }
    
    private boolean isAdobeCCUpdatePage(ContentValues cv)
    {
        return cv.getAsLong(DATE_AUTOSAVE_UPDATE)!= null;
    }
    
    /**
     * True when the date column holds a number or the guid string is non-empty; an empty guid on
     * its own does not count.
     */
    private boolean isGoogleDriveUpdatePage(ContentValues cv) {
        Long dateGoogleUpdate = cv.getAsLong(DATE_AUTOSAVE_GOOGLE_UPDATE);
        String googleFileId = cv.getAsString("autosave_google_guid");
        return  dateGoogleUpdate != null || !TextUtils.isEmpty(googleFileId);
    }
    
    /**
     * True when en_note_sync is numeric or en_note_guid is non-empty, marking the update as a sync
     * write.
     */
    private boolean isEvernoteUpdateNotebook(ContentValues cv){
        Long enNoteSync = cv.getAsLong("en_note_sync");
        String enNoteGuid = cv.getAsString("en_note_guid");

        return  enNoteSync != null || !TextUtils.isEmpty(enNoteGuid);
    }
    
    private boolean isOneNoteUpdateNotebook(ContentValues cv) {
        Long onenoteNoteSync = cv.getAsLong("onenote_note_sync");
        String onenoteNoteId = cv.getAsString("onenote_note_id");
        return onenoteNoteSync != null || !TextUtils.isEmpty(onenoteNoteId);
    }
    
    /**
     * Any one of the sync number, a non-empty guid or a non-empty hashtag is enough.
     */
    private boolean isEvernoteUpdatePage(ContentValues cv){
        Long enPageSync = cv.getAsLong("en_page_sync");
        String enPageGuid = cv.getAsString("en_page_guid");
        String enHashTag = cv.getAsString("en_hashtag");

        return  enPageSync != null || !TextUtils.isEmpty(enPageGuid) || !TextUtils.isEmpty(enHashTag);
    }
    
    private boolean isOneNoteUpdatePage(ContentValues cv) {
        Long onenotePageSync = cv.getAsLong("onenote_page_sync");
        String onenotePageId = cv.getAsString("onenote_page_id");
        return onenotePageSync != null || !TextUtils.isEmpty(onenotePageId);
    }
    
    /**
     * True only when date_edit is the sole key. For example, {date_edit} returns true, while
     * {date_edit, page_number} returns false, so that update is notified.
     */
    private boolean isUpdatePage(ContentValues cv){
        Long date_edit = cv.getAsLong("date_edit");

        if(cv.size() == 1 && date_edit != null){
            return true;
        }

        return false;
    }

    /**
     * Puts data first and selectionArgs after it. For example, ["7"] with ["a","b"] gives
     * ["7","a","b"]. An empty data list returns selectionArgs unchanged, which may be null.
     */
    private String[] combine(List<String> data, String[] selectionArgs) {
        int count = data.size();
        if (count == 0){
            return selectionArgs;
        }

        int argsCount = (selectionArgs != null) ? selectionArgs.length : 0;
        String[] combined = new String[count + argsCount];
        for (int i = 0; i < count; i++)
        {
            combined[i] = data.get(i);        	
        }

        for (int i = 0; i < argsCount; i++)
        {
            combined[count + i] = selectionArgs[i];
        }
        return combined;
    }

    /**
     * Reads the source page named in pages/copy/#/#, where index 2 is the target notebook and
     * index 3 is the source page. It inserts a new page with the same page_number and
     * notebook_type and date_copy set to now, then copies its strokes. It returns the new page id,
     * or 0 when the source is missing or a SQLException occurs.
     */
    private long copyPage(Uri uri, SQLiteDatabase db)
    {
        long pageId = 0;
        long notebookId = Long.valueOf(uri.getPathSegments().get(2));
        long sourceId = Long.valueOf(uri.getPathSegments().get(3));
        Cursor cursor = null;
        try
        {
            String selection = "pages._id=" + sourceId;
            cursor = db.query("pages", null, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int pageNumber = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
         		long when = System.currentTimeMillis();
                int notebook_type = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type"));
        		ContentValues values = new ContentValues();
        		values.put("notebook_id", notebookId);
        		values.put("page_number", pageNumber);
        		values.put("date_copy", when);
                values.put("notebook_type", notebook_type);
                // The page insert and the stroke copy share one transaction. If the copy throws,
                // the new page row is rolled back too, and the catch below returns 0.
                db.beginTransaction();
                try
                {
        		pageId = db.insertOrThrow("pages", null, values);

                // The two placeholders are bound in order, new page id then source page id. Only
                // the listed stroke columns are copied; any other stroke columns take their
                // defaults.
                String sql = "INSERT INTO strokes(color, thickness, start, page_id, end, dots, type) "
                           + " SELECT color, thickness, start, ? as page_id, end, dots, type FROM strokes WHERE page_id = ?";
                db.execSQL(sql, new Long[]{pageId, sourceId});
                db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
            }
        } catch (SQLException e)
        {
            e.printStackTrace();
            pageId = 0;
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return pageId;
    }
    
    /**
     * Adds the tag, or reuses an existing one with the same title, then maps it to the page given
     * in page_id. It returns the tag id, or 0 on failure, including when the mapping insert fails.
     */
    private long insertTag(ContentValues initialValues, SQLiteDatabase db)
    {
        long tagid = 0;
        long pageid = 0;
    	Cursor cursor = null;
        try
        {
        	ContentValues value = new ContentValues();
        	String tagTitle = initialValues.getAsString("_title");
        	value.put("_title", tagTitle);
            // CONFLICT_IGNORE means an insert blocked by a constraint reports no new row id (zero
            // or less) instead of throwing. The existing id is then looked up by title.
            tagid = db.insertWithOnConflict("tags", null, value, SQLiteDatabase.CONFLICT_IGNORE);
            if (tagid <= 0) {
                // the tag already exists, look up its id
                if (tagTitle.contains("'")) {
                    tagTitle = tagTitle.replace("'", "''");
                }

            	// Quotes are doubled above so the title stays one SQL string literal.
            	String query = "_title" + "= '" + tagTitle + "'"; 
            	cursor = db.query("tags", null, query,  null, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                	tagid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                }
        	}
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        } finally {
        	if (cursor != null) cursor.close();
        }
        // Reached with a negative id when the insert was ignored and the title lookup found no
        // row.
        if (tagid < 0) {
        	Log.e(TAG, "Failed to insert tags for unknown reason");
        	return 0;
        }
        // getAsLong is unboxed here, so a missing page_id throws instead of returning 0.
        pageid = initialValues.getAsLong("page_id");
        ContentValues value = new ContentValues();
        value.put("tag_id", tagid);
        value.put("page_id", pageid);
         	
        try {
        	db.insertOrThrow("page_tag_map", null, value);
        } catch (SQLException e) {
        	e.printStackTrace();
        	tagid = 0;
        }
        return tagid;

    }
    
    /**
     * An archiveType of 0 only reactivates the notebook and clears date_archived. Any other value
     * reactivates it and then archives every other active notebook of that _type, stamping both
     * updates with the same time. For example, restoring notebook 5 with type 2 while notebooks 3
     * and 4 of type 2 are active returns 1 + 2 = 3.
     */
    private int restoreNotebookFromArchive(SQLiteDatabase db, long notebookId, int archiveType)
    {
        int result;
        if(archiveType == 0){
            String reactivationString = "_id" + "=" + notebookId;
            ContentValues cv = new ContentValues();
            cv.put("seal_activated", 1);
            cv.put("date_archived", 0);
            cv.put("date_modified", System.currentTimeMillis());

            result = db.update("notebooks", cv, reactivationString, null);
        } else {
            long current = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("seal_activated", 1);
            cv.put("date_modified", current);
            String reactivationString = "_id" + "=" + notebookId;
            result = db.update("notebooks", cv, reactivationString, null);

            // archive the other active notebooks of the same type
            ContentValues arc_cv = new ContentValues();
            arc_cv.put("seal_activated", 0);
            arc_cv.put("date_archived", current);
            String archiveString = "_id" + " != " + notebookId + " AND " + "_type" + "=" + archiveType + " AND " + "seal_activated" + "=1";
            result += db.update("notebooks", arc_cv, archiveString, null);
        }

        return result;
    }
    
    /**
     * Fills the static maps once, from the static initializer. Keys are the names callers request;
     * values are the SQL written into the SELECT, with an "as" alias wherever the expression
     * differs from the key.
     */
    private static void initProjMaps()
    {
        sNotebookMap = new HashMap<String, String>();
        // Qualified because notebooks and pages both have _id, and in the join a bare _id would be
        // ambiguous.
        sNotebookMap.put("_id", "notebooks._id as _id");
        sNotebookMap.put("_type", "_type");
        sNotebookMap.put("_name", "_name");
        sNotebookMap.put("date_created", "date_created");
        sNotebookMap.put("date_modified", "date_modified");
        sNotebookMap.put("date_archived", "date_archived");
        sNotebookMap.put("cover", "cover");
        sNotebookMap.put("seal_activated", "seal_activated");
        sNotebookMap.put("temporary", "temporary");
        sNotebookMap.put("en_note_guid", "en_note_guid");
        sNotebookMap.put("en_note_sync", "en_note_sync");
        
        sNotebookMap.put("onenote_note_id", "onenote_note_id");
        sNotebookMap.put("onenote_note_sync", "onenote_note_sync");

        // These sums rely on GROUP BY notebooks._id. For a notebook with no pages, the single
        // joined row has a null pages._id, so each per-page subquery counts 0 and the sums come
        // out 0.
        sNotebookMap.put("page_count", "count(pages._id) as page_count");
        sNotebookMap.put("tag_count", "sum((select count(*) from page_tag_map where page_tag_map.page_id=pages._id)) as tag_count");
        sNotebookMap.put("voice_memo_count", "sum((select count(*) from voice_memos where voice_memos.page_id=pages._id)) as voice_memo_count");
        
        sPageMap = new HashMap<String, String>();
        sPageMap.put("_id", "pages._id as _id");
        sPageMap.put("page_number", "page_number");
        // The earliest stroke start on the page, or null when the page has no joined strokes.
        sPageMap.put("date_created", "min(strokes.start) as date_created");
        // Takes the later of the newest stroke end and date_edit. For example, a max end of 1500
        // against a date_edit of 1200 gives 1500. With no strokes, the comparison with null is not
        // true, so date_edit is used.
        sPageMap.put("date_modified", "( CASE WHEN max(strokes.end) > date_edit THEN max(strokes.end) ELSE date_edit END ) as date_modified");
        sPageMap.put("date_di_update", "date_di_update");
        sPageMap.put("date_autosave_update", "date_autosave_update");
        sPageMap.put("date_autosave_google_update", "date_autosave_google_update");
        sPageMap.put("date_copy", "date_copy");
        sPageMap.put("notebook_id", "notebook_id");
        sPageMap.put("notebook_type", "notebook_type");
        sPageMap.put("autosave_google_guid", "autosave_google_guid");
        
        sPageMap.put("en_page_guid", "en_page_guid");
        sPageMap.put("en_page_sync", "en_page_sync");
        
        sPageMap.put("onenote_page_id", "onenote_page_id");
        sPageMap.put("onenote_page_sync", "onenote_page_sync");
        
        sPageMap.put("en_hashtag", "en_hashtag");
        
        // Correlated subqueries, run once per page row, so they are unaffected by the stroke join
        // multiplying rows.
        sPageMap.put("tag_count", "(select count(*) from page_tag_map where page_tag_map.page_id=pages._id) as tag_count");
        sPageMap.put("voice_memo_count", "(select count(*) from voice_memos where voice_memos.page_id=pages._id) as voice_memo_count");

        sStrokeMap = new HashMap<String, String>();
        sStrokeMap.put("_id", "strokes._id as _id");
        sStrokeMap.put("color", "color");
        sStrokeMap.put("thickness", "thickness");
        sStrokeMap.put("start", "start");
        sStrokeMap.put("end", "end");
        sStrokeMap.put("dots", "dots");
        // Taken from the pages side, so a page with no strokes still reports its id.
        sStrokeMap.put("page_id", "pages._id as page_id");
        sStrokeMap.put("page_number", "page_number");
        sStrokeMap.put("notebook_type", "notebook_type");
        sStrokeMap.put("notebook_id", "notebook_id");
        sStrokeMap.put("type", "type");

        sStroke2Map = new HashMap<String, String>();
        sStroke2Map.put("stroke_id", "stroke_id");
        sStroke2Map.put("transfer_type", "transfer_type");
        sStroke2Map.put("dot_count", "dot_count");
        sStroke2Map.put("total_image_count", "total_image_count");
        sStroke2Map.put("process_image_count", "process_image_count");
        sStroke2Map.put("success_image_count", "success_image_count");
        sStroke2Map.put("send_image_count", "send_image_count");

        sTagMap = new HashMap<String, String>();
        sTagMap.put("_id", "tags._id as _id");
        sTagMap.put("_title", "_title");
        sTagMap.put("page_id", "page_id");
        sTagMap.put("page_number", "page_number");
        // Follows the same later-of rule as date_modified in sPageMap. Because TAG_INFO_TABLE has
        // no stroke join, the newest stroke end is fetched by a subquery keyed on ptm.page_id.
        sTagMap.put("page_modified", "( CASE WHEN (select end from strokes where page_id=ptm.page_id order by end desc limit 1) > date_edit THEN (select end from strokes where page_id=ptm.page_id order by end desc limit 1) ELSE date_edit END ) as page_modified");
        sTagMap.put("notebook_id", "notebook_id");
        sTagMap.put("notebook_type", "notebook_type");
        // Looks up the notebook name per row from the page's notebook_id; it is null if that
        // notebook row is gone.
        sTagMap.put("notebook_name", "(select _name from notebooks where _id=notebook_id) as notebook_name");
        
        sTranscribeMap = new HashMap<String, String>();
        sTranscribeMap.put("_id", "page_contents._id as _id");
        sTranscribeMap.put("contents", "contents");
        sTranscribeMap.put("contents_word", "contents_word");
        sTranscribeMap.put("language", "language");
        // Rows for pages with no transcription have a null uptime, which comes out as 0.
        sTranscribeMap.put("uptime_long", "ifnull(uptime, 0) as uptime_long");
        sTranscribeMap.put("page_id", "pages._id as page_id");
        sTranscribeMap.put("page_number", "page_number");
        sTranscribeMap.put("page_modified", "( CASE WHEN (select end from strokes where pages._id=strokes.page_id order by end desc limit 1) > date_edit THEN (select end from strokes where pages._id=strokes.page_id order by end desc limit 1) ELSE date_edit END ) as page_modified");
        sTranscribeMap.put("notebook_id", "notebook_id");
        sTranscribeMap.put("notebook_type", "notebook_type");
        sTranscribeMap.put("notebook_name", "(select _name from notebooks where _id=notebook_id) as notebook_name");

        sPenMap = new HashMap<String, String>();
        sPenMap.put("_id", "pens._id as _id");
        sPenMap.put("address", "address");
        sPenMap.put("pen_name", "pen_name");
        sPenMap.put("pen_model_name", "pen_model_name");
        sPenMap.put("time", "time");

        sLogMap = new HashMap<String, String>();
        sLogMap.put("_id", "log._id as _id");
        sLogMap.put("time_pen", "time_pen");
        sLogMap.put("type", "type");
        sLogMap.put("section", "section");
        sLogMap.put("owner", "owner");
        sLogMap.put("book", "book");
        sLogMap.put("page", "page");
        sLogMap.put("x", "x");
        sLogMap.put("y", "y");
        sLogMap.put("fx", "fx");
        sLogMap.put("fy", "fy");
        sLogMap.put("force", "force");
        sLogMap.put("time", "time");
        sLogMap.put("image_brightness", "image_brightness");
        sLogMap.put("time_exposure", "time_exposure");
        sLogMap.put("time_ndac_process", "time_ndac_process");
        sLogMap.put("lable_count", "lable_count");
        sLogMap.put("error_code_ndac", "error_code_ndac");
        sLogMap.put("class_type", "class_type");
        sLogMap.put("error_count_ndac", "error_count_ndac");
        sLogMap.put("extra", "extra");

        sTranscribeWordMap = new HashMap<String, String>();
        sTranscribeWordMap.put("_id", "transcribe_word._id as _id");
        sTranscribeWordMap.put("page_id", "page_id");
        sTranscribeWordMap.put("candidate", "candidate");
        sTranscribeWordMap.put("bounds", "bounds");
        sTranscribeWordMap.put("stroke_ids", "stroke_ids");

        sAutosaveBookMap = new HashMap<String, String>();
        // The autosave record id. It is null for notebooks that have no notebook-level autosave
        // record.
        sAutosaveBookMap.put("_id", "autosave._id as _id");
        sAutosaveBookMap.put("notebook_db_id", "notebooks._id as notebook_db_id");
        sAutosaveBookMap.put("notebook_type", "notebooks._type as notebook_type");
        sAutosaveBookMap.put("notebook_activated", "notebooks.seal_activated as notebook_activated");
        sAutosaveBookMap.put("user_name", "user_name");
        sAutosaveBookMap.put("save_uid", "save_uid");
        sAutosaveBookMap.put("save_time", "save_time");
        sAutosaveBookMap.put("save_type", "save_type");
        sAutosaveBookMap.put("note_title", "notebooks._name as note_title");
        sAutosaveBookMap.put("save_date_modified", "notebooks.date_modified as save_date_modified");

        sAutosavePageMap = new HashMap<String, String>();
        sAutosavePageMap.put("_id", "autosave._id as _id");
        // The notebook and page columns are renamed to notebook_db_id, notebook_type and
        // page_db_id. Both autosave maps share these names, along with the save_ columns.
        sAutosavePageMap.put("notebook_db_id", "pages.notebook_id as notebook_db_id");
        sAutosavePageMap.put("notebook_type", "pages.notebook_type as notebook_type");
        sAutosavePageMap.put("page_db_id", "pages._id as page_db_id");
        sAutosavePageMap.put("page_number", "pages.page_number as page_number");
        sAutosavePageMap.put("user_name", "user_name");
        sAutosavePageMap.put("save_uid", "save_uid");
        sAutosavePageMap.put("save_time", "save_time");
        sAutosavePageMap.put("save_type", "save_type");
        // Uses the same later-of rule as date_modified in sPageMap. It depends on the GROUP BY
        // pages._id that query sets for AUTOSAVE_PAGE.
        sAutosavePageMap.put("save_date_modified", "( CASE WHEN max(strokes.end) > date_edit THEN max(strokes.end) ELSE date_edit END ) as save_date_modified");
        sAutosavePageMap.put("save_hashtag", "save_hashtag");

    }
}
