/*
 * Stores game progress in table mc and restores it. Each public method opens a writable connection
 * into the shared db field, runs one insert, update or query, and closes the connection in
 * finally, so no connection stays open between calls. updateRecord gathers state from
 * BattleScene.player and from GameView's statics, and loadRecord assigns the same fields back from
 * the same columns. loadRecordStats copies only save, sql1 and sql2 into GameView.slotSummaries.
 * Exceptions are caught and logged under tag "MySQL", so a failure midway leaves game state partly
 * assigned and the caller is not told.
 */
package brivotor.battle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Save slots are rows of table "mc" keyed by id. Column Save is 0 for a slot created by
 * insertRecord and 1 once updateRecord has written player data into it.
 */
public final class SaveStore
{
  /**
   * Created once in the constructor. The database file is opened only when a method calls
   * getWritableDatabase.
   */
  private SaveOpenHelper helper;
  /**
   * Holds only the connection of the call in progress. Each method reassigns it and closes it in
   * finally.
   */
  private SQLiteDatabase db;
  
  public SaveStore(Context context)
  {
    //初始化
    helper = new SaveOpenHelper(context);
  }
  
  /**
   * Adds a row holding only Save = 0. The id the database assigns is not returned here, and
   * failures are only logged.
   */
  public final void insertRecord()
  {
    // The first getWritableDatabase call on a device creates save.db and runs
    // SaveOpenHelper.onCreate, so any of these methods can be the one that creates table mc.
    try
    {
      //加入一条记录
      db = helper.getWritableDatabase();
      //生成ContentValues对象
      ContentValues contentvalues = new ContentValues();
      //key为列名，value为值
      contentvalues.put("Save",0);
      // SQLiteDatabase.insert reports an error by returning -1, not by throwing, so that kind of
      // failure does not reach the catch either.
      db.insert("mc",null,contentvalues);
      Log.i("MySQL","已加入数据");
    }catch(Exception e)
    {
      Log.i("MySQL","操作失败");
    }finally
    {
      // Every method closes db when it finishes, so each call reopens it through the helper.
      db.close();
    }
  }
  
  /**
   * Overwrites the row with this id from current game state. If no row has that id, update changes
   * nothing and creates no row.
   */
  public final void updateRecord(int id)
  {
    try
    {
      db = helper.getWritableDatabase();
      //生成ContentValues对象
      ContentValues contentvalues = new ContentValues();
      //key为列名，value为值

      //内容加载
      contentvalues.put("Save",1);                                               //1为有数据
							
      // sql1 takes player.level and sql3 takes player.scale. loadRecord reads them back from
      // cursor indexes 2 and 4.
      contentvalues.put("sql1",BattleScene.player.level);                    //玩家等级
		  contentvalues.put("sql2",GameView.getGold());                           //金币

      contentvalues.put("sql3",BattleScene.player.scale);          //人气值
      // unlockLevels, equippedSlots, stageProgress entries, unitLevelBytes and skillLevels go in
      // as byte arrays. loadRecord reads the same columns back with getBlob.
      contentvalues.put("sql4",GameView.unlockLevels);                                //关卡解锁情况
      contentvalues.put("sql5",GameView.equippedSlots);                                    //开放装备情况

  		// stageProgress[0..5] maps to sql6..sql11 in order. loadRecord reads them from the same
  		// columns, so both lists must stay aligned.
  		contentvalues.put("sql6",GameView.stageProgress[0]);                                  //游戏进度
  		contentvalues.put("sql7",GameView.stageProgress[1]);                                  //游戏进度
  		contentvalues.put("sql8",GameView.stageProgress[2]);                                  //游戏进度
  		contentvalues.put("sql9",GameView.stageProgress[3]);                                   //游戏进度
  		contentvalues.put("sql10",GameView.stageProgress[4]);                                   //游戏进度
  		contentvalues.put("sql11",GameView.stageProgress[5]);                                   //游戏进度

  		// sql12 and sql13 come back at cursor indexes 13 and 14 in loadRecord.
  		contentvalues.put("sql12",GameView.unitLevelBytes);                                       //单位等级
  		contentvalues.put("sql13",GameView.skillLevels);                                   //技能等级解锁情况

      //更新的参数
      String[] whereargs ={String.valueOf(id)};
      //更新数据
      db.update("mc",contentvalues,"id=?", whereargs);
	  // update returns the number of rows changed, and that count is not checked. This line is
	  // logged even when no row has this id.
	  Log.i("MySQL","修改成功"+id); 

    }catch(Exception e)
    {
      Log.i("MySQL","操作失败");
    }finally
    {
      db.close();
    }
  }
  
