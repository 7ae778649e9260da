/*
 * Tests UserDao against a real SQLite file: upsert by user id, latest user by login time,
 * login-state updates, deletion, and upgrades from schema versions 3 and 4. freshDao drops the
 * static singleton so each test's getInstance opens the database anew, and closeDao closes it
 * afterward. For the upgrade tests, oldDatabase first writes a file at DatabaseHelper's path and
 * stamps it with an old version, so opening the DAO runs the helper's upgrade on it.
 */
package com.peldelia.gamelunesdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.user.UserDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {
    /**
     * The version 4 user table has no login-state column; the upgrade test expects kept rows to
     * read back login state "0" afterward.
     */
    private static final String OLD_COLUMNS = "_id integer primary key autoincrement, open_id varchar(64), "
            + "access_token varchar(256), refresh_token varchar(256), access_expires integer, "
            + "refresh_expires integer, user_id varchar(32), nick_name varchar(64), username varchar(64), "
            + "user_type varchar(16), email varchar(128), user_bind varchar(256), login_time integer, "
            + "avatar varchar(256)";

    private final Context context = RuntimeEnvironment.getApplication();
    private UserDao dao;

    @Before
    public void freshDao() {
        // Without this, getInstance would hand back the previous test's DAO, which closeDao has
        // already closed.
        UserDao.instance = null;
    }

    @After
    public void closeDao() {
        if (dao != null) {
            dao.close();
        }
    }

    @Test
    public void savesUpdatesFindsLatestAndDeletesUsers() {
        dao = UserDao.getInstance(context);
        dao.saveUser(user("1", "first", "100"));
        dao.saveUser(user("2", "second", "200"));
        // Latest is decided by login time: user 2 saved with "200" beats user 1 with "100".
        assertEquals("2", dao.getLatestUser().getUserId());

        // Saving an existing user id updates that row instead of adding one. Its new login time of
        // "300" makes user 1 the latest again.
        dao.saveUser(user("1", "renamed", "300"));
        assertEquals("renamed", dao.getUserById("1").getNickName());
        User latest = dao.getLatestUser();
        assertEquals("1", latest.getUserId());
        assertEquals("acc1", latest.getAccessToken());
        // The access token and the 1800 expiry come from the user() helper's derived values for id
        // "1".
        assertEquals(1800L, latest.getAccessExpires());

        // Only the named user changes: user 2 keeps the "1" it was saved with.
        dao.updateLoginState("1", "0");
        assertEquals("0", dao.getUserById("1").getLoginState());
        assertEquals("1", dao.getUserById("2").getLoginState());

        dao.deleteUser("1");
        assertNull(dao.getUserById("1"));
        // With user 1 gone, user 2 (login time "200") is the latest again.
        assertEquals("2", dao.getLatestUser().getUserId());
    }

    @Test
    public void upgradeFromVersion4AddsLoginStateAndKeepsUsers() {
        // The inserted row lacks login state and most token columns. After upgrade its id and
        // nickname survive, and its login state reads "0".
        oldDatabase(4, "create table user (" + OLD_COLUMNS + ")",
                "create table other (_id integer primary key autoincrement, name varchar(64), value text)",
                "insert into user (open_id, user_id, nick_name, login_time) values ('o7', '7', 'kept', 700)");
        dao = UserDao.getInstance(context);
        User kept = dao.getLatestUser();
        assertEquals("7", kept.getUserId());
        assertEquals("kept", kept.getNickName());
        assertEquals("0", kept.getLoginState());
    }

    @Test
    public void upgradeFromVersion3RebuildsTheUserTable() {
        // A version 3 table is not migrated: after the upgrade the old row is gone. A user saved
        // afterward reads back the helper's login state of "1".
        oldDatabase(3, "create table user (_id integer primary key autoincrement, open_id varchar(64), "
                        + "user_id varchar(32), nick_name varchar(64), login_time integer)",
                "insert into user (open_id, user_id, nick_name, login_time) values ('o7', '7', 'old', 700)");
        dao = UserDao.getInstance(context);
        assertNull(dao.getLatestUser());
        dao.saveUser(user("8", "new", "800"));
        assertEquals("1", dao.getLatestUser().getLoginState());
    }

    private void oldDatabase(int version, String... statements) {
        // Using DatabaseHelper.databaseName makes the DAO open this very file. mkdirs is needed
        // because a fresh test app may have no databases directory yet.
        File file = context.getDatabasePath(DatabaseHelper.databaseName);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        // The version stamp is what makes the helper treat the file as old and run its upgrade
        // once the DAO opens it.
        db.setVersion(version);
        db.close();
    }

    private static User user(String userId, String nickName, String loginTime) {
        return new User("open" + userId, "acc" + userId, "ref" + userId, 1800L, 3600L, userId, nickName,
                "name" + userId, "Account", userId + "@example.com", "", loginTime, "", "1");
    }
}
