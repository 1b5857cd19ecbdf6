/*
 * Keeps per-room istop and isdisturb flags in the IMERoomConfig table and hands them out in
 * SyncResult, with istop in state and isdisturb in errorCode. insertRoomConfig seeds a row with
 * both flags at 0, the two setters update an existing row, and queryRoomConfig reads one room,
 * seeding the row when none exists so later setter calls have something to update.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;

public class RoomConfigDbHelper extends  SQLiteOpenHelper {
    public RoomConfigDbHelper(Context context) {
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

    public void insertRoomConfig(String roomId){
        if(!TextUtils.isEmpty(roomId)){
            SQLiteDatabase sqLiteDatabase=getWritableDatabase();
            // OR IGNORE drops the insert when it conflicts with a constraint, so an existing row
            // and its flags are left untouched.
            String sql="INSERT OR IGNORE INTO IMERoomConfig(room_id,istop,isdisturb) VALUES(?,?,?)";
            sqLiteDatabase.execSQL(sql,new Object[]{roomId,0,0});
        }
    }
    public void setRoomTop(String roomId,int istop){
        if(!TextUtils.isEmpty(roomId)){
            SQLiteDatabase sqLiteDatabase=getWritableDatabase();
            // An update matches nothing when the room has no row yet, so the value is not stored
            // unless insertRoomConfig or queryRoomConfig ran first.
            String sql="update IMERoomConfig set istop=? where room_id=?";
            sqLiteDatabase.execSQL(sql,new Object[]{istop,roomId});
        }
    }
    public void setRoomDisturb(String roomId,int isdisturb){
        if(!TextUtils.isEmpty(roomId)){
            SQLiteDatabase sqLiteDatabase=getWritableDatabase();
            String sql="update IMERoomConfig set isdisturb=? where room_id=?";
            sqLiteDatabase.execSQL(sql,new Object[]{isdisturb,roomId});
        }
    }

    /**
     * Returns null for an empty roomId; otherwise a SyncResult whose state and errorCode come from
     * the last matching row, or keep SyncResult's own defaults when no row exists.
     */
    public SyncResult queryRoomConfig(String roomId){
        SyncResult syncResult=null;
        Cursor cursor = null;
        if (!TextUtils.isEmpty(roomId)){
            syncResult=new SyncResult(roomId);
            try {
                SQLiteDatabase inboxDb = getReadableDatabase();

                // SQLite table names are case-insensitive, so IMEroomConfig is the same table the
                // insert and updates use.
                cursor = inboxDb.rawQuery("select * from IMEroomConfig where room_id=?",new String[]{roomId});

                // Throwing on zero rows sends control to the catch block, which inserts the
                // default row with both flags at 0.
                if (null == cursor || cursor.getCount() <= 0) throw new Exception();

                cursor.moveToPosition(-1);

                while (cursor.moveToNext()) {
                    syncResult.state = cursor.getInt(cursor.getColumnIndex("istop"));
                    syncResult.errorCode=cursor.getInt(cursor.getColumnIndex("isdisturb"));

                }

            } catch (Exception e) {
                // 没有记录时插入默认配置
                insertRoomConfig(roomId);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return syncResult;
    }

    //查询所有的
    public java.util.HashMap<String, SyncResult> queryAllRoomConfigs(){
        // Returns a map from room_id to its flags; an empty table or any exception yields the map
        // built so far, possibly empty. Rows with an empty room_id are skipped, and a repeated
        // room_id keeps its last row.
        Cursor cursor = null;
        java.util.HashMap<String, SyncResult> result=new HashMap<>();
        try {
            SQLiteDatabase inboxDb = getReadableDatabase();

            cursor = inboxDb.rawQuery("select * from IMEroomConfig",null);

            if (null == cursor || cursor.getCount() <= 0) throw new Exception();

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String room_id=cursor.getString(cursor.getColumnIndex("room_id"));
                if(!TextUtils.isEmpty(room_id)){
                    SyncResult syncResult=new SyncResult(room_id);
                    syncResult.state = cursor.getInt(cursor.getColumnIndex("istop"));
                    syncResult.errorCode=cursor.getInt(cursor.getColumnIndex("isdisturb"));
                    result.put(room_id,syncResult);
                }


            }

        } catch (Exception e) {
            return result;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }


}
