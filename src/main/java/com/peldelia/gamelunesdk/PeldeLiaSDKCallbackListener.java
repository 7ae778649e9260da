package com.peldelia.gamelunesdk;

/**
 * The game's callback for SDK results: the code names the result (1 login, 2 pay, 3 logout, 9 user info).
 */
public interface PeldeLiaSDKCallbackListener {
    void callback(int code, String result);
}
