/*
 * Opens the app's SQLite database at version 1 and creates the MainMenu table on first use. An
 * upgrade drops that table and recreates it empty, so stored rows are lost.
 */
package lt.jalvivia.manodienynas.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "diaryium.db";

    public static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
       db.execSQL(MainMenu.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(MainMenu.SQL_DELETE);
        onCreate(db);
    }
}