  /**
   * Copies the first row matching id into game state. If no row matches, every field keeps its
   * current value.
   */
  public final void loadRecord(String id)
  {
    try
    {
	  // SQLite column names are case-insensitive, so "save" in the projection below names the Save
	  // column that insertRecord and updateRecord write.
	  db = helper.getWritableDatabase();

	  //查询 db.query(表名,所有列的名字数组,SQL的where语句，占位符数组对应where中的？,groupby,having,orderby);
	  Cursor c = db.query("mc", new String[]{"id","save","sql1","sql2","sql3","sql4","sql5","sql6","sql7","sql8"
	  ,"sql9","sql10","sql11","sql12","sql13","sql14","sql15"}, "id=?", new String[]{id}, null,null,null);
	  // Cursor indices follow the projection array: 0 is id, 1 is save, 2 is sql1, and so on.
	  // sql14 and sql15 are requested but not read.
	  while(c.moveToNext()){
		   //读取数据
		  BattleScene.player.level=c.getInt(2);
		  // Gold is assigned to the field directly, while updateRecord reads it through getGold().
		  GameView.gold=c.getInt(3);
		  // Index 4 is sql3. For a row saved with gold 4321, index 3 above yields 4321, and
		  // GameView.gold becomes 4321 before this line runs.
		  BattleScene.player.scale=c.getInt(4);
		  GameView.unlockLevels=c.getBlob(5);
		  GameView.equippedSlots=c.getBlob(6);
		  // Each assignment replaces the array object held in stageProgress[i]; nothing is copied
		  // into the old one. Code holding a reference to the old row keeps seeing its old
		  // contents.
		  GameView.stageProgress[0] = c.getBlob(7);
		  GameView.stageProgress[1] = c.getBlob(8);
		  GameView.stageProgress[2] = c.getBlob(9);
		  GameView.stageProgress[3] = c.getBlob(10);
		  GameView.stageProgress[4] = c.getBlob(11);
		  GameView.stageProgress[5] = c.getBlob(12);
		  GameView.unitLevelBytes = c.getBlob(13);
		  GameView.skillLevels = c.getBlob(14);
		  
		  // Only the first row is read. id is the primary key, so at most one row can match in any
		  // case.
		  break;
	  }
	  c.close();
      Log.i("MySQL","查询成功"); 
    }catch(Exception e)
    {
      Log.i("MySQL","操作失败");
    }finally
    {
      db.close();
    }
  }
  
  /**
   * Fills column r of slotSummaries from one row: row 0 gets save, row 1 gets sql1, row 2 gets
   * sql2. An r outside the array ends up in the catch and is only logged.
   */
  public final void loadRecordStats(String id, int r)
  {
    try
    {
	  db = helper.getWritableDatabase();

	  //查询 db.query(表名,所有列的名字数组,SQL的where语句，占位符数组对应where中的？,groupby,having,orderby);
	  Cursor c = db.query("mc", new String[]{"id","save","sql1","sql2","sql3","sql4","sql5","sql6","sql7","sql8"
	  ,"sql9","sql10","sql11","sql12","sql13","sql14","sql15"}, "id=?", new String[]{id}, null,null,null);
	  // Worked example: r = 0 and a row saved at level 3 with 500 gold give slotSummaries[0][0] =
	  // 1, [1][0] = 3 and [2][0] = 500. With no matching row, column r keeps its earlier values.
	  while(c.moveToNext()){
		   //读取数据
		  GameView.slotSummaries[0][r]=c.getInt(1);
		  GameView.slotSummaries[1][r]=c.getInt(2);
		  GameView.slotSummaries[2][r]=c.getInt(3);
		  
		  break;
	  }
	  c.close();
      Log.i("MySQL","查询成功"); 
    }catch(Exception e)
    {
      Log.i("MySQL","操作失败");
    }finally
    {
      db.close();
    }
  }
  
  
}
