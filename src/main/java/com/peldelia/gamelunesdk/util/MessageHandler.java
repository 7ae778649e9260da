/*
 * Wraps a Handler that forwards each message to an optional Handler.Callback held through a weak
 * reference. Messages posted with send or through getHandler reach the callback on the thread of
 * the Looper the handler was created on. With no callback, or once the weak reference is cleared,
 * messages are dropped.
 */
package com.peldelia.gamelunesdk.util;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public class MessageHandler {

    @Nullable
    private final Handler.Callback callback;
    private final Handler handler;
    private final RunnableHolder keeper = new RunnableHolder(null);

    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so these
     * constructors must run on a thread that has one.
     */
    public MessageHandler() {
        this.callback = null;
        this.handler = new CallbackHandler();
    }

    public MessageHandler(@Nullable Handler.Callback callback) {
        this.callback = callback;
        this.handler = new CallbackHandler(new WeakReference<Handler.Callback>(callback));
    }

    public Handler getHandler() {
        return this.handler;
    }

    public final boolean send(Message message) {
        return this.handler.sendMessage(message);
    }

    static class RunnableHolder {
        @Nullable
        Runnable runnable;

        public RunnableHolder(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    private static class CallbackHandler extends Handler {
        private final WeakReference<Callback> callbackRef;

        CallbackHandler() {
            this.callbackRef = null;
        }

        CallbackHandler(WeakReference<Callback> callbackRef) {
            this.callbackRef = callbackRef;
        }

        public void handleMessage(Message message) {
            // Null only after the no-argument constructor, where every message is ignored.
            if (this.callbackRef == null) {
                return;
            }
            Callback callback = this.callbackRef.get();
            if (callback == null) {
                return;
            }
            callback.handleMessage(message);
        }
    }
}
