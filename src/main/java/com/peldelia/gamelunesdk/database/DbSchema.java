package com.peldelia.gamelunesdk.database;

/**
 * Table and column names of the SDK database, and the SQL that creates and upgrades it.
 */
public class DbSchema {
	public static final String TABLE_USER = "user";
	public static final String TABLE_OTHER = "other";

	public static final String COLUMN_OPEN_ID = "open_id";
	public static final String COLUMN_ACCESS_TOKEN = "access_token";
	public static final String COLUMN_REFRESH_TOKEN = "refresh_token";
	public static final String COLUMN_ACCESS_EXPIRES = "access_expires";
	public static final String COLUMN_REFRESH_EXPIRES = "refresh_expires";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_NICK_NAME = "nick_name";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_USER_TYPE = "user_type";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_USER_BIND = "user_bind";
	public static final String COLUMN_LOGIN_TIME = "login_time";
	public static final String COLUMN_AVATAR = "avatar";
	public static final String COLUMN_LOGIN_STATE = "login_state";

	public static final String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_OPEN_ID + " VARCHAR(64), "
			+ COLUMN_ACCESS_TOKEN + " VARCHAR(256), "
			+ COLUMN_REFRESH_TOKEN + " VARCHAR(256), "
			+ COLUMN_ACCESS_EXPIRES + " INTEGER, "
			+ COLUMN_REFRESH_EXPIRES + " INTEGER, "
			+ COLUMN_USER_ID + " VARCHAR(32), "
			+ COLUMN_NICK_NAME + " VARCHAR(64), "
			+ COLUMN_USERNAME + " VARCHAR(64), "
			+ COLUMN_USER_TYPE + " VARCHAR(16), "
			+ COLUMN_EMAIL + " VARCHAR(128), "
			+ COLUMN_USER_BIND + " VARCHAR(256), "
			+ COLUMN_LOGIN_TIME + " INTEGER, "
			+ COLUMN_AVATAR + " VARCHAR(256), "
			+ COLUMN_LOGIN_STATE + " VARCHAR(2) DEFAULT 0)";

	private static final String OTHER_COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(64), value TEXT)";

	public static final String CREATE_OTHER_TABLE = "CREATE TABLE " + TABLE_OTHER + OTHER_COLUMNS;

	/**
	 * Run on a database of version 3 or lower before its user table is rebuilt: the rebuild only
	 * touches the user table, so the other table is created here when the old database lacks it.
	 */
	public static final String LEGACY_UPGRADE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_OTHER + OTHER_COLUMNS;
}
