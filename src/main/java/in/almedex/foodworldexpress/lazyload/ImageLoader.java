/*
 * Shows remote images in ImageViews. DisplayImage records which url each view should show and
 * serves a cached bitmap at once; otherwise it downloads the image on a shared thread, caches it
 * and posts it to the main thread. The cache and the pool are static and shared by every instance,
 * while each instance's own view map decides whether a finished download still belongs to its
 * view.
 */
package in.almedex.foodworldexpress.lazyload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list images off the UI thread and keeps them in a memory cache shared by all lists.
 */
public class ImageLoader {

    /**
     * The limit counts bytes because sizeOf returns each bitmap's byte count. A 200x200 bitmap at
     * 4 bytes a pixel takes 160,000 bytes, so about 26 fit in 4,194,304 before the least recently
     * used are dropped.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    // The url each view should show now; a recycled row's view gets its new url here.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Recorded before the cache check, so a pending download for this view's earlier url no
        // longer matches it.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Clears a recycled view so it does not show its previous image while the download runs.
        imageView.setImageDrawable(null);
        executorService.submit(new Runnable() {
            public void run() {
                final Bitmap loaded = download(url);
                // A failed download caches nothing, so the view stays blank and the next
                // DisplayImage for that url tries again.
                if (loaded == null) {
                    return;
                }
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    public void run() {
                        // A view reused for another row since then keeps that row's image.
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which DisplayImage treats
                // as a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d("ImageLoader", "No image at " + url);
            return null;
        }
    }
}
