/*
 * Fetches a picture over HTTP on a new thread, decodes it, stores it in a process-wide map by key,
 * and passes it to the callback on the main thread. A key that is already stored is served at
 * once, without a download.
 */
package com.fendetia.facesdk.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a picture from a URL off the main thread and hands it to the callback on the main thread;
 * pictures are kept in memory by key.
 */
public class AsyncBitmapLoader {
    /**
     * Shared by all loaders and written from download threads, hence the locking; entries are
     * never removed.
     */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    public void loadBitmap(final Activity activity, final String key, final ImageView imageView, final String url, final ImageCallBack callBack) {
        Bitmap cached;
        synchronized (CACHE) {
            cached = CACHE.get(key);
        }
        if (cached != null) {
            // A hit calls back synchronously, on the caller's thread.
            callBack.imageLoad(imageView, cached);
            return;
        }
        // Each miss starts its own thread, so two loads of one key both download and the later put
        // wins.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    final Bitmap bitmap;
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        conn.disconnect();
                    }
                    if (bitmap == null) {
                        // If the data cannot be decoded, or any exception is caught below, the
                        // callback is never called.
                        return;
                    }
                    synchronized (CACHE) {
                        CACHE.put(key, bitmap);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack.imageLoad(imageView, bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public interface ImageCallBack {
        void imageLoad(ImageView imageView, Bitmap bitmap);
    }
}
