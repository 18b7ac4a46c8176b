/*
 * Keeps a local SQLite cache of downloads, exams, courses, kemu, banji, answers, accounts and
 * video playback positions, and maps rows to model objects and back. Most reads and writes go
 * through the ContentResolver using ExamProvider's table URIs, while some download-task operations
 * use ExamProvider.mOpenHelper's database directly. Bulk refreshes share one pattern: open a
 * transaction on the helper's database, delete the cached rows for the same type or key if any
 * exist, bulk insert the new rows, and mark the transaction successful only after every step
 * finishes. One lazily created instance holds the Context from the first getInstance call. A
 * static background Handler lets callers queue cache writes off the calling thread.
 */
package com.zalravio.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zalravio.R;
import com.zalravio.model.Account;
import com.zalravio.model.Answer;
import com.zalravio.model.Banji;
import com.zalravio.model.Course;
import com.zalravio.model.KaoShi;
import com.zalravio.model.Kemu;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExamORM {
	/**
	 * Background thread shared by every ExamORM user; it is started in the static block below
	 * before any Handler is bound to it.
	 */
	private static final HandlerThread sWorkerThread = new HandlerThread("exam8-orm");
    static {
        // Static initializers run in textual order, so the thread starts before sWorker's
        // initializer calls getLooper(). getLooper() waits for a started thread to prepare its
        // looper and returns null for a thread that was never started.
        sWorkerThread.start();
    }
    /**
     * Queue for work that must run on the worker thread; cacheFirstPageData posts here, and other
     * classes can post to it because it is public.
     */
    public static final Handler sWorker = new Handler(sWorkerThread.getLooper());
    
	/**
	 * Columns requested from the download_task table; the readers below look up each column by
	 * name, so any column they read must appear here.
	 */
	public final static String[] DOWNLOADTASK_PROJECTION = {
		DOWNLOADTASKColumns.KEMU_ID,
		DOWNLOADTASKColumns.KEMU_NAME,
		DOWNLOADTASKColumns.BANJI_ID,
		DOWNLOADTASKColumns.BANJI_NAME,
		DOWNLOADTASKColumns.KEJIAN_ID,
		DOWNLOADTASKColumns.KEJIAN_NAME,
		DOWNLOADTASKColumns.TIMELENGTH,
		DOWNLOADTASKColumns.DOWNLOADSTATUS,
		DOWNLOADTASKColumns.VID,
		DOWNLOADTASKColumns.START,
		DOWNLOADTASKColumns.END,
		DOWNLOADTASKColumns.VIDEOSIZE,
		DOWNLOADTASKColumns.ISFINISHED,
		DOWNLOADTASKColumns.NAME,
		DOWNLOADTASKColumns.IS_ALLOW,
		DOWNLOADTASKColumns.TEACHER,
		DOWNLOADTASKColumns.KEMU_BANJI,
		DOWNLOADTASKColumns.TYPE_NAME,
	};
	
	/**
	 * Columns read from the exam table; both exam readers look them up with getColumnIndexOrThrow,
	 * so a name missing here makes them throw.
	 */
	public final static String[] KAOSHI_PROJECTION = {
			KaoShiColumns.KAOSHI_ID,
			KaoShiColumns.KAOSHI_NAME,
			KaoShiColumns.KAOSHI_IMAGE_URL,
			KaoShiColumns.COLUMN_INDEX,
			KaoShiColumns.KAOSHI_TYPE,
	};
	
	/**
	 * Columns read by queryLastUser; each one is looked up by name, so all four must stay listed.
	 */
	public final static String[] ACCOUNT_PROJECTION = {
		AccountColumns.USER_NAME,
		AccountColumns.PASSWORD,
		AccountColumns.LAST_TIME,
		AccountColumns.IS_AUTO_LOGIN,
	};
	
	/**
	 * Course columns needed by buildCourse; queryKemuByCourse also reads course_id and course_type
	 * from this projection.
	 */
	public final static String[] COURSE_PROJECTION = {
		CourseColumns.COURSE_ID,
		CourseColumns.COURSE_NAME,
		CourseColumns.COURSE_TYPE,
		CourseColumns.TEACHER,
		CourseColumns.KESHI,
		CourseColumns.JINDU,
		CourseColumns.LAST_STUDY_TIME,
		CourseColumns.USER_NAME,
	};
	
	/**
	 * Kemu columns needed by buildKemu and by queryKemuByFreeKaoshi, which reads course_id and
	 * course_type from the first row.
	 */
	public final static String[] KEMU_PROJECTION = {
		KemuColumns.COURSE_ID,
		KemuColumns.COURSE_TYPE,
		KemuColumns.KEMU_ID,
		KemuColumns.KEMU_NAME,
		KemuColumns.TEACHER,
		KemuColumns.KESHI,
		KemuColumns.JINDU,
		KemuColumns.TYPE,
	};
	
	/**
	 * Banji columns for buildBanji; study_time is requested but not copied into the Banji object.
	 */
	public final static String[] BANJI_PROJECTION = {
		BanjiColumns.KEMU_ID,
		BanjiColumns.BANJI_ID,
		BanjiColumns.BANJI_NAME,
		BanjiColumns.TEACHER,
		BanjiColumns.KESHI,
		BanjiColumns.JINDU,
		BanjiColumns.STUDY_TIME,
		BanjiColumns.TYPE,
		BanjiColumns.ISDOWNLOAD,
	};
	
	/**
	 * Question and answer columns that buildAnswer reads one by one with getColumnIndexOrThrow.
	 */
	public final static String[] QUESTION_PROJECTION = {
		QuestionColumns.QUESTION_STU,
		QuestionColumns.QUESTION_ID,
		QuestionColumns.QUESTION_TITLE,
		QuestionColumns.QUESTION_CONTENT,
		QuestionColumns.QUESTION_TIME,
		QuestionColumns.QUESTION_BANJI,
		QuestionColumns.DIGEST,
		QuestionColumns.ANSWER_ID,
		QuestionColumns.ANSWER_TIME,
		QuestionColumns.ANSWER_CONTENT,
		QuestionColumns.ANSWER_TEACHER,
		QuestionColumns.TYPE,
	};
	
	/**
	 * Video position columns; queryVideoRecordId and getVideoPositionByVid each read one of them
	 * by name.
	 */
	public final static String[] VIDEO_POS_PROJECTION = {
		VideoPositonColumns.VID,
		VideoPositonColumns.POSITION,
		VideoPositonColumns.IS_ALLOW,
		VideoPositonColumns.RECORD_ID,
	};
	
	/**
	 * The single instance, created lazily under the class lock in getInstance.
	 */
	private static ExamORM mExamORM;
	
	/**
	 * Context kept from the first getInstance call; it supplies the ContentResolver, string
	 * resources and the file and cache directories.
	 */
	private Context mContext;
	
	private static final String TAG = ExamORM.class.getSimpleName();
	
	private ExamORM(Context context) {
		mContext = context;
	}
	
	/**
	 * Synchronized so two threads cannot both see null and build two instances. Only the first
	 * caller's context is stored, and later calls return the same object whatever context they
	 * pass.
	 */
	public synchronized static ExamORM getInstance(Context context) {
		if(mExamORM == null) {
			mExamORM = new ExamORM(context);
		}
		return mExamORM;
	}
	
	/**
	 * Accepts null or already-closed cursors, so finally blocks can call it with a cursor that was
	 * never assigned or was closed earlier.
	 */
	public void closeCursor(Cursor cursor) {
		if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	/**
	 * Returns download tasks keyed by vid. With a user name it keeps rows whose name is empty or
	 * equals that user. With null it keeps rows whose typename differs from the class_activity
	 * string resource.
	 */
	public HashMap<String, VideoDownloadTask> getDownloadTaskList(String userName) {
		String sqlString = "select * from download_task";
		String where;
		
		// sqlEscapeString quotes the user name as an SQL literal, so a name containing a quote is
		// matched as text instead of ending the clause. Example: for user "amy", the filter is
		// name = '' or name = 'amy', so rows saved while no account was known are included too.
		if (userName != null) {
			where = DOWNLOADTASKColumns.NAME + " = '' or " + DOWNLOADTASKColumns.NAME + " = " + DatabaseUtils.sqlEscapeString(userName);
		} else {
			where = DOWNLOADTASKColumns.TYPE_NAME + " <> " + DatabaseUtils.sqlEscapeString(mContext.getString(R.string.class_activity));
		}
		return getDownloadTaskList(sqlString, where);
	}
	
	
    /**
     * Runs the query with the where clause and turns each row into a VideoDownloadTask. The result
     * is empty when no rows match.
     */
    private HashMap<String, VideoDownloadTask> getDownloadTaskList(String sqlString,
            String where){
    	HashMap<String, VideoDownloadTask> hashMap = new HashMap<String, VideoDownloadTask>();
    	
        // No selection arguments are passed because both where clauses built by the public
        // overload already contain their values as literals.
        Cursor cursor = mContext.getContentResolver().query(ExamProvider.TABLE_DOWNLOADTASK_URI, 
        		DOWNLOADTASK_PROJECTION, where, null, null);
        VideoDownloadTask videoDownloadTask ;
        // The for loop starts at moveToFirst and stops at isAfterLast, so an empty cursor gives no
        // iterations and an empty map.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
        	videoDownloadTask = new VideoDownloadTask();
        	videoDownloadTask.typeName = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.TYPE_NAME));
        	videoDownloadTask.kemuId = cursor.getInt(cursor.getColumnIndex("kemuid"));
        	videoDownloadTask.kemuName = cursor.getString(cursor.getColumnIndex("kemuname"));
        	videoDownloadTask.banjiId = cursor.getInt(cursor.getColumnIndex("banjiid"));
        	videoDownloadTask.banjiName = cursor.getString(cursor.getColumnIndex("banjiname"));
        	videoDownloadTask.kejianId = cursor.getInt(cursor.getColumnIndex("kejianid"));
        	videoDownloadTask.kejianName = cursor.getString(cursor.getColumnIndex("kejianname"));
        	videoDownloadTask.downloadStatus = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.DOWNLOADSTATUS));
        	videoDownloadTask.vid = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.VID));
        	videoDownloadTask.start = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.START));
        	videoDownloadTask.end = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.END));
        	videoDownloadTask.videoSize = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.VIDEOSIZE));
        	videoDownloadTask.isFinished = cursor.getInt(cursor.getColumnIndex("isfinished"));
        	videoDownloadTask.timeLength = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.TIMELENGTH));
        	videoDownloadTask.userName = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.NAME));
        	videoDownloadTask.isAllow = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.IS_ALLOW));
        	videoDownloadTask.teacher = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.TEACHER));
        	videoDownloadTask.kemuname_banjiname = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.KEMU_BANJI));
            // The map key is the vid, so when two rows share a vid the one read later replaces the
            // earlier entry.
            hashMap.put(cursor.getString(
            		cursor.getColumnIndex(DOWNLOADTASKColumns.VID)), videoDownloadTask);
        }
        cursor.close();
        return hashMap;
    }
	
    
	/**
	 * Looks up one download task by vid and returns null when no row matches. If several rows
	 * match, only the first row the cursor returns is mapped.
	 */
	public VideoDownloadTask getDownloadEntity(String vid) {
		Cursor cursor = null;
		try {
			String where = DOWNLOADTASKColumns.VID + " = ?";
			cursor = mContext.getContentResolver().query(ExamProvider.TABLE_DOWNLOADTASK_URI, 
					DOWNLOADTASK_PROJECTION, where, new String[] {vid}, null);
			
			// Both the null check and the count check guard the moveToFirst below; the return
			// happens inside try, so the finally block still closes the cursor.
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				VideoDownloadTask entity = new VideoDownloadTask();
				entity.typeName = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.TYPE_NAME));
				entity.kemuId = cursor.getInt(cursor.getColumnIndex("kemuid"));
				entity.kemuName = cursor.getString(cursor.getColumnIndex("kemuname"));
				entity.banjiId = cursor.getInt(cursor.getColumnIndex("banjiid"));
				entity.banjiName = cursor.getString(cursor.getColumnIndex("banjiname"));
				entity.kejianId = cursor.getInt(cursor.getColumnIndex("kejianid"));
				entity.kejianName = cursor.getString(cursor.getColumnIndex("kejianname"));
				entity.downloadStatus = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.DOWNLOADSTATUS));
				entity.vid = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.VID));
				entity.start = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.START));
				entity.end = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.END));
				entity.videoSize = cursor.getInt(cursor.getColumnIndex(DOWNLOADTASKColumns.VIDEOSIZE));
				entity.isFinished = cursor.getInt(cursor.getColumnIndex("isfinished"));
				entity.timeLength = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.TIMELENGTH));
				entity.userName = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.NAME));
				entity.isAllow = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.IS_ALLOW));
				entity.teacher = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.TEACHER));
				entity.kemuname_banjiname = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.KEMU_BANJI));
				return entity;
			}
			
		} finally {
			closeCursor(cursor);
		}
		// Reached only when the cursor was null or empty.
		return null;
	}
   
	/**
	 * Lists the distinct kemuname_banjiname values of download tasks, using the same user or
	 * typename filter as getDownloadTaskList but with bound arguments instead of escaped literals.
	 */
	public String[] getKaoshi_Banji(String userName){
	String[] selectionArgs;
	String sqlString;
	
	// With a name, rows saved under an empty name are included as well as that user's rows; with
	// null, every row whose typename differs from the class_activity string is included.
	if (userName != null) {
		selectionArgs = new String[] {userName};
		sqlString = "select distinct kemuname_banjiname from download_task where name = '' or name = ?";
	} else {
		selectionArgs = new String[] {mContext.getString(R.string.class_activity)};
		sqlString = "select distinct kemuname_banjiname from download_task where typeName <> ?";
	}
	return getKaoshi_banji(selectionArgs, sqlString);
	}
	
	
    /**
     * Runs raw SQL on the helper's database. It returns null when the database reports it is not
     * open, and otherwise an array with one entry per distinct value.
     */
    private String[] getKaoshi_banji(String[] selectionArgs, String sqlString){
    	String stringkaoshibanji[] = null;
    	SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
    	if (db.isOpen()){
        Cursor cursor = db.rawQuery(sqlString,selectionArgs);
        // The array is sized from the row count before the loop, so index i, which advances
        // together with the cursor, always stays within bounds.
        stringkaoshibanji = new String[cursor.getCount()];
        int i = 0;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext(), i++) {        		         
        	stringkaoshibanji[i] = cursor.getString(cursor.getColumnIndex(DOWNLOADTASKColumns.KEMU_BANJI));
        }
        cursor.close();
        return stringkaoshibanji;
    	}else return stringkaoshibanji;
    }
	
	
	/**
	 * Inserts or updates the download_task row for mVid. Existence is checked with mVid, the
	 * update matches mVid, and the new values come from the task object.
	 */
	public void addOrUpdateDownloadTask(VideoDownloadTask videoDownloadTask, String mVid) {
		String[] selectionArgs = {mVid};
		boolean exists = false;
		SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
		// Any row with this vid counts as existing, so a vid that appears twice still leads to an
		// update of all rows that match.
		Cursor cursor = db.rawQuery("SELECT * FROM download_task WHERE vid=?", selectionArgs);
		if (cursor.getCount() != 0) {
			exists = true;
		}
		Log.d(TAG, ">>>>>>>>>>>>>>> exists = " + exists);
		cursor.close();
		// Values are built once and used for whichever branch runs, so update and insert write the
		// same columns, including the current account name.
		ContentValues values = buildContentValues(videoDownloadTask);
		// Updating with vid=? rewrites every matching row; inserting adds a new row whose vid
		// comes from videoDownloadTask.vid.
		if (exists) {
			db.update("download_task", values, "vid=?", selectionArgs);
		} else {
			db.insert("download_task", null, values);
		}
	}
	
	/**
	 * Maps a VideoDownloadTask to download_task columns, stamping the row with the current account
	 * name and building the combined kemu and banji label.
	 */
	ContentValues buildContentValues(VideoDownloadTask videoDownloadTask) {
		// A null account name is stored as the empty string. getDownloadTaskList and
		// getKaoshi_Banji include empty-name rows for any user.
		String currentUsername = Utils.getAccountName();
		String userName = "";
		if(currentUsername != null) {
			userName = currentUsername;
		}
        ContentValues values = new ContentValues();
        values.put(DOWNLOADTASKColumns.TYPE_NAME, videoDownloadTask.typeName);
        values.put("kemuid", videoDownloadTask.kemuId);
        values.put("kemuname", videoDownloadTask.kemuName);
        values.put("banjiid", videoDownloadTask.banjiId);
        values.put("banjiname", videoDownloadTask.banjiName);
        values.put("kejianid", videoDownloadTask.kejianId);
        values.put("kejianname", videoDownloadTask.kejianName);
        values.put(DOWNLOADTASKColumns.TIMELENGTH, videoDownloadTask.timeLength);
        values.put(DOWNLOADTASKColumns.DOWNLOADSTATUS, videoDownloadTask.downloadStatus);
        values.put(DOWNLOADTASKColumns.VID, videoDownloadTask.vid);
        values.put(DOWNLOADTASKColumns.START, videoDownloadTask.start);
        values.put(DOWNLOADTASKColumns.END, videoDownloadTask.end);
        values.put(DOWNLOADTASKColumns.VIDEOSIZE, videoDownloadTask.videoSize);
        values.put("isfinished", videoDownloadTask.isFinished);
        values.put(DOWNLOADTASKColumns.NAME, userName);
        values.put(DOWNLOADTASKColumns.IS_ALLOW, videoDownloadTask.isAllow);
        values.put(DOWNLOADTASKColumns.TEACHER, videoDownloadTask.teacher);
        // The label joins the two names with a dash: kemuName "Math" and banjiName "A" give
        // "Math-A", and a null name is written as the text "null" by string concatenation.
        values.put(DOWNLOADTASKColumns.KEMU_BANJI, videoDownloadTask.kemuName + "-" + videoDownloadTask.banjiName);
        
        return values;
	}
	
	/**
	 * Deletes every download_task row whose vid matches; a vid with no row changes nothing.
	 */
	public void deleteDownloadTask(String vid) {
		SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
		String[] selectionArgs = {vid};
		db.delete("download_task", "vid=?", selectionArgs);
	}
	
	/**
	 * Removes every download task row for all users in one statement.
	 */
	public void clearDownloadTask() {
		SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
		db.execSQL("DELETE FROM download_task");
	}
	
	/**
	 * Maps a KaoShi to the exam table columns, including column_index, which queryKaoShiList uses
	 * to group rows.
	 */
	private ContentValues buildKaoshiValues(final KaoShi kaoShi) {
		ContentValues values = new ContentValues();
		values.put(KaoShiColumns.KAOSHI_ID, kaoShi.kaoshiId);
		values.put(KaoShiColumns.KAOSHI_NAME, kaoShi.kaoshiName);
		values.put(KaoShiColumns.KAOSHI_IMAGE_URL, kaoShi.kaoshiImageUrl);
		values.put(KaoShiColumns.COLUMN_INDEX, kaoShi.column_index);
		values.put(KaoShiColumns.KAOSHI_TYPE, kaoShi.type);
		return values;
	}
	
	/**
	 * Replaces the cached exams of one type with the flattened contents of nested lists. A null or
	 * empty outer list returns at once and leaves the cache unchanged.
	 */
	public void bulkInsertKaoshiwin8(List<ArrayList<KaoShi>> kaoshimapList, int type) {
		if(kaoshimapList != null && kaoshimapList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				// Old rows of this type are deleted before the insert. If every inner list is
				// empty, the outer size check still passes, so the type's rows are removed and
				// nothing is added.
				if(isCachedKaoShi(type)) {
					String where = KaoShiColumns.KAOSHI_TYPE + " = " + type;
					mContext.getContentResolver().delete(ExamProvider.TABLE_KAOSHI_URI, where, null);
				}
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				// Flattens the lists in order: [[a, b], [c]] becomes a, b, c. The grouping itself
				// is not stored, only each item's own column_index.
				for (int i=0;i<kaoshimapList.size();i++) {
		 for (int j = 0; j < kaoshimapList.get(i).size(); j++) {
			valueList.add(buildKaoshiValues(kaoshimapList.get(i)
					.get(j)));
		 }
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_KAOSHI_URI, valueArray);
				}
				// Marking success last means an exception from the delete or bulkInsert skips it,
				// and endTransaction in finally then ends the transaction without committing.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Same refresh as bulkInsertKaoshiwin8 but for a flat list: rows of this type are deleted if
	 * any exist, then the list is bulk inserted in one batch.
	 */
	public void bulkInsertKaoshi(List<KaoShi> kaoshiList, int type) {
		if(kaoshiList != null && kaoshiList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				if(isCachedKaoShi(type)) {
					String where = KaoShiColumns.KAOSHI_TYPE + "=" + type;
					mContext.getContentResolver().delete(ExamProvider.TABLE_KAOSHI_URI, where, null);
				}
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				for (KaoShi kaoShi : kaoshiList) {
					valueList.add(buildKaoshiValues(kaoShi));
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_KAOSHI_URI, valueArray);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
	}
	
	/**
	 * Rebuilds the grouped exam lists of one type by querying again for each column_index from 0
	 * up to the row count minus one. Groups with no rows are skipped. Exceptions are printed, and
	 * whatever groups were built before the failure are returned.
	 */
	public List<ArrayList<KaoShi>> queryKaoShiList(final int type) {
		List<ArrayList<KaoShi>> mKaoShiList = new ArrayList<ArrayList<KaoShi>>();
		Cursor cursor = null;
		Cursor cursor_column = null;
		ContentResolver cResolver = mContext.getContentResolver();

		try {
			String where = KaoShiColumns.KAOSHI_TYPE + "=" + type;
			cursor = cResolver.query(ExamProvider.TABLE_KAOSHI_URI,
					KAOSHI_PROJECTION, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Only indexes below the row count are visited. With five rows whose column_index
				// values are 0, 0, 1, 2, 2, indexes 0 through 4 are tried, indexes 3 and 4 find
				// nothing, and three groups result. A row with column_index 7 among five rows
				// would not be visited.
				for (int i = 0; i < cursor.getCount(); i++) {
					String columnwhere = KaoShiColumns.COLUMN_INDEX + "=" + i;
					// The previous per-index cursor is closed before the variable is reassigned;
					// the finally block closes the last one.
					closeCursor(cursor_column);
					cursor_column = cResolver.query(ExamProvider.TABLE_KAOSHI_URI,
							KAOSHI_PROJECTION, columnwhere + " AND " + KaoShiColumns.KAOSHI_TYPE + " = ?",
							new String[] {String.valueOf(type)}, null);
					// Only a non-empty index adds a list, so the outer list's positions follow the
					// non-empty indexes in order and do not match column_index once an index is
					// skipped.
					if (cursor_column != null && cursor_column.getCount() > 0) {
						cursor_column.moveToFirst();
						ArrayList<KaoShi> kaoshi_column_List = new ArrayList<KaoShi>();
						do {
							KaoShi kaoShi = new KaoShi();
							kaoShi.kaoshiId = cursor_column
									.getInt(cursor_column
											.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_ID));
							kaoShi.kaoshiName = cursor_column
									.getString(cursor_column
											.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_NAME));
							kaoShi.kaoshiImageUrl = cursor_column
									.getString(cursor_column
											.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_IMAGE_URL));
							kaoShi.column_index = cursor_column
									.getInt(cursor_column
											.getColumnIndexOrThrow(KaoShiColumns.COLUMN_INDEX));
							kaoShi.type = cursor_column
									.getInt(cursor_column
											.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_TYPE));
							kaoshi_column_List.add(kaoShi);
						} while (cursor_column.moveToNext());
						mKaoShiList.add(kaoshi_column_List);
					}
				}
			}
		} catch (Exception e) {
			// Printing here instead of rethrowing makes the method return a partial or empty list
			// when a query or column lookup fails.
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeCursor(cursor_column);
		}
		return mKaoShiList;
	}
	
	/**
	 * Returns every cached exam of one type as a flat list in cursor order. An empty list comes
	 * back when nothing matches or when an exception is caught and printed.
	 */
	public List<KaoShi> queryKaoShi(final int type) {
		Cursor cursor = null;
		ArrayList<KaoShi> mKaoShiList = new ArrayList<KaoShi>();
		ContentResolver cResolver = mContext.getContentResolver();
		
		try {
			String where = KaoShiColumns.KAOSHI_TYPE + "=" + type;
			cursor = cResolver.query(ExamProvider.TABLE_KAOSHI_URI, KAOSHI_PROJECTION, where, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					KaoShi kaoShi = new KaoShi();
					kaoShi.kaoshiId = cursor.getInt(cursor.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_ID));
					kaoShi.kaoshiName = cursor.getString(cursor.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_NAME));
					kaoShi.kaoshiImageUrl = cursor.getString(cursor.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_IMAGE_URL));
					kaoShi.type = cursor.getInt(cursor.getColumnIndexOrThrow(KaoShiColumns.KAOSHI_TYPE));
					mKaoShiList.add(kaoShi);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		
		return mKaoShiList;
	}
	
	/**
	 * Returns the record_id stored for a vid, or 0 when no position row exists, so a missing row
	 * and a stored 0 look the same to the caller.
	 */
	public int queryVideoRecordId(String vid) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = VideoPositonColumns.VID + " = ?";
			cursor = cResolver.query(ExamProvider.TABLE_VIDEO_POSITION_URI, 
					VIDEO_POS_PROJECTION, where, new String[] {vid}, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(cursor.getColumnIndexOrThrow(VideoPositonColumns.RECORD_ID));
			}
		} finally {
			closeCursor(cursor);
		}
		
		return 0;
	}
	
	/**
	 * Sets record_id on any existing position rows for the vid; if none exist, nothing is written.
	 */
	public void updateVideoPositonRecordId(String vid, int recordId) {
		ContentValues values = new ContentValues();
		values.put(VideoPositonColumns.RECORD_ID, recordId);
		String where = VideoPositonColumns.VID + " = ?";
		mContext.getContentResolver().update(ExamProvider.TABLE_VIDEO_POSITION_URI, 
				values, where, new String[] {vid});
	}
	
	/**
	 * Saves a playback position per vid: it updates the position when a row exists and inserts one
	 * otherwise. The resolver calls run between beginTransaction and endTransaction on the
	 * helper's database.
	 */
	public void insertOrUpdateVideoPosition(String vid, int position) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			String where = VideoPositonColumns.VID + " = ?";
			String[] whereArgs = {vid};
			cursor = cResolver.query(ExamProvider.TABLE_VIDEO_POSITION_URI, 
					VIDEO_POS_PROJECTION, where, whereArgs, null);
			ContentValues values = new ContentValues();
			// The update branch writes only the position, so an existing record_id stays as it
			// was.
			if(cursor != null && cursor.getCount() > 0) {
				values.put(VideoPositonColumns.POSITION, position);
				cResolver.update(ExamProvider.TABLE_VIDEO_POSITION_URI, values, where, whereArgs);
			} else {
				// A new row gets only vid and position; record_id is left to the table's default
				// until updateVideoPositonRecordId sets it.
				values.put(VideoPositonColumns.VID, vid);
				values.put(VideoPositonColumns.POSITION, position);
				cResolver.insert(ExamProvider.TABLE_VIDEO_POSITION_URI, values);
			}
			values.clear();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			closeCursor(cursor);
		}
	}
	
	
	/**
	 * Returns the saved position for a vid, taken from the first matching row, or 0 when none is
	 * stored, which matches starting from the beginning.
	 */
	public int getVideoPositionByVid(String vid) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = VideoPositonColumns.VID + " = ?";
			cursor = cResolver.query(ExamProvider.TABLE_VIDEO_POSITION_URI, 
					VIDEO_POS_PROJECTION, where, new String[] {vid}, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int position = cursor.getInt(cursor.getColumnIndexOrThrow(VideoPositonColumns.POSITION));
				return position;
			}
		} finally {
			closeCursor(cursor);
		}
		return 0;
	}
	
	/**
	 * Removes all position rows for the vid, including their record_id.
	 */
	public void deleteVideoPositionByVid(String vid) {
		ContentResolver cResolver = mContext.getContentResolver();
		String where = VideoPositonColumns.VID + " = ?";
		cResolver.delete(ExamProvider.TABLE_VIDEO_POSITION_URI, where, new String[] {vid});
	}
	
	/**
	 * Adds or updates the account row keyed by user name with the password, last login time and
	 * auto-login flag. queryLastUser later picks the newest row by last_time.
	 */
	public void insertOrUpdateAccount(Account account, long lastTime, int isAutoLogin) {
		Cursor cursor = null;
		ContentResolver cresolver = mContext.getContentResolver();
		try {
			String where = AccountColumns.USER_NAME + " = ?";
			String[] whereArgs = {account.userName};
			cursor = cresolver.query(ExamProvider.TABLE_ACCOUNT_URI, 
					ACCOUNT_PROJECTION, where, whereArgs, null);
			ContentValues values = new ContentValues();
			values.put(AccountColumns.USER_NAME, account.userName);
			values.put(AccountColumns.PASSWORD, account.password);
			values.put(AccountColumns.LAST_TIME, lastTime);
			values.put(AccountColumns.IS_AUTO_LOGIN, isAutoLogin);
			// The same values serve both branches; on update the user name is rewritten with the
			// value it already had.
			if(cursor != null && cursor.getCount() > 0) {
				cresolver.update(ExamProvider.TABLE_ACCOUNT_URI, values, where, whereArgs);
			} else {
				cresolver.insert(ExamProvider.TABLE_ACCOUNT_URI, values);
			}
			values.clear();
		} finally {
			closeCursor(cursor);
		}
	}
	
	/**
	 * Returns the account with the largest last_time, or null when the table is empty or a read
	 * throws.
	 */
	public Account queryLastUser() {
		Cursor cursor = null;
		ContentResolver cresolver = mContext.getContentResolver();
		Account account = null;
		try {
			// Sorting newest first and reading only the first row selects the most recent login
			// without a separate MAX query.
			String orderby = AccountColumns.LAST_TIME + " DESC";
			cursor = cresolver.query(ExamProvider.TABLE_ACCOUNT_URI, ACCOUNT_PROJECTION, null, null, orderby);
			if(cursor != null && cursor.getCount() > 0) {
				account = new Account();
				cursor.moveToFirst();
				account.userName = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumns.USER_NAME));
				account.password = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumns.PASSWORD));
				account.lastTime = cursor.getLong(cursor.getColumnIndexOrThrow(AccountColumns.LAST_TIME));
				account.isAutoLogin = cursor.getLong(cursor.getColumnIndexOrThrow(AccountColumns.IS_AUTO_LOGIN));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return account;
	}

	/**
	 * Maps a Kemu to kemu table columns; course_id and type are the keys the kemu queries and
	 * deletes filter on.
	 */
	private ContentValues buildKemuValues(final Kemu kemu) {
		ContentValues values = new ContentValues();
		values.put(KemuColumns.COURSE_ID, kemu.courseId);
		values.put(KemuColumns.COURSE_TYPE, kemu.courseType);
		values.put(KemuColumns.KEMU_ID, kemu.kemuId);
		values.put(KemuColumns.KEMU_NAME, kemu.kemuName);
		values.put(KemuColumns.TEACHER, kemu.teacher);
		values.put(KemuColumns.KESHI, kemu.keshi);
		values.put(KemuColumns.JINDU, kemu.jindu);
		values.put(KemuColumns.TYPE, kemu.type);
		return values;
	}
	
	/**
	 * Replaces the cached kemu rows for one course id and type with the given list. A null or
	 * empty list leaves the cache unchanged.
	 */
	public void insertFreeKemuList(List<Kemu> kemuList, String KaoShiId, int type) {
		if(kemuList != null && kemuList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				// Only rows matching both the type and this course id are deleted, so kemu cached
				// for other courses of the same type stay.
				if(isCachedKemu(type,KaoShiId)) {
					String where = KemuColumns.TYPE + " = " + type + " and " + KemuColumns.COURSE_ID + " = ?";
					mContext.getContentResolver().delete(ExamProvider.TABLE_KEMU_URI, where, new String[] {KaoShiId});
				}
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				for (Kemu kemu : kemuList) {
					valueList.add(buildKemuValues(kemu));
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_KEMU_URI, valueArray);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	
	/**
	 * Replaces every cached kemu row of one type with the flattened lists. Unlike
	 * insertFreeKemuList, the delete is not limited to one course.
	 */
	public void insertKemuList(List<List<Kemu>> kemuList, int type) {
		if(kemuList != null && kemuList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				// Deletes by type only. Example: type 2 removes kemu rows of every course with
				// type 2 before the lists are inserted.
				if(isCachedKemu(type)) {
					String where = KemuColumns.TYPE + " = " + type;
					mContext.getContentResolver().delete(ExamProvider.TABLE_KEMU_URI, where, null);
				}
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				for (List<Kemu> list : kemuList) {
					for (Kemu kemu : list) {
						valueList.add(buildKemuValues(kemu));
					}
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_KEMU_URI, valueArray);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Builds a Kemu from the current cursor row, taking courseId and courseType from the caller
	 * instead of the row. The caller passes values it already read for the whole group.
	 */
	private Kemu buildKemu(Cursor cursor, String courseId, String courseType) {
		Kemu kemu = new Kemu();
		kemu.courseId = courseId;
		kemu.courseType = courseType;
		kemu.kemuId = cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.KEMU_ID));
		kemu.kemuName =  cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.KEMU_NAME));
		kemu.teacher =  cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.TEACHER));
		kemu.keshi =  cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.KESHI));
		kemu.jindu =  cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.JINDU));
		kemu.type = cursor.getInt(cursor.getColumnIndexOrThrow(KemuColumns.TYPE));
		return kemu;
	}
	
	/**
	 * Returns the kemu cached for one course id and type; both are passed as bound arguments, and
	 * the list is empty when nothing matches.
	 */
	public List<Kemu> queryKemuByFreeKaoshi(int type, String kaoshiid) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		List<Kemu> kemuList = new ArrayList<Kemu>();
		try {
			String kaoshiidwhere = KemuColumns.COURSE_ID + " = ? AND " + KemuColumns.TYPE + " = ?";
			cursor = cResolver.query(ExamProvider.TABLE_KEMU_URI, KEMU_PROJECTION, kaoshiidwhere, new String[] {kaoshiid, String.valueOf(type)}, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Every row shares the course id because of the filter, so the id and the course
				// type are read once from the first row and applied to all.
				String courseId = cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.COURSE_ID));
				String courseType = cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.COURSE_TYPE));
				do {
					Kemu kemu = buildKemu(cursor, courseId, courseType);
					kemuList.add(kemu);
				} while(cursor.moveToNext());
			}
		} finally {
			closeCursor(cursor);
		}
		
		return kemuList;
	}
	
	/**
	 * Builds one kemu list per cached course row, in course cursor order, holding that course's
	 * kemu of the given type. It returns null, not an empty list, when the course table has no
	 * rows.
	 */
	public List<List<Kemu>> queryKemuByCourse(int type) {
		Cursor cursor = null;
		Cursor kemuCursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		List<List<Kemu>> kemuList = null;
		try {
			cursor = cResolver.query(ExamProvider.TABLE_COURSE_URI, 
					COURSE_PROJECTION, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				// Created only once at least one course exists; this is where the null result for
				// an empty table comes from.
				kemuList = new ArrayList<List<Kemu>>();
				cursor.moveToFirst();
				do {
					String courseId = cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.COURSE_ID));
					String courseType = cursor.getString(cursor.getColumnIndexOrThrow(KemuColumns.COURSE_TYPE));
					// The course id is bound as an argument while the integer type is concatenated
					// into the clause.
					String where = KemuColumns.COURSE_ID + " = ? AND " + KemuColumns.TYPE + " = " + type;
					closeCursor(kemuCursor);
					kemuCursor = cResolver.query(ExamProvider.TABLE_KEMU_URI, 
							KEMU_PROJECTION, where, new String[] {courseId}, null);
					List<Kemu> list = new ArrayList<Kemu>();
					if(kemuCursor != null && kemuCursor.getCount() > 0) {
						kemuCursor.moveToFirst();
						do {
							Kemu kemu = buildKemu(kemuCursor, courseId, courseType);
							list.add(kemu);
						} while(kemuCursor.moveToNext());
					}
					// A list is added even when it is empty, so the outer list always has exactly
					// one entry per course row, at the same position.
					kemuList.add(list);
				} while(cursor.moveToNext());
			}
		} finally {
			closeCursor(cursor);
			closeCursor(kemuCursor);
		}
		return kemuList;
	}
	
	/**
	 * True when any exam row of this type is cached; the bulk insert methods check it before
	 * deleting old rows.
	 */
	public boolean isCachedKaoShi(int type) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = KaoShiColumns.KAOSHI_TYPE + "=" + type;
			cursor = cResolver.query(ExamProvider.TABLE_KAOSHI_URI, KAOSHI_PROJECTION, where, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			closeCursor(cursor);
		}
		
		return false;
	} 
	
	/**
	 * True when any course row is stored under this user name.
	 */
	public boolean isCachedCourse(String userName) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = CourseColumns.USER_NAME + " = ?";
			cursor = cResolver.query(ExamProvider.TABLE_COURSE_URI, 
					COURSE_PROJECTION, where, new String[] {userName}, null);
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			closeCursor(cursor);
		}
		
		return false;
	} 
	
	/**
	 * True when kemu rows exist for this type and course id; insertFreeKemuList checks it before
	 * its scoped delete.
	 */
	public boolean isCachedKemu(int type,String kaoshiId) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = KemuColumns.TYPE + " = " + type + " AND " + KemuColumns.COURSE_ID + " = ?";
			cursor = cResolver.query(ExamProvider.TABLE_KEMU_URI, KEMU_PROJECTION, where, new String[] {kaoshiId}, null);
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			closeCursor(cursor);
		}
		
		return false;
	}
	
	/**
	 * True when any kemu row of this type exists, whatever the course; insertKemuList checks it
	 * before deleting by type.
	 */
	public boolean isCachedKemu(int type) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = KemuColumns.TYPE + " = " + type;
			cursor = cResolver.query(ExamProvider.TABLE_KEMU_URI, KEMU_PROJECTION, where, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			closeCursor(cursor);
		}
		
		return false;
	}
	
	/**
	 * Maps the current cursor row to a Course; every column must be in the projection or
	 * getColumnIndexOrThrow throws.
	 */
	private Course buildCourse(Cursor cursor) {
		Course course = new Course();
		course.courseId = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.COURSE_ID));
		course.courseName = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.COURSE_NAME));
		course.courseType = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.COURSE_TYPE));
		course.teacher = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.TEACHER));
		course.keshi = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.KESHI));
		course.jindu = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.JINDU));
		course.lastStudyTime = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.LAST_STUDY_TIME));
		course.userName = cursor.getString(cursor.getColumnIndexOrThrow(CourseColumns.USER_NAME));
		return course;
	}
	
	/**
	 * Returns the cached courses whose user_name equals the argument, in cursor order, or an empty
	 * list.
	 */
	public List<Course> queryCourseList(String userName) {
		Cursor cursor = null;
		List<Course> courseList = new ArrayList<Course>();
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = CourseColumns.USER_NAME + "=?";
			cursor = cResolver.query(ExamProvider.TABLE_COURSE_URI, 
					COURSE_PROJECTION, where, new String[] {userName}, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Course course = buildCourse(cursor);
					courseList.add(course);
				} while(cursor.moveToNext());
			}
		} finally {
			closeCursor(cursor);
		}
		
		return courseList;
	}
	
	/**
	 * Maps a Course to course table columns; user_name is taken from the course object.
	 */
	private ContentValues buildCourseValues(Course course) {
		ContentValues values = new ContentValues();
		values.put(CourseColumns.COURSE_ID,course.courseId);
		values.put(CourseColumns.COURSE_NAME,course.courseName);
		values.put(CourseColumns.COURSE_TYPE,course.courseType);
		values.put(CourseColumns.TEACHER,course.teacher);
		values.put(CourseColumns.KESHI,course.keshi);
		values.put(CourseColumns.JINDU,course.jindu);
		values.put(CourseColumns.LAST_STUDY_TIME,course.lastStudyTime);
		values.put(CourseColumns.USER_NAME,course.userName);
		return values;
	}	
	
	/**
	 * Replaces the course cache with the given list. A null or empty list returns early, so the
	 * existing cache stays.
	 */
	public void insertCourseList(List<Course> courseList, String userName) {
		if(courseList != null && courseList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				// The whole course table is emptied, not only one user's rows, so after this call
				// only the new list is cached.
				mContext.getContentResolver().delete(ExamProvider.TABLE_COURSE_URI, null, null);
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				for (Course course : courseList) {
					valueList.add(buildCourseValues(course));
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_COURSE_URI, valueArray);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
	}

	
	/**
	 * True when banji rows are cached for this type and kemu id; insertBanjiList checks it before
	 * its scoped delete.
	 */
	public boolean isCachedBanji(int type, String kemuId) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = BanjiColumns.TYPE + " = " + type + " AND " + BanjiColumns.KEMU_ID + " = ?";
			cursor = cResolver.query(ExamProvider.TABLE_BANJI_URI, 
					BANJI_PROJECTION, where, new String[] {kemuId}, null);
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			closeCursor(cursor);
		}
		
		return false;
	}
	
	/**
	 * Maps a Banji to banji table columns; the IsDownload value is stored as given.
	 */
	private ContentValues buildBanjiValues(Banji banji) {
		ContentValues values = new ContentValues();
		values.put(BanjiColumns.KEMU_ID,banji.kemuId);
		values.put(BanjiColumns.BANJI_ID,banji.banjiId);
		values.put(BanjiColumns.BANJI_NAME,banji.banjiName);
		values.put(BanjiColumns.TEACHER,banji.teacher);
		values.put(BanjiColumns.KESHI,banji.keshi);
		values.put(BanjiColumns.JINDU,banji.jindu);
		values.put(BanjiColumns.TYPE, banji.type);
		values.put(BanjiColumns.ISDOWNLOAD, banji.IsDownload);
		return values;
	}
	
	/**
	 * Replaces the cached banji rows of one type and kemu id with the list. Rows cached for other
	 * kemu ids are kept.
	 */
	public void insertBanjiList(List<Banji> banjiList, String kemuId, int type) {
		if(banjiList != null && banjiList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				if(isCachedBanji(type, kemuId)) {
					String where = BanjiColumns.TYPE + " = " + type + " AND " + BanjiColumns.KEMU_ID + " = ?";
					mContext.getContentResolver().delete(ExamProvider.TABLE_BANJI_URI, where, new String[] {kemuId});
				}
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				for (Banji banji : banjiList) {
					valueList.add(buildBanjiValues(banji));
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_BANJI_URI, valueArray);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Builds a Banji from the current cursor row; study_time is not copied.
	 */
	public Banji buildBanji(Cursor cursor) {
		Banji banji = new Banji();
		banji.kemuId = cursor.getString(cursor.getColumnIndexOrThrow(BanjiColumns.KEMU_ID));
		banji.banjiId = cursor.getString(cursor.getColumnIndexOrThrow(BanjiColumns.BANJI_ID));
		banji.banjiName = cursor.getString(cursor.getColumnIndexOrThrow(BanjiColumns.BANJI_NAME));
		banji.teacher = cursor.getString(cursor.getColumnIndexOrThrow(BanjiColumns.TEACHER));
		banji.keshi = cursor.getString(cursor.getColumnIndexOrThrow(BanjiColumns.KESHI));
		banji.jindu = cursor.getString(cursor.getColumnIndexOrThrow(BanjiColumns.JINDU));
		banji.type = cursor.getInt(cursor.getColumnIndexOrThrow(BanjiColumns.TYPE));
		banji.IsDownload = cursor.getString(cursor.getColumnIndexOrThrow(BanjiColumns.ISDOWNLOAD));
		return banji;
	}
	
	/**
	 * Returns the cached banji for one type and kemu id in cursor order, or an empty list.
	 */
	public List<Banji> queryBanjiList(int type, String kemuId) {
		Cursor cursor = null;
		List<Banji> banjiList = new ArrayList<Banji>();
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = BanjiColumns.TYPE + " = " + type + " AND " + BanjiColumns.KEMU_ID + " = ?";
			cursor = cResolver.query(ExamProvider.TABLE_BANJI_URI, 
					BANJI_PROJECTION, where, new String[] {kemuId}, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Banji banji = buildBanji(cursor);
					banjiList.add(banji);
				} while(cursor.moveToNext());
			}
		} finally {
			closeCursor(cursor);
		}
		return banjiList;
	}
	
	
	/**
	 * True when any question row of this type exists; both answer inserts check it before deleting
	 * that type.
	 */
	public boolean isCachedQuestion(final int type) {
		Cursor cursor = null;
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = QuestionColumns.TYPE + " = " + type;
			cursor = cResolver.query(ExamProvider.TABLE_QUESTION_URI, 
					QUESTION_PROJECTION, where, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			closeCursor(cursor);
		}
		
		return false;
	}
	
	/**
	 * Maps an Answer to question table columns. The boolean digest is stored as the integer 1 or
	 * 0.
	 */
	private ContentValues buildQuestionValues(Answer answer) {
		ContentValues values = new ContentValues();
		values.put(QuestionColumns.QUESTION_STU, answer.questionStu);
		values.put(QuestionColumns.QUESTION_ID, answer.questionId);
		values.put(QuestionColumns.QUESTION_TITLE, answer.questionTitle);
		values.put(QuestionColumns.QUESTION_CONTENT, answer.questionContent);
		values.put(QuestionColumns.QUESTION_TIME, answer.questionTime);
		values.put(QuestionColumns.QUESTION_BANJI, answer.questionBanji);
		// SQLite has no boolean column type, so true is written as 1 and false as 0; buildAnswer
		// reverses this.
		values.put(QuestionColumns.DIGEST, answer.digest? 1:0);
		values.put(QuestionColumns.ANSWER_ID, answer.answerId);
		values.put(QuestionColumns.ANSWER_TIME, answer.answerTime);
		values.put(QuestionColumns.ANSWER_CONTENT, answer.answerContent);
		values.put(QuestionColumns.ANSWER_TEACHER, answer.answerTeacher);
		values.put(QuestionColumns.TYPE,answer.type);
		return values;
	}
	
	/**
	 * Replaces the cached answers of one type with the whole list, deleting that type's rows first
	 * if any exist.
	 */
	public void insertAnswerList(List<Answer> answerList, int type) {
		if(answerList != null && answerList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				if(isCachedQuestion(type)) {
					String where = QuestionColumns.TYPE + " = " + type;
					mContext.getContentResolver().delete(ExamProvider.TABLE_QUESTION_URI, where, null);
				}
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				for (Answer answer : answerList) {
					valueList.add(buildQuestionValues(answer));
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_QUESTION_URI, valueArray);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	
	/**
	 * Builds an Answer from the current cursor row. Digest is true only for a stored 1; 0 and any
	 * other integer give false.
	 */
	public Answer buildAnswer(Cursor cursor) {
		Answer answerObj = new Answer();
		answerObj.questionStu = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.QUESTION_STU));
		answerObj.questionId = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.QUESTION_ID));
		answerObj.questionTitle = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.QUESTION_TITLE));
		answerObj.questionContent = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.QUESTION_CONTENT));
		answerObj.questionTime = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.QUESTION_TIME));
		answerObj.questionBanji = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.QUESTION_BANJI));
		answerObj.digest = cursor.getInt(cursor.getColumnIndexOrThrow(QuestionColumns.DIGEST))==1;
		answerObj.answerId = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.ANSWER_ID));
		answerObj.answerContent = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.ANSWER_CONTENT));
		answerObj.answerTime = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.ANSWER_TIME));
		answerObj.answerTeacher = cursor.getString(cursor.getColumnIndexOrThrow(QuestionColumns.ANSWER_TEACHER));
		answerObj.type = cursor.getInt(cursor.getColumnIndexOrThrow(QuestionColumns.TYPE));
		return answerObj;
	}
	
	/**
	 * Returns cached answers of one type asked by the given student name, in cursor order; the
	 * name is bound, the type is concatenated.
	 */
	public List<Answer> queryAnswerList(int type, String userName) {
		Cursor cursor = null;
		List<Answer> answerList = new ArrayList<Answer>();
		ContentResolver cResolver = mContext.getContentResolver();
		try {
			String where = QuestionColumns.TYPE + " = " + type + " AND "+ QuestionColumns.QUESTION_STU + "=?";
			cursor = cResolver.query(ExamProvider.TABLE_QUESTION_URI, 
					QUESTION_PROJECTION, where, new String[] {userName}, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Answer answerObj = buildAnswer(cursor);
					answerList.add(answerObj);
				} while(cursor.moveToNext());
			}
		} finally {
			closeCursor(cursor);
		}
		return answerList;
	}
	
	/**
	 * Returns at once and runs the insert later on the worker thread. The list is read only when
	 * the task runs, so it should not be modified after the call.
	 */
	public void cacheFirstPageData(final List<Answer> answerList, final int type) {
		// Posting to the single worker thread runs cache writes one at a time, in the order they
		// were posted.
		sWorker.post(new Runnable() {
			
			@Override
			public void run() {
				insertFirstPageAnswerList(answerList, type);
			}
		});
		
	}
	
	/**
	 * Like insertAnswerList, but it replaces the type's cached answers with at most the first 20
	 * items of the list.
	 */
	private void insertFirstPageAnswerList(final List<Answer> answerList, final int type) {
		if(answerList != null && answerList.size() > 0) {
			SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {
				if(isCachedQuestion(type)) {
					String where = QuestionColumns.TYPE + " = " + type;
					mContext.getContentResolver().delete(ExamProvider.TABLE_QUESTION_URI, where, null);
				}
				ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
				// only the first 20 answers are cached
				int size = answerList.size();
				// Example: 35 answers give size 20 and indexes 0 to 19; 12 answers keep size 12.
				if(size > 20) {
					size = 20;
				}
				for (int i = 0; i < size; i++) {
					Answer answer = answerList.get(i);
					valueList.add(buildQuestionValues(answer));
				}
				if(valueList.size() > 0) {
					ContentValues valueArray[] = new ContentValues[valueList.size()];
					valueArray = valueList.toArray(valueArray);
					valueList.clear();
					mContext.getContentResolver().bulkInsert(ExamProvider.TABLE_QUESTION_URI, valueArray);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Empties the cached course, exam, kemu, video position, banji and question tables, then
	 * deletes old files from the app's files and cache directories. Download tasks and accounts
	 * are kept.
	 */
	public void clearCache() {
		ContentResolver cResolver = mContext.getContentResolver();
		SQLiteDatabase db = ExamProvider.mOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			// Each delete passes a null selection, which removes every row of that table.
			cResolver.delete(ExamProvider.TABLE_COURSE_URI, null, null);
			cResolver.delete(ExamProvider.TABLE_KAOSHI_URI, null, null);
			cResolver.delete(ExamProvider.TABLE_KEMU_URI, null, null);
			cResolver.delete(ExamProvider.TABLE_VIDEO_POSITION_URI, null, null);
			cResolver.delete(ExamProvider.TABLE_BANJI_URI, null, null);
			cResolver.delete(ExamProvider.TABLE_QUESTION_URI, null, null);
			// Each folder gets its own current time, so only files whose last change is strictly
			// earlier than the moment of the call are removed.
			clearCacheFolder(mContext.getFilesDir(), System.currentTimeMillis());
			clearCacheFolder(mContext.getCacheDir(), System.currentTimeMillis());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// A failure is printed instead of thrown, so setTransactionSuccessful is skipped and
			// endTransaction runs without a commit.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Recursively deletes files and folders under dir that were last modified before curTime and
	 * returns how many deletions succeeded. dir itself is never deleted, and a null or
	 * non-directory dir returns 0.
	 */
	private int clearCacheFolder(File dir, long curTime) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                // Any exception during this directory's loop, including a null from listFiles,
                // stops the loop for this directory. The count gathered so far is still returned.
                for (File child:dir.listFiles()) {
                    // Subfolders are emptied first because File.delete removes a directory only
                    // when it is empty; the folder can then be deleted in the step below.
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, curTime);
                    }
                    // A deleted subfolder adds one to the count on top of the files deleted inside
                    // it. Example: a folder with two old files gives 3.
                    if (child.lastModified() < curTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }
	
	/**
	 * Column names of the download_task table, used by the projection, the readers and
	 * buildContentValues.
	 */
	public static final class DOWNLOADTASKColumns {
		public static final String KEMU_ID = "kemuid";
		public static final String KEMU_NAME = "kemuname";
		public static final String BANJI_ID = "banjiid";
		public static final String BANJI_NAME = "banjiname";
		public static final String KEJIAN_ID = "kejianid";
		public static final String KEJIAN_NAME = "kejianname";
		public static final String TIMELENGTH = "timelength";
		public static final String DOWNLOADSTATUS = "downloadstatus";
		public static final String VID = "vid";
		public static final String START = "start";
		public static final String END = "end";
		public static final String VIDEOSIZE = "videosize";
		public static final String ISFINISHED = "isfinished";
		public static final String NAME = "name";
		public static final String IS_ALLOW = "is_allow";
		public static final String TEACHER = "teacher";
		public static final String KEMU_BANJI = "kemuname_banjiname";
		public static final String TYPE_NAME = "typename";
	}
	
	/**
	 * Column names of the exam table; the type column holds the integer that every exam query and
	 * delete filters on.
	 */
	public static final class KaoShiColumns {
		public static final String KAOSHI_ID = "kaoshi_id";
		public static final String KAOSHI_NAME = "kaoshi_name";
		public static final String KAOSHI_IMAGE_URL = "kaoshi_image_url";
		public static final String KAOSHI_TYPE = "type";
		public static final String COLUMN_INDEX="column_index";
	}
	
	
	/**
	 * Column names of the account table, keyed by user_name in insertOrUpdateAccount.
	 */
	public static final class AccountColumns {
		public static final String USER_NAME = "user_name";
		public static final String PASSWORD = "password";
		public static final String LAST_TIME = "last_time";
		public static final String IS_AUTO_LOGIN = "is_auto_login";
	}
	
	/**
	 * Column names of the course table. course_id and course_type match the kemu table's names,
	 * which lets queryKemuByCourse read them from a course cursor.
	 */
	public static final class CourseColumns {
		public static final String COURSE_ID = "course_id";
		public static final String COURSE_NAME = "course_name";
		public static final String COURSE_TYPE = "course_type";
		public static final String TEACHER = "teacher";
		public static final String KESHI = "keshi";
		public static final String JINDU = "jindu";
		public static final String LAST_STUDY_TIME = "last_study_time";
		public static final String USER_NAME = "user_name";
	}
	
	/**
	 * Column names of the kemu table; course_id and type are the filters for its queries and
	 * scoped deletes.
	 */
	public static final class KemuColumns {
		public static final String COURSE_ID = "course_id";
		public static final String COURSE_TYPE = "course_type";
		public static final String KEMU_ID = "kemu_id";
		public static final String KEMU_NAME = "kemu_name";
		public static final String TEACHER = "teacher";
		public static final String KESHI = "keshi";
		public static final String JINDU = "jindu";
		public static final String TYPE = "type";
	}
	
	/**
	 * Column names of the banji table; kemu_id and type together select the rows for one kemu.
	 */
	public static final class BanjiColumns {
		public static final String KEMU_ID = "kemu_id";
		public static final String BANJI_ID = "banji_id";
		public static final String BANJI_NAME = "banji_name";
		public static final String TEACHER = "teacher";
		public static final String KESHI = "keshi";
		public static final String JINDU = "jindu";
		public static final String STUDY_TIME = "study_time";
		public static final String TYPE = "type";
		public static final String ISDOWNLOAD = "IsDownload";
	}
	
	/**
	 * Column names of the question table, which stores each question with its answer in one row.
	 */
	public static final class QuestionColumns {
		public static final String QUESTION_STU = "question_stu";
		public static final String QUESTION_ID = "question_id";
		public static final String QUESTION_TITLE = "question_title";
		public static final String QUESTION_CONTENT = "question_content";
		public static final String QUESTION_TIME = "question_time";
		public static final String QUESTION_BANJI = "question_banji";
		public static final String DIGEST = "digest";
		public static final String ANSWER_ID = "answer_id";
		public static final String ANSWER_TIME = "answer_time";
		public static final String ANSWER_CONTENT = "answer_content";
		public static final String ANSWER_TEACHER = "answer_teacher";
		public static final String TYPE = "type";
	}
	
	/**
	 * Column names of the video position table, one row per vid holding the playback position and
	 * a record id.
	 */
	public static final class VideoPositonColumns {
		public static final String VID = "vid";
		public static final String POSITION = "position";
		public static final String IS_ALLOW = "is_allow";
		public static final String RECORD_ID = "record_id";
	}
	
}
