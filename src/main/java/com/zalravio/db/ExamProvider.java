/*
 * Stores the app's cached data in one SQLite file with eight tables and exposes it through a
 * content provider. Each call takes the first path segment of the URI as the table name and passes
 * selection, values and sort order straight to SQLiteDatabase, so callers write their own WHERE
 * clauses. Every write notifies observers of the URI it was given, and every query cursor is
 * registered on that URI, so open cursors for a table learn of changes made through the provider.
 * DatabaseHelper creates all tables when the file is first opened.
 */
package com.zalravio.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zalravio.db.ExamORM.AccountColumns;
import com.zalravio.db.ExamORM.BanjiColumns;
import com.zalravio.db.ExamORM.CourseColumns;
import com.zalravio.db.ExamORM.DOWNLOADTASKColumns;
import com.zalravio.db.ExamORM.KaoShiColumns;
import com.zalravio.db.ExamORM.KemuColumns;
import com.zalravio.db.ExamORM.QuestionColumns;
import com.zalravio.db.ExamORM.VideoPositonColumns;

/**
 * The app's cache database. Each URI content://com.zalravio.provider/<table> works on one table.
 * ExamORM also uses mOpenHelper directly; every call here takes the database from mOpenHelper.
 */
public class ExamProvider extends ContentProvider {

	/**
	 * Every table URI below is built from this authority, so it must match the authority the
	 * provider is registered under.
	 */
	private static final String AUTHORITY = "com.zalravio.provider";

