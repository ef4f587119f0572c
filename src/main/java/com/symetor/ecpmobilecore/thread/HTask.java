/*
 * Runs a linked chain of steps. exe starts the head, each step's doTask runs either on a fresh
 * background thread or posted to the main looper, and its return value becomes the next step's
 * argument. Each step reads its successor through next only when it finishes, and the first step
 * always receives null.
 */
package com.symetor.ecpmobilecore.thread;

import android.os.Handler;
import android.os.Looper;

import com.symetor.ecpmobilecore.log.DefalutLogger;

/**
 * A chain of steps: {@link #exe()} runs each step in turn, on a background thread or (with
 * {@code setMainThread(true)}) on the main one, handing each the result of the step before.
 */
public abstract class HTask {

    private HTask next;
    private boolean mainThread;

    public abstract Object doTask(Object param);

    public HTask setMainThread(boolean mainThread) {
        this.mainThread = mainThread;
        return this;
    }

    public HTask addTaskAfter(HTask task) {
        // Replaces any earlier successor and returns this step, not the new one. So
        // a.addTaskAfter(b).addTaskAfter(c) leaves c, not b, after a.
        next = task;
        return this;
    }

    public void exe() {
        run(this, null);
    }

    private static void run(final HTask task, final Object param) {
        if (task == null)
            return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = task.doTask(param);
                } catch (Throwable e) {
                    DefalutLogger.getInstance().OnError("HTask: " + e);
                }
                // Every step, main-thread or not, starts on a new Thread or a new post, so steps
                // never run nested inside one another.
                HTask.run(task.next, result);
            }
        };
        if (task.mainThread)
            new Handler(Looper.getMainLooper()).post(r);
        else
            new Thread(r, "HTask").start();
    }
}
