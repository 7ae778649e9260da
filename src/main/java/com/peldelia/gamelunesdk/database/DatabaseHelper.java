/*
 * Opens the SDK's SQLite database and creates or migrates its schema. A fresh install runs both
 * CREATE statements, while an older file is brought forward by onUpgrade through version-gated
 * steps.
 */
package com.peldelia.gamelunesdk.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private Context context;
	public static String databaseName = "gmoon_database";
	/**
	 * Read once in the constructor; raising it makes SQLiteOpenHelper call onUpgrade the next time
	 * an older file is opened.
	 */
	public static int databaseVersion = 5;
    
	public DatabaseHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
		this.context = context;
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 在SQLiteDatabase初始化时执行
		Logger.debug(Constants.TAG, "DBHelper  onCreate");
		db.execSQL(DbSchema.CREATE_USER_TABLE);
		db.execSQL(DbSchema.CREATE_OTHER_TABLE);
	}
 
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Logger.debug(Constants.TAG, "DBHelper  onUpgrade   oldVersion="+oldVersion+"****newVersion="+newVersion);
		// The checks are independent, not else-if. A version 3 file runs the legacy SQL and then
		// recreateTables, while only a version 4 file reaches addColumn.
		if(oldVersion <= 3) {
			Logger.debug(Constants.TAG, "DBHelper onUpgrade oldVersion("+oldVersion+") <= 3 数据库更新...");
			db.execSQL(DbSchema.LEGACY_UPGRADE_SQL);
		}
		if(oldVersion<4) {
			Logger.debug(Constants.TAG, "DBHelper onUpgrade oldVersion("+oldVersion+") < 4 数据库更新...");
			recreateTables(db);
		}
		if(oldVersion==4){
			Logger.debug(Constants.TAG, "DBHelper onUpgrade oldVersion("+oldVersion+") ==4 数据库更新...");
			addColumn(db);
		}
	}

	private void addColumn(SQLiteDatabase db){
		db.beginTransaction();
		StringBuilder sql = new StringBuilder();
		// Existing rows read the new column as 0.
		sql.append("ALTER TABLE ").append(DbSchema.TABLE_USER).append(" ADD COLUMN ").append(DbSchema.COLUMN_LOGIN_STATE).append(" VARCHAR(2) DEFAULT 0");
		db.execSQL(sql.toString());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Drops and rebuilds the user table, discarding stored users. If any step throws, the
	 * transaction ends without being marked successful, so the drop is rolled back.
	 */
	private void recreateTables(SQLiteDatabase db){
		try{
			db.beginTransaction();
			db.execSQL("DROP table "+DbSchema.TABLE_USER);
			db.execSQL(DbSchema.CREATE_USER_TABLE);
			db.setTransactionSuccessful();
		}catch (SQLException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
	}
}
