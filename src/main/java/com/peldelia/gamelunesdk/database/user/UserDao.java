/*
 * Reads and writes rows of the local user table through a process-wide singleton wrapped around
 * DatabaseHelper. getInstance creates the instance on the first call. Each method reopens a handle
 * from the helper into the shared database field, and the read methods map rows to User by column
 * name. saveUser is an upsert keyed on user_id: a lookup through getUserById chooses between an
 * insert and updateUser. close releases the helper and the handle and clears the singleton, so the
 * next getInstance builds a fresh one.
 */
package com.peldelia.gamelunesdk.database.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.DatabaseHelper;
import com.peldelia.gamelunesdk.database.DbSchema;

public class UserDao {
	private Context context;
	private DatabaseHelper dbHelper;
	/**
	 * Shared handle that every method overwrites before use; close closes whichever handle was
	 * stored last.
	 */
	private SQLiteDatabase database;
	public static UserDao instance;
	private UserDao(Context context){
    	this.context=context;
    	dbHelper=new DatabaseHelper(this.context);
    }
    
    /**
     * Synchronized so two threads cannot both see null and build two instances. The Context from
     * the first call is kept, and later arguments are ignored until close resets instance.
     */
    synchronized public static UserDao getInstance(Context context) {
    	if(instance==null) {
    	    instance=new UserDao(context);
    	}
    	return instance;
    }
    
    public User getLatestUser(){
    	database=dbHelper.getReadableDatabase();
    	StringBuilder sql=new StringBuilder();
		// LIMIT 0,1 is SQLite's offset,count form: skip none and take one. That gives the row with
		// the greatest login time, or no row on an empty table.
		sql.append("select * from ").append(DbSchema.TABLE_USER).append("  order by ")
		.append(DbSchema.COLUMN_LOGIN_TIME).append(" desc limit 0,1");
    	Cursor cursor=database.rawQuery(sql.toString(), null);
    	User saveUser=null;
    	if(cursor!=null&&cursor.moveToFirst()){
    		// Columns are looked up by name, so table column order does not matter. The arguments
    		// must still follow User's constructor order, and the two expiry columns are read as
    		// long.
    		saveUser=new User(cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_OPEN_ID)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_ACCESS_TOKEN)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_REFRESH_TOKEN)),
    				cursor.getLong(cursor.getColumnIndex(DbSchema.COLUMN_ACCESS_EXPIRES)),
    				cursor.getLong(cursor.getColumnIndex(DbSchema.COLUMN_REFRESH_EXPIRES)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USER_ID)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_NICK_NAME)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USERNAME)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USER_TYPE)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_EMAIL)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USER_BIND)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_LOGIN_TIME)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_AVATAR)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_LOGIN_STATE)));
			cursor.close();
    	}else if(cursor!=null){
    		cursor.close();
    	}
    	// Null means no user is stored.
    	return saveUser;
    }
    
    /**
     * 根据userId从本地数据库读取用户信息
     */
