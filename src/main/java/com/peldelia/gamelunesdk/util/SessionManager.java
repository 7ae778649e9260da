package com.peldelia.gamelunesdk.util;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.pojo.GLInitParam;

/**
 * The current session: the logged-in user and the game's init parameters.
 */
public class SessionManager {
    private static SessionManager instance;
    private User user = new User();

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The logged-in user, or an empty user when nobody is logged in.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user == null ? new User() : user;
    }

    /**
     * The init parameters that PeldeLiaSDK.GLInit loaded.
     */
    public GLInitParam getGame() {
        return GLInitParam.getInstance(null);
    }

    /**
     * Ends the session: the user is forgotten.
     */
    public void clear() {
        user = new User();
    }

    /**
     * Marks the access token as expired so the next request refreshes it first.
     */
    public void invalidateAccessToken() {
        user.setAccessExpires(0);
    }

    public String getSessionInfo() {
        return "user=" + user + ",\n game=" + getGame();
    }
}
