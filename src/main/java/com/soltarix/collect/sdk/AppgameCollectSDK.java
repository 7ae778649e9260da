/*
 * Collects analytics events. initSDK stores the config, which collectData requires before it
 * builds a SignedPayload from the action, its Bundle, device info and device state. collectData
 * then queues the signed JSON for posting. Posts run on one daemon thread, one event at a time, in
 * the order they were queued. A failed post or a non-2xx answer is only logged; it is never thrown
 * to the caller or retried.
 */
package com.soltarix.collect.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.soltarix.collect.constant.AppgameCollectAction;
import com.soltarix.collect.exception.AppgameException;
import com.soltarix.collect.model.AppgameCollectSDKConfig;
import com.soltarix.collect.model.DeviceInfo;
import com.soltarix.collect.model.DeviceState;
import com.soltarix.collect.model.SignedPayload;
import com.soltarix.collect.support.SdkLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 统计SDK入口: builds a signed event from the device data, the config and the action's Bundle,
 * and posts it to the collect URL on one background thread, in the order collected.
 */
public final class AppgameCollectSDK
{
    /** The collect URL is read from this system property on each event. */
    private static final String URL_PROPERTY = "soltarix.collect.url";
    private static final String DEFAULT_URL = "http://collect.sdkserver.example/collect";

    private static AppgameCollectSDK INSTANCE = null;
    /**
     * Monitor for the lazy creation in getInstance. The empty array serves only as the lock
     * object.
     */
    private static Object[] LOCK = {};

    private AppgameCollectSDKConfig config = null;
    /**
     * A single thread means posts never overlap and keep collect order. Because it is a daemon
     * thread, it does not keep the process alive while posts are still queued.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AppgameCollectSDK-sender");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static AppgameCollectSDK getInstance()
    {
        synchronized(LOCK)
        {
            if(INSTANCE == null)
            {
                INSTANCE = new AppgameCollectSDK();
            }
        }
        return INSTANCE;
    }

    private AppgameCollectSDK(){}

    public final void initSDK(Activity activity, AppgameCollectSDKConfig config)
    {
        // Can be called again to replace the config. Events already built keep the body they were
        // built with.
        this.config = config;
    }

    /**
     * Builds the event on the calling thread and queues the post. Throws when initSDK has not
     * run or the event gives nothing to send.
     */
    public final void collectData(Activity activity, AppgameCollectAction action, Bundle bundle) throws AppgameException
    {
        if(config == null)
        {
            throw new AppgameException("AppgameCollectSDK is not initialised; call initSDK first");
        }
        // Device info and state are gathered on the calling thread, so each event reflects the
        // moment it was collected, not the moment it is posted.
        SignedPayload payload = new SignedPayload(activity, action, bundle,
                DeviceInfo.getInstance().load(activity), DeviceState.getInstance().refresh(activity), config);
        final String body = payload.toSignedJson();
        if(TextUtils.isEmpty(body))
        {
            throw new AppgameException("nothing to send for " + action.getActionString());
        }
        // The URL is fixed when the event is queued, so changing the property later affects only
        // later events.
        final String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                post(url, body);
            }
        });
    }

    private static void post(String url, String body)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes("UTF-8");
            // Fixed-length streaming sends the exact byte count as Content-Length without
            // buffering the body. The length must be the UTF-8 byte count, not the string's
            // character count.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
            int code = conn.getResponseCode();
            // The response body is opened and closed without being read. For 4xx and 5xx codes
            // getInputStream would throw, so the error stream is used instead.
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if(is != null)
            {
                is.close();
            }
            // Any code outside 200 to 299, such as 302 or 500, is logged as an error.
            if(code / 100 != 2)
            {
                SdkLog.logError("collect post answered " + code);
            }
        }
        catch (Exception e)
        {
            // Timeouts (15 s each for connect and read) and IO errors end up here, and the event
            // is dropped.
            SdkLog.logError("collect post failed: " + e);
        }
        finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
