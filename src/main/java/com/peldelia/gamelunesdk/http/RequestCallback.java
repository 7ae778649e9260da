package com.peldelia.gamelunesdk.http;

import android.content.Context;
import android.widget.Toast;

import com.peldelia.gamelunesdk.util.ResourceUtil;

/**
 * Receives the answer of one HttpRequest on the thread that made the request.
 */
public abstract class RequestCallback {

    /**
     * @param action the request url
     * @param result the answer's data: a JSON object or a plain string
     * @param time   the answer's time
     */
    public abstract void onSuccess(String action, String result, String time);

    /**
     * @param code  9777 for an error answer of the server (error.res, error.message),
     *              9999 for an HTTP error, -1 when the request could not be made or read
     */
    public abstract void onFailure(String action, int code, HttpRequest.Error error);

    /**
     * The login has expired and could not be refreshed: tells the user. Callers add their own
     * logout.
     */
    protected void onAuthInvalid(Context context) {
        Toast.makeText(context, ResourceUtil.getString(context, "peldelia_login_expired"),
                Toast.LENGTH_LONG).show();
    }
}
