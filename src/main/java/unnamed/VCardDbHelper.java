/*
 * Stores contact cards in the IMEVCard table and reads them back as UserInfo2 objects. saveVCard
 * writes the card, then pushes its username and markname into the IMEGroupMember rows for that jid
 * in each group that ChatDatabase.groupNoticeDao returns. queryVCards and the static
 * fillVCardFromCursor rebuild UserInfo2 objects from rows. markname is only written to
 * IMEGroupMember; the IMEVCard insert has no column for it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCardDbHelper extends SQLiteOpenHelper {

	public VCardDbHelper(Context context) {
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

	public void saveVCard(UserInfo2 vcard) {
		String sql = "INSERT OR REPLACE INTO IMEVCard(jid,username,photoUrl,thumbUrl,email,mobile,signature,gender,idPath,orgName,status,parentId) "
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		// UserInfo2.phone fills the mobile column, the same pairing fillVCardFromCursor reverses.
		getWritableDatabase().execSQL(sql,
				new Object[] {
                        vcard.jid, vcard.username, vcard.photoUrl,
                        vcard.thumbUrl, vcard.email, vcard.phone,
                        vcard.signature,vcard.gender,vcard.idPath,
                        vcard.orgName,vcard.status,vcard.parentId
				});

		// The card write and the member updates are separate statements with no transaction around
		// them, so a failure partway leaves the card saved and only some member rows updated.
		HashMap<String,ContactEntry > groups = ChatDatabase.groupNoticeDao.getMembersByJid(vcard.jid);
		if(groups!=null){
			for(String groupjid : groups.keySet()){
				ContentValues cv = new ContentValues();
				cv.put("markname", vcard.markname);
				cv.put("username",vcard.username);
				// Only rows matching both the group key and this jid change; other members of the
				// group are untouched.
				getWritableDatabase().update("IMEGroupMember", cv, " groupjid=? and jid=? ", new String[]{groupjid, vcard.jid});
			}
		}
	}
	
	/**
	 * Returns up to limit cards, or the cards read before an exception. A negative limit means no
	 * upper bound in SQLite.
	 */
	public List<UserInfo2> queryVCards(int limit) {
		List<UserInfo2> vcards = new ArrayList<UserInfo2>();
		
		try {
			// _id here follows the table name and so acts as a table alias, not an ORDER BY, so
			// row order is whatever SQLite returns.
			String sql = "SELECT * FROM IMEVCard _id LIMIT " + limit;
			Cursor cursor = ChatDatabase.userDao.getReadableDatabase().rawQuery(sql, null);
			
			while (null != cursor && cursor.moveToNext()) {
				UserInfo2 vcard = new UserInfo2();
				fillVCardFromCursor(cursor, vcard);
				vcards.add(vcard);
			}
		
			if (null != cursor)
				cursor.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return vcards;
	}

	public static void fillVCardFromCursor(Cursor cursor, UserInfo2 vcard) {
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("jid"))))
			vcard.jid = cursor.getString(cursor.getColumnIndex("jid"));//jid
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("username"))))
			vcard.username = cursor.getString(cursor.getColumnIndex("username")); //用户名
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile"))))
			vcard.phone=cursor.getString(cursor.getColumnIndex("mobile"));
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email"))))
			vcard.email =cursor.getString(cursor.getColumnIndex("email"));//邮件
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("photoUrl"))))
			vcard.photoUrl= cursor.getString(cursor.getColumnIndex("photoUrl"));//头像
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("thumbUrl"))))
			vcard.thumbUrl=cursor.getString(cursor.getColumnIndex("thumbUrl"));//缩略图
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("signature"))))
			vcard.signature=cursor.getString(cursor.getColumnIndex("signature"));//签名
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("gender"))))
			vcard.gender=cursor.getString(cursor.getColumnIndex("gender"));
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("orgName"))))
			vcard.orgName=cursor.getString(cursor.getColumnIndex("orgName"));
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("idPath"))))
			vcard.idPath=cursor.getString(cursor.getColumnIndex("idPath"));
		// status is tested as text for emptiness, which also catches NULL, then read as an int.
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("status"))))
			vcard.status=cursor.getInt(cursor.getColumnIndex("status"));
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentId"))))
			vcard.parentId=cursor.getString(cursor.getColumnIndex("parentId"));
	}

}
