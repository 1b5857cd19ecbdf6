/*
 * Opens the shared ime.db and defers table creation and upgrades to ChatDatabase, adding the
 * IMETokenList table on upgrade.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TokenDbHelper extends SQLiteOpenHelper {
    public TokenDbHelper(Context context) {
        super(context, ImeDbConfig.DbName, null, ImeDbConfig.DbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        ChatDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ChatDatabase.upgradeTables(db, oldVersion, newVersion);
        // While DbVersion stays 8, every upgrade through this helper passes this check; IF NOT
        // EXISTS makes repeating it harmless.
        if(newVersion>=7)
            db.execSQL("CREATE TABLE IF NOT EXISTS IMETokenList ('userToken' TEXT NOT NULL PRIMARY KEY,'sendMsgToken' TEXT ,'sendMsgTokenExpire' TEXT,'groupWriteToken' TEXT,'groupWriteTokenExpire' TEXT,'groupGetToken' TEXT,'groupGetTokenExpire' TEXT)");
    }
}
