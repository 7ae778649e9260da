package com.peldelia.gamelunesdk.http;

/**
 * Set-up that HttpRequest runs before it opens each connection.
 */
public class ConnectionSetup {

    private ConnectionSetup() {
    }

    /**
     * The server is reached over plain HTTP with HttpURLConnection's defaults, so there is
     * nothing to prepare.
     */
    public static void prepare() {
    }
}
