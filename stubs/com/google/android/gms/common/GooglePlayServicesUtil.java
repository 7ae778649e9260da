// Stand-in for Google Play services' GooglePlayServicesUtil (Google sign-in is not part of this build).
// The stand-in sign-in (AccountPicker, GoogleAuthUtil) is always there, so availability is always SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No status but SUCCESS is ever reported, so no error here can be mended by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (status " + errorCode + ")")
                .create();
    }
}
