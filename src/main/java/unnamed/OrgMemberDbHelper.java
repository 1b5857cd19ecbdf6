/*
 * Stores and reads organisation tree rows in the IMEOrg table of the shared ime.db, carrying each
 * row in a GroupInfo2 whose fields serve as column holders (groupId, groupName, memberCount,
 * avatarUrl and announcement map to current_org_id, child_id, type, name and jid).
 * replaceOrgMembers clears the rows under one parent id and writes the new list in a single
 * transaction. queryOrgMembers reads them back through fillOrgMembers with the reverse mapping.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class OrgMemberDbHelper extends SQLiteOpenHelper {
	
	public OrgMemberDbHelper(Context context) {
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
	 * @param orgId 父组织Id
	 */
	public boolean replaceOrgMembers(List<GroupInfo2> orgMembers, String orgId) {
		// Returns false without opening the database when the list is null or empty. The delete
		// runs in the same transaction as the inserts, so a failed insert or an exception rolls
		// the delete back too and the old rows survive.
		boolean isSuccess = false;
		SQLiteDatabase db = null;
		try {
			if(orgMembers != null && orgMembers.size() > 0){
				db = getWritableDatabase();
				String sql = "INSERT INTO IMEOrg(current_org_id,child_id,type,name,jid) VALUES(?,?,?,?,?)";
				SQLiteStatement stat = db.compileStatement(sql);
				db.beginTransaction();

				//删除原来的数据
				if(!TextUtils.isEmpty(orgId)){
					SQLiteStatement deleteStat = db.compileStatement("delete from IMEOrg where current_org_id=?");
					deleteStat.bindString(1, orgId);
					deleteStat.execute();
				}

				// Every column is bound to either a value or null on each pass because a compiled
				// statement keeps its previous bindings; skipping the null bind would repeat the
				// prior member's value.
				for (GroupInfo2 member : orgMembers) {
					//父组织Id
					if (!TextUtils.isEmpty(member.groupId))
						stat.bindString(1, member.groupId);
					else
						stat.bindNull(1);
					//子组织的id或uid
					if (!TextUtils.isEmpty(member.groupName))
						stat.bindString(2, member.groupName);
					else
						stat.bindNull(2);
					//类型
					stat.bindLong(3,member.memberCount);
					//名称
					if (!TextUtils.isEmpty(member.avatarUrl))
						stat.bindString(4, member.avatarUrl);
					else
						stat.bindNull(4);

					if (!TextUtils.isEmpty(member.announcement))
						stat.bindString(5, member.announcement);
					else
						stat.bindNull(5);

					// A negative row id means the insert failed; returning here skips
					// setTransactionSuccessful, so endTransaction in finally rolls back
					// everything, delete included.
					if(stat.executeInsert() < 0){
						return isSuccess;
					}
				}
				db.setTransactionSuccessful();
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
		return isSuccess;
	}

	/**
	 * Appends one GroupInfo2 per remaining cursor row, leaving a field at its default when its
	 * column is absent or empty; an exception stops the loop but keeps the members already added.
	 */
	private void fillOrgMembers(List<GroupInfo2> memberList, Cursor cursor) {
		try {
			while (null != cursor && cursor.moveToNext()) {
				GroupInfo2 member = new GroupInfo2();
				int colIndex = cursor.getColumnIndex("current_org_id");
				if (colIndex != -1) {
					String orgId = cursor.getString(colIndex);
					if (!TextUtils.isEmpty(orgId)) {
						member.groupId = orgId;
					}
				}

				colIndex = cursor.getColumnIndex("child_id");
				if (colIndex != -1) {
					String child_id = cursor.getString(colIndex);
					if (!TextUtils.isEmpty(child_id)) {
						member.groupName = child_id;
					}
				}

				colIndex = cursor.getColumnIndex("type");
				if (colIndex != -1) {
					int type = cursor.getInt(colIndex);
					member.memberCount = type;
				}

				if (cursor.getColumnIndex("name") != -1) {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					if (!TextUtils.isEmpty(name)) {
						member.avatarUrl = name;
					}
				}

				colIndex = cursor.getColumnIndex("jid");
				if (colIndex != -1) {
					String jid = cursor.getString(colIndex);
					if (!TextUtils.isEmpty(jid)) {
						member.announcement = jid;
					}
				}
				memberList.add(member);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Yields null if opening the database or running the query throws, an empty list when no rows
	 * match, otherwise the members in cursor order; the cursor is closed in finally.
	 */
	public List<GroupInfo2> queryOrgMembers(String orgId) {
		List<GroupInfo2> memberList = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM IMEOrg where current_org_id=?", new String[]{orgId});

			if (null != cursor) {
				memberList = new ArrayList<>();
				fillOrgMembers(memberList, cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor)
				cursor.close();
		}

		return memberList;
	}
}
