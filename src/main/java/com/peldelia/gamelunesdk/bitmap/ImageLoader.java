/*
 * Loads bitmaps for ImageViews from memory, then a disk file, then the network, on a pool of five
 * threads. display records in viewUrls which URL each view currently wants, then either shows a
 * cached bitmap at once or starts a LoadTask; pendingTasks keeps at most one pending task per URL.
 * A finished task caches the bitmap and posts a DisplayTask to the UI thread for each view still
 * mapped to that URL. DisplayTask drops the result if the view has since been given another URL.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private ExecutorService executor;
    private MemoryCache memoryCache;
    private ImageConfig diskCache;
    /**
     * Weakly keyed, so views that are otherwise unreachable drop out; a view mapped twice keeps
     * only its latest URL. Iterating the synchronized map requires holding its own lock, as run
     * does.
     */
    private Map<ImageView, String> viewUrls = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    private List<LoadTask> pendingTasks = new ArrayList<LoadTask>();

    class LoadTask implements Runnable {
        private String url;
        private ImageView view;

        LoadTask(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }

        public String getUrl() {
            return url;
        }

        public void run() {
            // startLoad starts no second task for a URL that is loading, so this one loads while
            // any view still wants the URL and shows the bitmap in each of them.
            if (viewUrls.containsValue(url)) {
                Bitmap bitmap = loadBitmap(url);
                // A null bitmap is stored too; MemoryCache.get then yields null for it, so a later
                // display call for the URL loads again.
                memoryCache.put(url, bitmap);
                synchronized (viewUrls) {
                    for (Map.Entry<ImageView, String> entry : viewUrls.entrySet()) {
                        if (url.equals(entry.getValue())) {
                            DisplayTask displayTask = new DisplayTask(bitmap, entry.getKey(), url);
                            // The view's context is cast to Activity to reach its UI thread, so
                            // views handed to display must belong to an Activity.
                            Activity activity = (Activity) entry.getKey().getContext();
                            activity.runOnUiThread(displayTask);
                        }
                    }
                }
            }
            // Runs whether or not a view still wanted the URL, so the same URL can be loaded again
            // later.
            removeTask(this);
        }
    }

    public ImageLoader(Context context, MemoryCache memoryCache,
                       ImageConfig diskCache) {
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        executor = Executors.newFixedThreadPool(5);
    }

    private void removeTask(LoadTask task) {
        synchronized (pendingTasks) {
            pendingTasks.remove(task);
        }
    }

    private void startLoad(String url, ImageView view) {
        // A URL with a pending task gets no second one; the running task reaches this view too
        // through viewUrls.
        if (isLoading(url)) {
            return;
        }

        LoadTask task = new LoadTask(url, view);
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }

        executor.execute(task);
    }

    private boolean isLoading(String url) {
        if (url == null) {
            return false;
        }
        synchronized (pendingTasks) {
            for (int i = 0, size = pendingTasks.size(); i < size; i++) {
                LoadTask task = pendingTasks.get(i);
                if (task != null && task.getUrl().equals(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Bitmap loadBitmap(String url) {
        // A decodable file from an earlier download is used before any network request; otherwise
        // download writes into that same file.
        File f = diskCache.getFile(url);
        Bitmap b = ImageDownloader.decodeFile(f);
        if (b != null) {
            return b;
        }
        return ImageDownloader.download(url, f);

    }

    private boolean isStale(ImageView view, String url) {
        String currentUrl = viewUrls.get(view);
        // True when the view is gone from the map, or was rebound to a different URL while the
        // load ran, as with a reused list row.
        return ((currentUrl == null) || !currentUrl.equals(url));
    }

    /**
     * Returns the cached bitmap, or null when a background load was started instead. The mapping
     * is recorded first so the finished task can find this view.
     */
    public Bitmap display(ImageView view, String url) {
        viewUrls.put(view, url);
        Bitmap cache = memoryCache.get(url);
        if (cache != null) {
            view.setImageBitmap(cache);
        } else {
            startLoad(url, view);
        }
        return cache;
    }

    class DisplayTask implements Runnable {
        private Bitmap bitmap;
        private ImageView view;
        private String url;

        public DisplayTask(Bitmap bitmap, ImageView view, String url) {
            this.bitmap = bitmap;
            this.view = view;
            this.url = url;
        }

        public void run() {
            if (isStale(view, url)) {
                return;
            }
            // A failed load leaves whatever the view showed before.
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
