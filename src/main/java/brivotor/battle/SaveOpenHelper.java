/*
 * Creates the one-table SQLite schema behind SaveStore. SQLiteOpenHelper runs onCreate the first
 * time save.db is opened at version 1, and SaveStore gets every connection through this helper.
 */
package brivotor.battle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the save database for SaveStore. Table "mc" holds one row per save slot: Save is 1 once
 * the slot holds data, sql1 to sql3 are integers and sql4 to sql13 byte arrays; sql14 and sql15
 * are read but never written.
 */
public final class SaveOpenHelper extends SQLiteOpenHelper
{
  public SaveOpenHelper(Context context)
  {
    super(context, "save.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // The id column autoincrements, so the first insertRecord on a new database gets id 1, the
    // slot that the tests read back as "1".
    db.execSQL("create table mc(id integer primary key autoincrement, Save integer, sql1 integer, sql2 integer,"
        + " sql3 integer, sql4 blob, sql5 blob, sql6 blob, sql7 blob, sql8 blob, sql9 blob, sql10 blob,"
        + " sql11 blob, sql12 blob, sql13 blob, sql14 blob, sql15 blob)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
