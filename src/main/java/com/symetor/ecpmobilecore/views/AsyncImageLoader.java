/*
 * Downloads pictures on three daemon worker threads and posts each decoded bitmap to the main
 * thread. The view's tag holds the URL last asked for, and a result is applied only if the tag
 * still matches, so a reused view never shows an older picture. Nothing is cached: every call
 * downloads again.
 */
package com.symetor.ecpmobilecore.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures by URL off the main thread and sets them on the view (unless the view has been
 * given another URL meanwhile).
 */
public class AsyncImageLoader {

    private static AsyncImageLoader instance;

    /**
     * Daemon threads do not keep the process alive. At most three downloads run at once, and later
     * ones wait in the pool's queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncImageLoader");
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized AsyncImageLoader getInstance() {
        if (instance == null)
            instance = new AsyncImageLoader();
        return instance;
    }

    public void loadWithView(final String url, final ImageView view) {
        // Set on the calling thread before the download starts, so the latest call for a view
        // wins.
        view.setTag(url);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed download, or a stream that cannot be decoded, gives null and leaves the
                // view unchanged.
                if (bitmap == null)
                    return;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(view.getTag()))
                            view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        // The stream is closed by try-with-resources even when decoding fails.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
