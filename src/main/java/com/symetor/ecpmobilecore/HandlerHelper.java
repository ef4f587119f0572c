package com.symetor.ecpmobilecore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide message bus: every message is posted to the main looper (or a background thread)
 * after its delay and handed to every registered listener, which filters on {@code msg.what}.
 */
public class HandlerHelper {

    public interface HandlerListener {
        void handleMessage(Message msg, boolean mainThread);
    }

    private static HandlerHelper instance;

    private final List<HandlerListener> listeners = new ArrayList<HandlerListener>();
    private Handler mainHandler;
    private Handler backHandler;

    public static synchronized HandlerHelper getInstance() {
        if (instance == null)
            instance = new HandlerHelper();
        return instance;
    }

    private class Dispatcher extends Handler {
        private final boolean mainThread;

        Dispatcher(Looper looper, boolean mainThread) {
            super(looper);
            this.mainThread = mainThread;
        }

        @Override
        public void handleMessage(Message msg) {
            HandlerListener[] snapshot;
            synchronized (listeners) {
                snapshot = listeners.toArray(new HandlerListener[0]);
            }
            for (HandlerListener l : snapshot) {
                boolean still;
                synchronized (listeners) {
                    still = listeners.contains(l);
                }
                if (still)
                    l.handleMessage(msg, mainThread);
            }
        }
    }

    private synchronized Handler handler(boolean mainThread) {
        if (mainThread) {
            if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
                mainHandler = new Dispatcher(Looper.getMainLooper(), true);
            return mainHandler;
        }
        if (backHandler == null) {
            HandlerThread t = new HandlerThread("HandlerHelper");
            t.setDaemon(true);
            t.start();
            backHandler = new Dispatcher(t.getLooper(), false);
        }
        return backHandler;
    }

    public void addHandleListener(HandlerListener l) {
        if (l == null)
            return;
        synchronized (listeners) {
            if (!listeners.contains(l))
                listeners.add(l);
        }
    }

    public void removeHandleListener(HandlerListener l) {
        if (l == null)
            return;
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public void removeMessageWhat(boolean mainThread, int what) {
        handler(mainThread).removeMessages(what);
    }

    public void sendMessage(boolean mainThread, int delay, int what) {
        send(mainThread, delay, what, 0, 0, null);
    }

    public void sendMessage(boolean mainThread, int delay, int what, Object obj) {
        send(mainThread, delay, what, 0, 0, obj);
    }

    public void sendMessage(boolean mainThread, int delay, int what, int arg1, int arg2) {
        send(mainThread, delay, what, arg1, arg2, null);
    }

    public void sendMessage(boolean mainThread, int delay, int what, int arg1, int arg2, Object obj) {
        send(mainThread, delay, what, arg1, arg2, obj);
    }

    private void send(boolean mainThread, int delay, int what, int arg1, int arg2, Object obj) {
        Handler h = handler(mainThread);
        Message msg = h.obtainMessage(what, arg1, arg2, obj);
        h.sendMessageDelayed(msg, delay < 0 ? 0 : delay);
    }
}
