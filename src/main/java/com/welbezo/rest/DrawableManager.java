/*
 * Downloads images over HTTP and caches each decoded Drawable in memory, keyed by URL.
 * fetchDrawable does the blocking work: it returns a cached entry if there is one, and otherwise
 * reads the whole response through fetch, decodes it and caches only non-null results.
 * fetchDrawableOnThread runs fetchDrawable on a new thread and hands the result to a Handler,
 * which sets it as the ImageView background on the thread that created the Handler.
 */
package com.welbezo.rest;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.welbezo.service.logs.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Class for image download service.
 *
 */
public class DrawableManager {
    /**
     * Entries are only ever added, never removed, so a decoded image stays in memory for the life
     * of this manager.
     */
    private final Map<String, Drawable> drawableMap;

    /**
     * DrawableManager constructor
     */
    public DrawableManager() {
        // Written by the download threads and read on the UI thread, so access is synchronized.
        drawableMap = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Method fetches drawables from server.
     *
     * @param urlString Thumbnail URL.
     * @return Drawable downloaded
     */
    public Drawable fetchDrawable(String urlString) {
        Drawable drawable = null;
        // A null URL returns null at once, with no download and no cache entry.
        if (null == urlString)
            return drawable;
        Log.d("ImgDown", "Fetch img from url "+urlString);
        // A cache hit skips the network entirely.
        if (drawableMap.containsKey(urlString)) {
            drawable = drawableMap.get(urlString);
            return drawable;
        }

        Log.d(this.getClass().getSimpleName(), "image url:" + urlString);
        try {
            InputStream is = fetch(urlString);

            Log.d("ImgDown", "Image from input stream " + is);
            // createFromStream yields null when the bytes do not decode as an image; that null is
            // returned but not cached, so a later call for the same URL downloads again.
            drawable = Drawable.createFromStream(is, "src");

            Log.d("ImgDown", "Drawable download from server is "+drawable);
            if (null != drawable) {
                drawableMap.put(urlString, drawable);
                Log.d(this.getClass().getSimpleName(),"got a thumbnail drawable: " + drawable.getBounds() + ", "
                        + drawable.getIntrinsicHeight() + "," + drawable.getIntrinsicWidth() + ", "
                        + drawable.getMinimumHeight() + "," + drawable.getMinimumWidth());
            } else {
                Log.w(this.getClass().getSimpleName(), "could not get thumbnail");
            }

        } catch (MalformedURLException e) {
            // Network and URL failures are logged and end with drawable still null, so callers get
            // null rather than an exception.
            Log.e(this.getClass().getSimpleName(),"fetchDrawable failed", e);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(),"fetchDrawable failed", e);
        }

        return drawable;
    }

    /**
     * Method fetches images async using threads.
     *
     * @param urlString Image URL to download.
     * @param imageView Image view on current activity.
     */
    public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
        Log.d("ImgDown", "Download image on thread "+urlString);
        // A cached image is shown immediately, but the download thread below still starts;
        // fetchDrawable then returns the cached value and it is set a second time.
        if (drawableMap.containsKey(urlString)) {
            imageView.setBackground(drawableMap.get(urlString));
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.d("ImgDown", "Image downloaded from server");
                imageView.setBackground((Drawable) message.obj);
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = fetchDrawable(urlString);
                // A null result is still posted, and setBackground(null) then clears the view's
                // background.
                Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        try {
            HttpResponse response = httpClient.execute(request);
            // The body is returned whatever the HTTP status, read whole so the client can be shut down.
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } finally {
            // Runs on success and on failure alike, releasing the connections of the client
            // created for this single call.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