	private static final String DATABASE_NAME = "exam.db";
	/**
	 * DatabaseHelper.onCreate runs only when the file is new, and onUpgrade does nothing, so
	 * changes to the table definitions below take effect only on a freshly created database.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_DOWNLOADTASK = "download_task";
	private static final String TABLE_KAOSHI = "kaoshi";
	private static final String TABLE_ACCOUNT = "account";
	private static final String TABLE_COURSE = "course";
	private static final String TABLE_KEMU = "kemu";
	private static final String TABLE_BANJI = "banji";
	private static final String TABLE_QUESTION = "question";
	private static final String TABLE_VIDEO_POSITION = "video_position";

	/**
	 * Notifications go to exactly the URI passed in, so observers must register on these same URIs
	 * to see changes.
	 */
	public static final Uri TABLE_DOWNLOADTASK_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_DOWNLOADTASK);
	public static final Uri TABLE_KAOSHI_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_KAOSHI);
	public static final Uri TABLE_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ACCOUNT);
	public static final Uri TABLE_COURSE_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_COURSE);
	public static final Uri TABLE_KEMU_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_KEMU);
	public static final Uri TABLE_BANJI_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BANJI);
	public static final Uri TABLE_QUESTION_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_QUESTION);
	public static final Uri TABLE_VIDEO_POSITION_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_VIDEO_POSITION);

	/**
	 * This is static and public so ExamORM can reach the database without going through the
	 * resolver. It is null until onCreate runs, and Android creates providers before
	 * Application.onCreate.
	 */
	public static SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	// 表名就是URI的第一段
	private String getTable(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor is registered on the request URI, so a later notifyChange on that same URI
		// marks it as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(getTable(uri), null, values);
		// SQLiteDatabase.insert returns -1 when the row can't be inserted; in that case null is
		// returned and no change is announced.
		if (rowId < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getTable(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		// All rows go in one transaction. A row that insert rejects is only skipped and left out
		// of count, while the rest commit together. Only a thrown exception ends the transaction
		// without setTransactionSuccessful, which rolls back every row.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insert(table, null, value) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// One notification covers the whole batch, and it is sent even when count is 0.
		notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(getTable(uri), values, selection, selectionArgs);
		// The notification is sent even when no row matched, so observers may refresh without any
		// change.
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(getTable(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	/**
	 * Creates the schema: each table gets an autoincrement _id, and the other column names come
	 * from the column classes in ExamORM.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_DOWNLOADTASK + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ DOWNLOADTASKColumns.TYPE_NAME + " TEXT,"
					+ DOWNLOADTASKColumns.KEMU_ID + " INTEGER,"
					+ DOWNLOADTASKColumns.KEMU_NAME + " TEXT,"
					+ DOWNLOADTASKColumns.BANJI_ID + " INTEGER,"
					+ DOWNLOADTASKColumns.BANJI_NAME + " TEXT,"
					+ DOWNLOADTASKColumns.KEJIAN_ID + " INTEGER,"
					+ DOWNLOADTASKColumns.KEJIAN_NAME + " TEXT,"
					+ DOWNLOADTASKColumns.TIMELENGTH + " TEXT,"
					+ DOWNLOADTASKColumns.DOWNLOADSTATUS + " INTEGER,"
					+ DOWNLOADTASKColumns.VID + " TEXT,"
					+ DOWNLOADTASKColumns.START + " INTEGER,"
					+ DOWNLOADTASKColumns.END + " INTEGER,"
					+ DOWNLOADTASKColumns.VIDEOSIZE + " REAL,"
					+ DOWNLOADTASKColumns.ISFINISHED + " INTEGER,"
					+ DOWNLOADTASKColumns.NAME + " TEXT,"
					+ DOWNLOADTASKColumns.IS_ALLOW + " TEXT,"
					+ DOWNLOADTASKColumns.TEACHER + " TEXT,"
					+ DOWNLOADTASKColumns.KEMU_BANJI + " TEXT"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_KAOSHI + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ KaoShiColumns.KAOSHI_ID + " INTEGER,"
					+ KaoShiColumns.KAOSHI_NAME + " TEXT,"
					+ KaoShiColumns.KAOSHI_IMAGE_URL + " TEXT,"
					+ KaoShiColumns.COLUMN_INDEX + " INTEGER,"
					+ KaoShiColumns.KAOSHI_TYPE + " INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ AccountColumns.USER_NAME + " TEXT,"
					+ AccountColumns.PASSWORD + " TEXT,"
					+ AccountColumns.LAST_TIME + " INTEGER,"
					+ AccountColumns.IS_AUTO_LOGIN + " INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_COURSE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ CourseColumns.COURSE_ID + " TEXT,"
					+ CourseColumns.COURSE_NAME + " TEXT,"
					+ CourseColumns.COURSE_TYPE + " TEXT,"
					+ CourseColumns.TEACHER + " TEXT,"
					+ CourseColumns.KESHI + " TEXT,"
					+ CourseColumns.JINDU + " TEXT,"
					+ CourseColumns.LAST_STUDY_TIME + " TEXT,"
					+ CourseColumns.USER_NAME + " TEXT"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_KEMU + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ KemuColumns.COURSE_ID + " TEXT,"
					+ KemuColumns.COURSE_TYPE + " TEXT,"
					+ KemuColumns.KEMU_ID + " TEXT,"
					+ KemuColumns.KEMU_NAME + " TEXT,"
					+ KemuColumns.TEACHER + " TEXT,"
					+ KemuColumns.KESHI + " TEXT,"
					+ KemuColumns.JINDU + " TEXT,"
					+ KemuColumns.TYPE + " INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_BANJI + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ BanjiColumns.KEMU_ID + " TEXT,"
					+ BanjiColumns.BANJI_ID + " TEXT,"
					+ BanjiColumns.BANJI_NAME + " TEXT,"
					+ BanjiColumns.TEACHER + " TEXT,"
					+ BanjiColumns.KESHI + " TEXT,"
					+ BanjiColumns.JINDU + " TEXT,"
					+ BanjiColumns.STUDY_TIME + " TEXT,"
					+ BanjiColumns.TYPE + " INTEGER,"
					+ BanjiColumns.ISDOWNLOAD + " TEXT"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_QUESTION + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ QuestionColumns.QUESTION_STU + " TEXT,"
					+ QuestionColumns.QUESTION_ID + " TEXT,"
					+ QuestionColumns.QUESTION_TITLE + " TEXT,"
					+ QuestionColumns.QUESTION_CONTENT + " TEXT,"
					+ QuestionColumns.QUESTION_TIME + " TEXT,"
					+ QuestionColumns.QUESTION_BANJI + " TEXT,"
					+ QuestionColumns.DIGEST + " INTEGER,"
					+ QuestionColumns.ANSWER_ID + " TEXT,"
					+ QuestionColumns.ANSWER_TIME + " TEXT,"
					+ QuestionColumns.ANSWER_CONTENT + " TEXT,"
					+ QuestionColumns.ANSWER_TEACHER + " TEXT,"
					+ QuestionColumns.TYPE + " INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_VIDEO_POSITION + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ VideoPositonColumns.VID + " TEXT,"
					+ VideoPositonColumns.POSITION + " INTEGER,"
					+ VideoPositonColumns.IS_ALLOW + " TEXT,"
					+ VideoPositonColumns.RECORD_ID + " INTEGER"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 只有第一版，没有升级
		}
	}
}
