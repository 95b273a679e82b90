/*
 * Fetches bitmaps over HTTP on a small shared pool and hands them to views on the main thread.
 * download records which URL each view waits for and starts at most one Load per URL. A Load
 * fetches and posts deliver back to the main looper, which caches the bitmap and sets it on every
 * view still waiting for that URL. Because the maps are touched only on the main thread, they take
 * no locks.
 */
package com.norrodor.adverdriver.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews in the background and keeps the decoded bitmaps in a
 * cache of its own. A view gets only the image last requested for it, and purge() drops pending
 * loads and the cache. Must be called on the main thread.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";
    private static final int CACHE_SIZE = 40;

    /**
     * Three daemon threads are shared by every instance; being daemons, they do not keep the
     * process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Default LruCache sizing counts entries, so this holds at most 40 bitmaps, whatever their
     * byte size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(CACHE_SIZE);
    /**
     * The URL each view is waiting for. Weak keys, so views of finished screens are not kept.
     */
    private final Map<ImageView, String> targets = new WeakHashMap<>();
    /**
     * One load per URL, shared by all views waiting for it.
     */
    private final Map<String, Load> loads = new HashMap<>();

    public ImageDownloader() {
    }

    public void download(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (url == null || url.isEmpty()) {
            // Nothing to load; only a load still pending for the view's previous URL is dropped.
            targets.remove(imageView);
            return;
        }
        Bitmap bitmap = cache.get(url);
        if (bitmap != null && !bitmap.isRecycled()) {
            // Clearing the view's pending URL stops an older load from overwriting this image
            // later: a view that waited on A and was then shown cached B is skipped when A
            // arrives.
            targets.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        targets.put(imageView, url);
        // A second view asking for a URL that is already loading only joins the wait.
        if (!loads.containsKey(url)) {
            Load load = new Load(url);
            loads.put(url, load);
            load.future = EXECUTOR.submit(load);
        }
    }

    /**
     * Cancels pending loads, forgets the waiting views and empties the cache.
     */
    public void purge() {
        for (Load load : loads.values()) {
            if (load.future != null) {
                // Interrupts the worker; fetch checks the flag between reads.
                load.future.cancel(true);
            }
        }
        loads.clear();
        targets.clear();
        cache.evictAll();
    }

    private void deliver(Load load, Bitmap bitmap) {
        // A load that was purged or replaced in the meantime is ignored.
        String url = load.url;
        // Identity check: after purge the same URL may have a new Load, and only that one may
        // deliver.
        if (loads.get(url) != load) {
            return;
        }
        // Removed even on failure, so the next download of this URL retries.
        loads.remove(url);
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
        // Views are collected first because removing from a WeakHashMap while iterating its
        // entries would break the iteration.
        List<ImageView> views = new ArrayList<>();
        for (Map.Entry<ImageView, String> entry : targets.entrySet()) {
            if (url.equals(entry.getValue())) {
                views.add(entry.getKey());
            }
        }
        for (ImageView view : views) {
            targets.remove(view);
            // A failed load leaves the views' current images as they are.
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    private final class Load implements Runnable {

        final String url;
        Future<?> future;

        Load(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            final Bitmap bitmap = fetch(url);
            // The result goes to the main thread, where the maps are touched.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(Load.this, bitmap);
                }
            });
        }
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 s to connect and 20 s between reads; a stalled server ends in an
            // IOException, which returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The flag is set by cancel(true) from purge; the partial body is discarded.
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    bytes.write(buffer, 0, read);
                }
                byte[] data = bytes.toByteArray();
                // decodeByteArray returns null for data that is not an image, which deliver treats
                // as a failure.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "loading " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
