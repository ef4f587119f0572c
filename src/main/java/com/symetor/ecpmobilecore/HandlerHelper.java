/*
 * Lazily creates one main-looper Handler for all senders. On dispatch it copies the listener list
 * and calls each listener with mainThread set to true. Senders on any thread go through that
 * handler, and listeners join or leave through the synchronized list.
 */
package com.symetor.ecpmobilecore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide message bus: every message is posted to the main looper after its delay and handed
 * to every registered listener, which filters on {@code msg.what}.
 */
public class HandlerHelper {

    public interface HandlerListener {
        void handleMessage(Message msg, boolean mainThread);
    }

    private static HandlerHelper instance;

    private final List<HandlerListener> listeners = new ArrayList<HandlerListener>();
    private Handler handler;

    public static synchronized HandlerHelper getInstance() {
        if (instance == null)
            instance = new HandlerHelper();
        return instance;
    }

    /**
     * The handler is recreated only when it is missing or bound to another looper, so all sends
     * and removals share one queue.
     */
    private synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    HandlerListener[] snapshot;
                    // Copying the list under the lock lets a listener add or remove listeners,
                    // itself included, during dispatch without a ConcurrentModificationException.
                    synchronized (listeners) {
                        snapshot = listeners.toArray(new HandlerListener[0]);
                    }
                    for (HandlerListener l : snapshot)
                        l.handleMessage(msg, true);
                }
            };
        }
        return handler;
    }

    public void addHandleListener(HandlerListener l) {
        synchronized (listeners) {
            // A duplicate registration is ignored, so a listener gets each message only once.
            if (!listeners.contains(l))
                listeners.add(l);
        }
    }

    public void removeHandleListener(HandlerListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Removes every pending message with this what from every sender, since all senders share the
     * one handler.
     */
    public void removeMessageWhat(boolean mainThread, int what) {
        handler().removeMessages(what);
    }

    public void sendMessage(boolean mainThread, int delay, int what) {
        sendMessage(mainThread, delay, what, 0, 0, null);
    }

    public void sendMessage(boolean mainThread, int delay, int what, Object obj) {
        sendMessage(mainThread, delay, what, 0, 0, obj);
    }

    public void sendMessage(boolean mainThread, int delay, int what, int arg1, int arg2) {
        sendMessage(mainThread, delay, what, arg1, arg2, null);
    }

    /**
     * The delay is in milliseconds; for example, sendMessage(true, 500, what) reaches the
     * listeners about half a second later, on the main thread.
     */
    public void sendMessage(boolean mainThread, int delay, int what, int arg1, int arg2, Object obj) {
        Handler h = handler();
        h.sendMessageDelayed(h.obtainMessage(what, arg1, arg2, obj), delay);
    }
}
