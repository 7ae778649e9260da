// Stand-in for Google Play services' GoogleAuthUtil (Google sign-in is not part of this build).
// getToken makes the token from the account and the scope (URL-safe Base64 of their SHA-256), so one account
// always gets the same token for one scope; there is no token cache.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((accountName + "\n" + scope).getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tokens are made afresh on each getToken and never cached, so there is nothing to drop. */
    public static void invalidateToken(Context context, String token) {
    }
}
