/*
 * Reads and writes user profiles in the IMEUser table, moving each row to and from a UserSession2
 * whose userBuilder holds most fields. saveUser writes every column with INSERT OR REPLACE, while
 * queryUser and fillUserFromCursor copy columns back only when they carry a value. The pinyin and
 * firstletter columns travel in UserSession2's email and phone fields, not in the builder, and
 * saveUser writes them back from those same fields, so a save followed by a load keeps them.
 * Create and upgrade are delegated to ChatDatabase.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UserDbHelper extends SQLiteOpenHelper {
    public UserDbHelper(Context context) {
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
     * Always returns a UserSession2, left at its defaults when no row has this jid. If several
     * rows match, later rows overwrite fields set by earlier ones, though a field empty in the
     * later row keeps the earlier value.
     */
    public UserSession2 queryUser(String jid) {
        UserSession2 user = new UserSession2();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM IMEUser WHERE jid=?", new String[]{jid});
        while (null != cursor && cursor.moveToNext()) {
            // Each getter is called twice, once for the emptiness check and once for the value,
            // both reading the same current row.
            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("jid"))))
                user.userBuilder.setJid(cursor.getString(cursor.getColumnIndex("jid")));//jid

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("photoUrl"))))
                user.userBuilder.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photoUrl"))); //头像

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("thumbUrl"))))
                user.userBuilder.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumbUrl")));//缩略图

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("username"))))
                user.userBuilder.setUsername(cursor.getString(cursor.getColumnIndex("username")));//用户名

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("xsid"))))
                user.userBuilder.setXsid(cursor.getString(cursor.getColumnIndex("xsid")));//xsid

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nickname"))))
                user.userBuilder.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));//昵称

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("signature"))))
                user.userBuilder.setSignature(cursor.getString(cursor.getColumnIndex("signature")));//签名

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("type"))))
                user.userBuilder.setType(cursor.getString(cursor.getColumnIndex("type")));//类型

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email"))))
                user.userBuilder.setEmail(cursor.getString(cursor.getColumnIndex("email")));//邮件

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile"))))
                user.userBuilder.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));//移动电话

            // A version of 0 or less is treated as unset, so the builder keeps whatever version it
            // already had.
            if(cursor.getInt(cursor.getColumnIndex("version"))>0)
                user.userBuilder.setVersion(cursor.getInt(cursor.getColumnIndex("version")));//版本

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pinyin"))))
                user.email=cursor.getString(cursor.getColumnIndex("pinyin"));

            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstletter"))))
                user.phone=cursor.getString(cursor.getColumnIndex("firstletter"));
        }
        if (null != cursor) cursor.close();
        return user;
    }

    /**
     * Builds one UserSession2 per IMEUser row via fillUserFromCursor, reading through
     * ChatDatabase.userDao's database rather than this helper's own; returns an empty list when
     * the table is empty.
     */
    public List<UserSession2> queryAllUsers() {
        List<UserSession2> users = new ArrayList<UserSession2>();
        Cursor cursor = ChatDatabase.userDao.getReadableDatabase().rawQuery("SELECT * FROM IMEUser", null);
        while (null != cursor && cursor.moveToNext()) {
            UserSession2 user = new UserSession2();
            fillUserFromCursor(cursor, user);
            users.add(user);
        }
        if (null != cursor) cursor.close();
        return users;
    }
    public void saveUser(UserSession2 user) {

        // Each builder string is normalised so that null and empty both become "", so these ten
        // columns never receive SQL NULL from this method. The local named username holds the jid
        // and fills the jid column.
        String username=TextUtils.isEmpty(user.userBuilder.getJid())?"":user.userBuilder.getJid();
        String photoUrl=TextUtils.isEmpty(user.userBuilder.getPhotoUrl())?"":user.userBuilder.getPhotoUrl();
        String thumbUrl=TextUtils.isEmpty(user.userBuilder.getThumbUrl())?"":user.userBuilder.getThumbUrl();
        String name=TextUtils.isEmpty(user.userBuilder.getUsername())?"":user.userBuilder.getUsername();
        String xsid=TextUtils.isEmpty(user.userBuilder.getXsid())?"":user.userBuilder.getXsid();
        String nickname=TextUtils.isEmpty(user.userBuilder.getNickname())?"":user.userBuilder.getNickname();
        String signature=TextUtils.isEmpty(user.userBuilder.getSignature())?"":user.userBuilder.getSignature();
        String type=TextUtils.isEmpty(user.userBuilder.getType())?"":user.userBuilder.getType();
        String email=TextUtils.isEmpty(user.userBuilder.getEmail())?"":user.userBuilder.getEmail();
        String mobile=TextUtils.isEmpty(user.userBuilder.getMobile())?"":user.userBuilder.getMobile();
        SQLiteDatabase sqLiteDatabase=getWritableDatabase();
        // OR REPLACE deletes any row that conflicts on a constraint before inserting, so re-saving
        // a user overwrites the stored row instead of failing.
        String sql="INSERT OR REPLACE INTO IMEUser(jid,photoUrl,thumbUrl,username,xsid,nickname,signature,type,email,mobile,tag,version,pinyin,firstletter)" +
                " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // tag, pinyin and firstletter are written as given, without the empty-string
        // normalisation, and version is widened to long for binding.
        sqLiteDatabase.execSQL(sql,new Object[]{
            username,photoUrl, thumbUrl,name,xsid,nickname,signature,type,email,mobile,user.tag,(long) user.userBuilder.getVersion(),user.email,user.phone});
    }

    /**
     * Removes every row with this jid; nothing happens when none matches.
     */
    public void deleteUser(String jid) {

        getWritableDatabase().execSQL("delete from IMEUser WHERE jid=?", new String[]{jid});
    }

    /**
     * Empties IMEUser while keeping the table itself.
     */
    public void deleteAllUsers() {
        getWritableDatabase().execSQL("delete from IMEUser");

    }

    /**
     * Copies the cursor's current row into user without moving the cursor, so the caller must
     * position it first. Non-empty strings and a positive version overwrite the target; anything
     * else leaves its existing value.
     */
    public void fillUserFromCursor(Cursor cursor, UserSession2 user) {
        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("jid"))))
            user.userBuilder.setJid(cursor.getString(cursor.getColumnIndex("jid")));//jid

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("photoUrl"))))
            user.userBuilder.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photoUrl"))); //头像

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("thumbUrl"))))
            user.userBuilder.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumbUrl")));//缩略图

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("username"))))
            user.userBuilder.setUsername(cursor.getString(cursor.getColumnIndex("username")));//用户名

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("xsid"))))
            user.userBuilder.setXsid(cursor.getString(cursor.getColumnIndex("xsid")));//xsid

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nickname"))))
            user.userBuilder.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));//昵称

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("signature"))))
            user.userBuilder.setSignature(cursor.getString(cursor.getColumnIndex("signature")));//签名

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("type"))))
            user.userBuilder.setType(cursor.getString(cursor.getColumnIndex("type")));//类型

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email"))))
            user.userBuilder.setEmail(cursor.getString(cursor.getColumnIndex("email")));//邮件

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile"))))
            user.userBuilder.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));//移动电话

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pinyin"))))
            user.email=cursor.getString(cursor.getColumnIndex("pinyin"));

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstletter"))))
            user.phone=cursor.getString(cursor.getColumnIndex("firstletter"));
        if(cursor.getInt(cursor.getColumnIndex("version"))>0)
            user.userBuilder.setVersion(cursor.getInt(cursor.getColumnIndex("version")));//版本
    }
}