public User getUserById(String userid){
    	
    	database=dbHelper.getReadableDatabase();
		StringBuilder sql=new StringBuilder();
		// The id is bound through the ? placeholder rather than concatenated. If several rows
		// share the id, only the first one returned is mapped.
		sql.append("select * from ").append(DbSchema.TABLE_USER).append(" where ").append(DbSchema.COLUMN_USER_ID).append("=?");
		String[] args={userid};
    	Cursor cursor=database.rawQuery(sql.toString(), args);
    	User saveUser=null;
    	if(cursor!=null&&cursor.moveToFirst()){
    		saveUser=new User(cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_OPEN_ID)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_ACCESS_TOKEN)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_REFRESH_TOKEN)),
    				cursor.getLong(cursor.getColumnIndex(DbSchema.COLUMN_ACCESS_EXPIRES)),
    				cursor.getLong(cursor.getColumnIndex(DbSchema.COLUMN_REFRESH_EXPIRES)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USER_ID)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_NICK_NAME)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USERNAME)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USER_TYPE)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_EMAIL)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_USER_BIND)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_LOGIN_TIME)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_AVATAR)),
    				cursor.getString(cursor.getColumnIndex(DbSchema.COLUMN_LOGIN_STATE)));
			cursor.close();
    	}else if(cursor!=null){
    		cursor.close();
    	}
    	return saveUser;
    }
    
    /**
     * 向user表中存储user对象信息
     * user_id有值则使用修改方法，否则执行添加方法
     */
    public void saveUser(User user){
    	database=dbHelper.getWritableDatabase();
    	// This lookup decides insert versus update. It also reassigns database, so the insert
    	// below runs on the handle getUserById opened.
    	User saveUser=getUserById(user.getUserId());
    	if(saveUser==null){
    		//user_id不存在
			database.beginTransaction();
			StringBuilder sqlAdd=new StringBuilder();
			// Fourteen columns and fourteen placeholders; argsAdd must list the values in the same
			// order, and the expiry longs are bound as numbers.
			sqlAdd.append("insert into ").append(DbSchema.TABLE_USER).append("(").append(DbSchema.COLUMN_OPEN_ID).append(",")
					.append(DbSchema.COLUMN_ACCESS_TOKEN).append(",").append(DbSchema.COLUMN_REFRESH_TOKEN).append(",").append(DbSchema.COLUMN_ACCESS_EXPIRES)
					.append(",").append(DbSchema.COLUMN_REFRESH_EXPIRES).append(",").append(DbSchema.COLUMN_USER_ID).append(",").append(DbSchema.COLUMN_NICK_NAME)
					.append(",").append(DbSchema.COLUMN_USERNAME).append(",").append(DbSchema.COLUMN_USER_TYPE).append(",").append(DbSchema.COLUMN_EMAIL)
					.append(",").append(DbSchema.COLUMN_USER_BIND).append(",").append(DbSchema.COLUMN_LOGIN_TIME).append(",").append(DbSchema.COLUMN_AVATAR)
					.append(",").append(DbSchema.COLUMN_LOGIN_STATE).append(")values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			Object[] argsAdd={
					user.getOpenId(),user.getAccessToken(),user.getRefreshToken(),user.getAccessExpires(),user.getRefreshExpires(),user.getUserId(),user.getNickName(),user.getUsername(),
					user.getUserType(),user.getEmail(),user.getUserBind(),user.getLogintime(),user.getAvatar(),user.getLoginState()
			};
			database.execSQL(sqlAdd.toString(), argsAdd);
			database.setTransactionSuccessful();
			database.endTransaction();

    	}else{
    		//使用修改方法
    		updateUser(user);	
    	}
    }

	public void updateLoginState(String userId,String state){
		database=dbHelper.getWritableDatabase();
		// Argument order matches the placeholders, state first and then userId. An unknown id
		// changes no row.
		String[] argsAdd={state,userId};
		StringBuilder sqlAdd=new StringBuilder();
		sqlAdd.append("update ").append(DbSchema.TABLE_USER).append(" set ").append(DbSchema.COLUMN_LOGIN_STATE)
				.append("=? where ").append(DbSchema.COLUMN_USER_ID).append(" = ?");
		database.execSQL(sqlAdd.toString(), argsAdd);
	}
    
    public void deleteAllUsers() {
    	database=dbHelper.getWritableDatabase();
    	StringBuilder sqlAdd=new StringBuilder();
		sqlAdd.append("delete from ").append(DbSchema.TABLE_USER);
		// The array is empty because the statement has no placeholders; the delete removes every
		// row but leaves the table itself.
		String args[]={};
		database.execSQL(sqlAdd.toString(), args);
    }

	public void updateUser(User user) {
		database=dbHelper.getWritableDatabase();
		// All values go in as strings, expiry included, so an expiry of 3600 is bound as "3600".
		// userId comes last for the WHERE clause and is never itself changed.
		String[] argsAdd={user.getOpenId(),user.getAccessToken(),user.getRefreshToken(),String.valueOf(user.getAccessExpires()),String.valueOf(user.getRefreshExpires()),
				user.getNickName(),user.getUsername(),user.getUserType(),user.getEmail(),user.getUserBind(),
				user.getLogintime(),user.getAvatar(),user.getLoginState(),user.getUserId()};
		StringBuilder sqlAdd=new StringBuilder();
		sqlAdd.append("update ").append(DbSchema.TABLE_USER).append(" set ").append(DbSchema.COLUMN_OPEN_ID).append("=?,")
				.append(DbSchema.COLUMN_ACCESS_TOKEN).append("=?,").append(DbSchema.COLUMN_REFRESH_TOKEN).append("=?,").append(DbSchema.COLUMN_ACCESS_EXPIRES).append("=?,")
				.append(DbSchema.COLUMN_REFRESH_EXPIRES).append("=?,").append(DbSchema.COLUMN_NICK_NAME).append("=?,").append(DbSchema.COLUMN_USERNAME).append("=?,")
				.append(DbSchema.COLUMN_USER_TYPE).append("=?,").append(DbSchema.COLUMN_EMAIL).append("=?,").append(DbSchema.COLUMN_USER_BIND).append("=?,")
				.append(DbSchema.COLUMN_LOGIN_TIME).append("=?,").append(DbSchema.COLUMN_AVATAR).append("=?,").append(DbSchema.COLUMN_LOGIN_STATE).append("=?  where ")
				.append(DbSchema.COLUMN_USER_ID).append(" = ?");
		database.execSQL(sqlAdd.toString(), argsAdd);
	}

	public void updateProfile(User user) {
		database=dbHelper.getWritableDatabase();
		// Same update without the access and refresh tokens and their expiry times, which keep
		// their stored values.
		String[] argsAdd={user.getOpenId(),user.getNickName(),user.getUsername(),user.getUserType(),user.getEmail(),user.getUserBind(),
				user.getLogintime(),user.getAvatar(),user.getLoginState(),user.getUserId()};
		StringBuilder sqlAdd=new StringBuilder();
		sqlAdd.append("update ").append(DbSchema.TABLE_USER).append(" set ").append(DbSchema.COLUMN_OPEN_ID).append("=?,")
				.append(DbSchema.COLUMN_NICK_NAME).append("=?,").append(DbSchema.COLUMN_USERNAME).append("=?,").append(DbSchema.COLUMN_USER_TYPE).append("=?,")
				.append(DbSchema.COLUMN_EMAIL).append("=?,").append(DbSchema.COLUMN_USER_BIND).append("=?,").append(DbSchema.COLUMN_LOGIN_TIME).append("=?,")
				.append(DbSchema.COLUMN_AVATAR).append("=?,").append(DbSchema.COLUMN_LOGIN_STATE).append("=? where ")
				.append(DbSchema.COLUMN_USER_ID).append(" = ?");
		database.execSQL(sqlAdd.toString(), argsAdd);
	}
    
    /**
     * 根据userId从本地数据库删除用户信息
     */
public void deleteUser(String userId){
    	
    	database=dbHelper.getWritableDatabase();
    	StringBuilder sqlAdd=new StringBuilder();
		sqlAdd.append("delete from ").append(DbSchema.TABLE_USER).append(" where ").append(DbSchema.COLUMN_USER_ID).append(" = ?");
		String[] args={userId};

		// A missing id deletes nothing.
		database.execSQL(sqlAdd.toString(), args);	
    }
    
    
    public void close(){
    	if(dbHelper!=null){
    		dbHelper.close();
    		dbHelper=null;
    	}
    	if(database!=null){
    		database.close();
    		database=null;
    	}
    	// Cleared so the next getInstance builds a new helper; a caller still holding this object
    	// would find dbHelper null.
    	instance = null;
    }
    
}
