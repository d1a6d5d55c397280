/*
 * Holds the schema of the main menu table and reads the entries that a given user type may see.
 * Each row carries a bit mask of user types. getMenu keeps the rows whose mask shares a bit with
 * the user type's value and orders them by weight, heaviest first.
 */
package lt.jalvivia.manodienynas.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import lt.jalvivia.manodienynas.utils.UserType;

public class MainMenu {

    private DBHelper mDbHelper;

    public static abstract class MainMenuEntity implements BaseColumns {

        public static final String TABLE_NAME = "MainMenu";
        public static final String COLUMN_TITLE = "titleKey";
        public static final String COLUMN_TARGET_FRAGMENT = "targetFragment";
        public static final String COLUMN_VISIBLE_MASK = "visibleMask";
        public static final String COLUMN_WEIGHT = "weight";

    }

    public MainMenu(Context context) {
        mDbHelper = new DBHelper(context);
    }

    public Cursor getMenu(UserType userType) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                MainMenuEntity._ID,
                MainMenuEntity.COLUMN_TITLE,
                MainMenuEntity.COLUMN_TARGET_FRAGMENT,
                MainMenuEntity.COLUMN_WEIGHT
        };
        // This is a bitwise AND in SQL. With visibleMask 6 and a type value of 2, 6 & 2 = 2, so
        // the row is included; with type 1 the result is 0, so it is left out. The argument is
        // bound as a string, so it is cast to an integer before the AND.
        String selection = MainMenuEntity.COLUMN_VISIBLE_MASK + " &  CAST(? AS INTEGER) != 0";
        String[] selectionArguments = { String.valueOf(userType.getType()) };
        String sortOrder = MainMenuEntity.COLUMN_WEIGHT + " DESC";
        Cursor c = db.query(
                MainMenuEntity.TABLE_NAME,
                projection,
                selection,
                selectionArguments,
                null,
                null,
                sortOrder
        );
        // The cursor is returned already on its first row, so callers read the current row before
        // advancing. The caller must close the cursor.
        c.moveToFirst();
        return c;
    }


    public static final String SQL_CREATE = "CREATE TABLE " + MainMenuEntity.TABLE_NAME + " ( " +
            MainMenuEntity._ID + " INTEGER PRIMARY KEY, " +
            MainMenuEntity.COLUMN_TITLE + " TEXT, " +
            MainMenuEntity.COLUMN_TARGET_FRAGMENT + " TEXT, " +
            MainMenuEntity.COLUMN_VISIBLE_MASK + " INTEGER, " +
            MainMenuEntity.COLUMN_WEIGHT + " INTEGER" +
    " )";

    public static final String SQL_DELETE = "DROP TABLE IF EXISTS " + MainMenuEntity.TABLE_NAME;
}
