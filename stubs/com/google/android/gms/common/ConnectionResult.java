// Stand-in for Google Play services' ConnectionResult (Google sign-in is not part of this build): status codes.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
