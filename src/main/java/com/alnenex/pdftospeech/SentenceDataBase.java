/*
 * Stores the cache of extracted text in SQLite, in three tables keyed by hash_id, which is the
 * String.hashCode of the PDF path. The tables hold one row per file with page count and cache
 * time, one status row per page, and one row per sentence numbered within its page. Page status is
 * a single character from the constants below. Callers must call open before any query and close
 * afterwards; open builds a new helper and writable handle each time. New rows use plain insert,
 * while status changes use replace, which overwrites the row with the same primary key. Where
 * clauses are built by concatenating integer values.
 */
package com.alnenex.pdftospeech;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SentenceDataBase {

	/**
	 * getPageStatus returns UNKNOWN_PAGE when a page has no row.
	 */
	public static final char UNKNOWN_PAGE = 'E';
	public static final char NOT_STARTED = 'N';
	public static final char IN_PROGRESS = 'I';
	public static final char COMPLETE = 'C';
	public static final char FAILED = 'F';

	private static final String SENTENCE_TABLE = "sentence";
	private static final String PAGE_TABLE = "page";
	private static final String PDF_FILE_TABLE = "pdf_file";
	private static final String HASH_ID = "hash_id";
	private static final String PAGE_NUMBER = "page_number";
	private static final String CACHE_DATE = "cache_date";
	private static final String PAGE_COUNT = "page_count";
	private static final String SENTENCE_COUNT = "sentence_count";
	private static final String CONVERSION_STATUS = "conversion_status";
	private static final String PDF_PATH = "path";
	private static final String SENTENCE_NUMBER = "sentence_number";
	private static final String SENTENCE_TEXT = "sentence_text";

	private static final String CREATE_PDF_FILE_TABLE = "CREATE TABLE "
			+ PDF_FILE_TABLE + "( " + HASH_ID + " INTEGER PRIMARY KEY"
			+ "\t\t, " + CACHE_DATE + " INTEGER" + "\t\t, " + PAGE_COUNT
			+ " INTEGER" + "\t\t, " + PDF_PATH + " TEXT );";

	/**
	 * Each (file, page) pair has one status row, so replace on that pair updates it in place.
	 */
	private static final String CREATE_PAGE_TABLE = "CREATE TABLE " + PAGE_TABLE
			+ "( " + HASH_ID + " INTEGER" + "\t\t, " + PAGE_NUMBER + " INTEGER"
			+ "\t\t, " + CONVERSION_STATUS + " CHAR(1) " + "\t\t, PRIMARY KEY ("
			+ HASH_ID + ", " + PAGE_NUMBER + ") " + "\t\t, FOREIGN KEY ("
			+ HASH_ID + ") REFERENCES " + PDF_FILE_TABLE + "\t\t\t\t\t\tON DELETE CASCADE);";

	/**
	 * Sentence number is unique within a (file, page) pair; db.insert adds nothing and returns -1
	 * for a duplicate key.
	 */
	private static final String CREATE_SENTENCE_TABLE = "CREATE TABLE " + SENTENCE_TABLE
			+ "( " + HASH_ID + " INTEGER" + "\t\t, " + PAGE_NUMBER + " INTEGER" + "\t\t, "
			+ SENTENCE_NUMBER + " INTEGER" + "\t\t, " + SENTENCE_TEXT + " TEXT "
			+ "\t\t, PRIMARY KEY (" + HASH_ID + ", " + PAGE_NUMBER + ", " + SENTENCE_NUMBER
			+ ")" + "\t\t, FOREIGN KEY (" + HASH_ID + ") REFERENCES " + PDF_FILE_TABLE
			+ "\t\t\t\t\t\tON DELETE CASCADE" + "\t\t, FOREIGN KEY (" + PAGE_NUMBER + ") REFERENCES "
			+ PAGE_TABLE + "\t\t\t\t\t\tON DELETE CASCADE);";

	private static final String TAG = "DictionaryLogDataAdapter";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase db;

	final int MilliSencondsInDay = 86400000;

	private static final String DATABASE_NAME = "pdf_sentence_cache";
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PDF_FILE_TABLE);
			db.execSQL(CREATE_PAGE_TABLE);
			db.execSQL(CREATE_SENTENCE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}
	}

	public SentenceDataBase(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Creates a new helper on every call; the first call on a device runs onCreate to build the
	 * tables. Returns this so calls can be chained.
	 */
	public SentenceDataBase open() {
		mDbHelper = new DatabaseHelper(mCtx);
		db = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	/**
	 * Derives the key from the path and adds pages 1 through page_count as NOT_STARTED; a 3-page
	 * file gets one file row and page rows 1, 2 and 3.
	 */
	public void putPdfFile(String path, int page_count) {
		long date = System.currentTimeMillis();
		int hash = path.hashCode();

		ContentValues vals = new ContentValues();
		vals.put(HASH_ID, hash);
		vals.put(CACHE_DATE, date);
		vals.put(PDF_PATH, path);
		vals.put(PAGE_COUNT, page_count);
		db.insert(PDF_FILE_TABLE, null, vals);

		for (int i = 1; i <= page_count; i++) {
			putPage(hash, i, NOT_STARTED);
		}
	}

	public void updatePdfFile(int hash, int page_count) {
		long date = System.currentTimeMillis();
		ContentValues vals = new ContentValues();
		vals.put(HASH_ID, hash);
		vals.put(CACHE_DATE, date);
		vals.put(PAGE_COUNT, page_count);
		db.replace(PDF_FILE_TABLE, null, vals);

	}

	/**
	 * Refreshes the cache time with the stored page count and puts every page that is not COMPLETE
	 * back to NOT_STARTED, so IN_PROGRESS and FAILED pages can be extracted again. For an unknown
	 * hash the count is 0, so no page row is touched.
	 */
	public void updatePdfFile(int hash) {
		int page_count = getPageCount(hash);
		long date = System.currentTimeMillis();
		ContentValues vals = new ContentValues();
		vals.put(HASH_ID, hash);
		vals.put(CACHE_DATE, date);
		vals.put(PAGE_COUNT, page_count);
		db.replace(PDF_FILE_TABLE, null, vals);
		for (int i = 1; i <= page_count; i++) {
			if (getPageStatus(hash, i) != COMPLETE) {
				updatePage(hash, i, NOT_STARTED);
			}
		}
	}

	/**
	 * Any matching row count above zero means the file is registered.
	 */
	public boolean existsPdfFile(int hash) {
		Cursor c = db.query(PDF_FILE_TABLE, new String[] { HASH_ID }, HASH_ID + "='" + hash + "'",
				null, null, null, null);
		int numRows = c.getCount();
		c.close();
		return numRows > 0;
	}

	/**
	 * True only when the file is registered, has no more page rows than its page count, and each
	 * page row is COMPLETE. For a 3-page file with statuses C, C, N the scan stops at the third
	 * row and returns false.
	 */
	public boolean fullyCached(int hash) {
		if (!existsPdfFile(hash)) {
			return false;
		}
		Cursor c = db.query(PAGE_TABLE, new String[] { CONVERSION_STATUS }, HASH_ID + "=" + hash,
				null, null, null, null);
		boolean fully = true;

		if (c.getCount() <= getPageCount(hash)) {
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++) {
				if (c.getString(0).charAt(0) != COMPLETE) {
					fully = false;
					break;
				}
				c.moveToNext();
			}
		} else {
			fully = false;
		}

		c.close();
		return fully;
	}

	/**
	 * The count covers every stored sentence row of the page, including the header row that
	 * PageReaderThread stores.
	 */
	public int getSentenceCount(int hash, int page) {
		Cursor c = db.query(SENTENCE_TABLE, new String[] { HASH_ID }, HASH_ID + "='" + hash
				+ "' AND " + PAGE_NUMBER + "=" + page, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns 0 when the file is not registered.
	 */
	public int getPageCount(int hash) {
		Cursor c = db.query(PDF_FILE_TABLE, new String[] { PAGE_COUNT }, HASH_ID + "='" + hash
				+ "'", null, null, null, null);
		int count = 0;
		if (c.getCount() != 0) {
			c.moveToFirst();
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	/**
	 * Counts page rows across all files.
	 */
	public int getTotalPageCount() {
		Cursor c = db.query(PAGE_TABLE, new String[] { HASH_ID }, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	public int getPdfFileCount() {
		Cursor c = db.query(PDF_FILE_TABLE, new String[] { HASH_ID }, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Removes a single file per call: rows come back ordered by cache_date ascending and only the
	 * first, oldest one is deleted. SQL errors are logged, not thrown.
	 */
	public void deleteOld() {
		try {
			Cursor c = db.query(PDF_FILE_TABLE, new String[] { HASH_ID, CACHE_DATE, PDF_PATH },
					CACHE_DATE + "<=" + CACHE_DATE, null, null, null, CACHE_DATE);

			// An empty table leaves nothing to delete.
			if (!c.moveToFirst()) {
				c.close();
				return;
			}
			int hash = c.getInt(0);
			long date = c.getLong(1);
			System.out.println(" Deleting " + c.getString(2) + "date " + date);

			deletePdfFile(hash);
			c.close();
		} catch (SQLException e) {
			Log.e("SQL Exception ", e.toString());
		}

	}

	/**
	 * Deletes the file row, its page rows and its sentence rows with three explicit deletes.
	 */
	public void deletePdfFile(int hash) {
		db.delete(PDF_FILE_TABLE, HASH_ID + "=" + hash, null);
		db.delete(PAGE_TABLE, HASH_ID + "=" + hash, null);
		db.delete(SENTENCE_TABLE, HASH_ID + "=" + hash, null);
	}

	public void deleteAll() {
		db.delete(PDF_FILE_TABLE, null, null);
		db.delete(PAGE_TABLE, null, null);
		db.delete(SENTENCE_TABLE, null, null);
	}

	public void putSentence(int hash, int page, int sentence, String text) {
		ContentValues vals = new ContentValues();
		vals.put(HASH_ID, hash);
		vals.put(PAGE_NUMBER, page);
		vals.put(SENTENCE_NUMBER, sentence);
		vals.put(SENTENCE_TEXT, text);
		db.insert(SENTENCE_TABLE, null, vals);
	}

	/**
	 * Returns null when that sentence row does not exist; SpeakerManager tests for null.
	 */
	public String getSentence(int hash, int page, int sentence) {
		Cursor c = db.query(SENTENCE_TABLE, new String[] { SENTENCE_TEXT }, HASH_ID + "=" + hash
				+ " AND " + PAGE_NUMBER + "=" + page + " AND " + SENTENCE_NUMBER + "=" + sentence,
				null, null, null, null);
		String text = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			text = c.getString(0);

		}

		c.close();
		return text;
	}

	/**
	 * Status is stored as a one-character string and read back with charAt(0).
	 */
	public void putPage(int hash, int page, char status) {
		ContentValues vals = new ContentValues();
		vals.put(HASH_ID, hash);
		vals.put(PAGE_NUMBER, page);
		vals.put(CONVERSION_STATUS, "" + status);
		db.insert(PAGE_TABLE, null, vals);
	}

	/**
	 * Returns UNKNOWN_PAGE when no row exists, for example a page past the end or an unregistered
	 * file.
	 */
	public char getPageStatus(int hash, int page) {
		Cursor c = db.query(PAGE_TABLE, new String[] { CONVERSION_STATUS }, HASH_ID + "='" + hash
				+ "' AND " + PAGE_NUMBER + "='" + page + "'", null, null, null, null);
		char status = UNKNOWN_PAGE;
		if (c.getCount() > 0) {
			c.moveToFirst();
			status = c.getString(0).charAt(0);
		}
		c.close();
		return status;
	}

	/**
	 * replace inserts the row if it is missing or replaces the one with the same (hash, page) key,
	 * so it works before putPdfFile has run, as in the PageReaderThread constructor.
	 */
	public void updatePage(int hash, int page, char status) {
		ContentValues vals = new ContentValues();
		vals.put(HASH_ID, hash);
		vals.put(PAGE_NUMBER, page);
		vals.put(CONVERSION_STATUS, "" + status);
		db.replace(PAGE_TABLE, null, vals);
	}

}
