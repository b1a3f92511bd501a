/*
 * Downloads images by URL on one background thread and keeps the results in a map keyed by URL.
 * loadPicIconInThread queues a download once per URL. The worker fetches and decodes the image,
 * then posts back to the Handler's thread, which stores the bitmap and notifies the delegate.
 * getBitmap reads the map, returning null until that post has run, and onDestroy stops the pool
 * and drops the delegate.
 */
package com.jalbevia.clientplz.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class handles loading external bitmaps in another thread, and tracking them
 * for easy retrieval if necessary.
 * 
 */
public class BitmapLoader {
	
	public interface Delegate {
		public void bitmapLoaded(String url, Bitmap bmp);
	}
	
	/**
	 * Bound to the Looper of the thread that constructs this object, so map stores and delegate
	 * callbacks run on that thread.
	 */
	private final Handler msgHandler = new Handler();
	private Delegate delegate;
	
	private Map<String,Bitmap> bitmaps;
	/**
	 * URLs already queued, checked and updated on the caller's thread; an entry stays even if the
	 * download fails, so that URL is never requested again.
	 */
	private Set<String> bmpLoaded;
	
    private ExecutorService executorService;
	
	public BitmapLoader(Delegate theDelegate) {
		delegate = theDelegate;
		bitmaps = Collections.synchronizedMap(new HashMap<String,Bitmap>());
        bmpLoaded = new HashSet<String>();
        // One worker thread, so downloads run one at a time in the order they were queued.
        executorService = Executors.newFixedThreadPool(1);
	}
	
	public void onDestroy() {
        // Queued downloads still finish and fill the map, but with the delegate null no callback
        // follows; a loadPicIconInThread call after this has its task rejected by the executor.
        executorService.shutdown();
		delegate = null;
	}
	
	public void loadPicIconInThread(String url) {
		// Prevent double loading of the same URL.
		if (!bmpLoaded.contains(url)) {
			bmpLoaded.add(url);
	        Runnable imageLoadRunnable = new Runnable() {
				@Override
				public void run() {
					getIconBitmap(url);
				}
	        };
	        executorService.execute(imageLoadRunnable);
		}
	}
	
	public Bitmap getBitmap(String url) {
		return bitmaps.get(url);
	}
	
	private void getIconBitmap(String url) {
		if (!bitmaps.containsKey(url)) {
			final Bitmap bmp = loadIconBitmap(url);
    		msgHandler.post(new Runnable() {
				@Override
				public void run() {
					// On a failed download bmp is null, so the map gets a null entry and the
					// delegate is passed null.
					bitmaps.put(url, bmp);
					if (delegate != null) {
						delegate.bitmapLoaded(url, bmp);
					}
				}
			});
		}
	}
	
    private Bitmap loadIconBitmap(String url) {
        Bitmap bm = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet httpRequest = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpRequest);

            HttpEntity entity = response.getEntity();
            // Reads the whole response body into memory, and decoding works from that copy.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream instream = bufHttpEntity.getContent();
            bm = BitmapFactory.decodeStream(instream);
        } catch (Exception e) {
        	// Request and connection errors are logged and leave bm null; data that does not
        	// decode also gives null.
        	Log.e("BitmapLoader", "loadImageBitmap", e);
        } finally {
        	httpclient.getConnectionManager().shutdown();
        }
        return bm;
    }
}
