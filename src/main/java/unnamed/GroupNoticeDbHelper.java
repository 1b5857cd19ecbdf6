/*
 * Persists group notices in the IMEGroupNotice table and reads them back, either per group in
 * time-bounded pages or as a flat list of every notice id. saveNotices writes a batch inside one
 * transaction with a single precompiled statement and commits only if every insert succeeds. Both
 * readers swallow exceptions and return whatever they collected, so callers see an empty or
 * partial list instead of an error. Row-to-object mapping is left to Notice.readCursor.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Group notice database
 */
public class GroupNoticeDbHelper extends SQLiteOpenHelper {

	public static DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public GroupNoticeDbHelper(Context context) {
		super(context, ImeDbConfig.DbName, null, ImeDbConfig.DbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ChatDatabase.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ChatDatabase.upgradeTables(db, oldVersion, newVersion);
	}

	/**
	 * batch save notices
	 *
	 * @param notices
	 *            notices to save
	 * @return true if all notices were saved
	 */
	public boolean saveNotices(List<Notice> notices) {
		// A null or empty list returns false at once, without opening the database.
		boolean needRollback = false;
		if (notices == null || notices.size() == 0) {
			return needRollback;
		}

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			String sql = "INSERT OR REPLACE INTO IMEGroupNotice(notice_id,groupjid,"
					+ "author,notice_time,notice_title,notice_content) VALUES(?,?,?,?,?,?)";
			// The statement is compiled once and rebound for each notice. All six parameters are
			// set on every pass, so no value carries over from the previous notice.
			SQLiteStatement cachestatement = database.compileStatement(sql);
			database.beginTransaction();
			for (Notice notice : notices) {
				// Notices without an id are skipped rather than failing the batch.
				if (TextUtils.isEmpty(notice.noticeId)) {
					continue;
				}
				cachestatement.bindString(1, notice.noticeId);

				if (!TextUtils.isEmpty(notice.groupJid)) {
					cachestatement.bindString(2, notice.groupJid);
				} else {
					cachestatement.bindNull(2);
				}

				if (!TextUtils.isEmpty(notice.author)) {
					cachestatement.bindString(3, notice.author);
				} else {
					cachestatement.bindNull(3);
				}

				// A time of 0 or below is stored as 0.
				if (notice.time > 0) {
					cachestatement.bindLong(4, notice.time);
				} else {
					cachestatement.bindLong(4, 0);
				}

				if (!TextUtils.isEmpty(notice.title)) {
					cachestatement.bindString(5, notice.title);
				} else {
					cachestatement.bindNull(5);
				}

				if (!TextUtils.isEmpty(notice.content)) {
					cachestatement.bindString(6, notice.content);
				} else {
					cachestatement.bindNull(6);
				}

				long ret = cachestatement.executeInsert();
				// executeInsert returns -1 on failure; stopping here leaves the transaction
				// unmarked, so endTransaction in the finally block discards the inserts made so
				// far.
				if (ret < 0) {
					needRollback = true;
					break;
				}
			}
			// a failed insert ends the transaction without marking it successful
			if (needRollback) {
				return false;
			}
			database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (database != null) {
				try {
					// endTransaction commits only when setTransactionSuccessful was called, which
					// happens only on the full-success path.
					database.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * query notices
	 * 
	 * @param groupJid
	 *            target group jid
	 * @param paramTime
	 *            notice time to compare with
	 * @param limitCount
	 *            limit count of this query
	 * @param queryNewer
	 *            query newer(true) or older(false) notice list
	 * @return notice list
	 */
	public ArrayList<Notice> getNotices(String groupJid, long paramTime, int limitCount, boolean queryNewer) {
		ArrayList<Notice> noticeList = new ArrayList<>();
		Cursor cursor = null;
		// For newer notices (notice_time above paramTime) the sort is still newest first, so with
		// paramTime 1000 and limitCount 20 the result is the 20 latest notices after 1000, not the
		// 20 closest to it.
		String sql = "select * from IMEGroupNotice where groupjid= ? and notice_time>? order by notice_time desc limit ?";
		if (!queryNewer) {
			sql = "select * from IMEGroupNotice where groupjid= ? and "
					+ "notice_time<? order by notice_time desc limit ?";
		}
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, new String[] { groupJid,
					String.valueOf(paramTime), String.valueOf(limitCount) });
			// Positions the cursor before the first row so that the moveToNext loop visits every
			// row.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				Notice notice = new Notice();
				notice.readCursor(cursor);
				noticeList.add(notice);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return noticeList;
	}

	/**
	 * Get all notice ids
	 * 
	 * @return notice ids
	 */
	public ArrayList<String> getNoticeIds() {
		ArrayList<String> noticeIds = new ArrayList<>();
		Cursor cursor = null;
		// Spans every group; ids that are NULL or empty are left out of the result.
		String sql = "select notice_id from IMEGroupNotice";
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String noticeId = cursor.getString(cursor
						.getColumnIndex("notice_id"));
				if (!TextUtils.isEmpty(noticeId)) {
					noticeIds.add(noticeId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return noticeIds;
	}
}
