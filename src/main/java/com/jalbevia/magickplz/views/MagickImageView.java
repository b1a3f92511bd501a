/*
 * Shows an image file scaled to fit the view, optionally passed through a native filter.
 * setImageFile loads an EXIF thumbnail at once on the calling thread; each size change queues a
 * full decode at the view's size on a single-thread executor, whose result the handler swaps in
 * and, when a filter is set, queues for filtering. Because that executor runs decoding, filtering
 * and recycling in queue order, a bitmap handed to a filter task is recycled only after it.
 * filterQueueCount lets the listener hear when filtering starts and stops.
 */
package com.jalbevia.magickplz.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jalbevia.magickplz.MagickUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MagickImageView extends View {
  private static String TAG = MagickImageView.class.getSimpleName();

  private static final int MSG_OPTIONS = 1;
  
  private static final int MSG_RESIZED_BITMAP = MSG_OPTIONS + 1;
  
  private static final int MSG_FILTERED_BITMAP = MSG_OPTIONS + 2;

  /**
   * Created with no looper argument, so it handles messages on the thread that constructed the
   * view; worker results reach the fields only through it.
   */
  private final Handler bitmapHandler = new Handler() {
  	
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MSG_OPTIONS:
        bitmapOptions = (BitmapFactory.Options) msg.obj;
        break;
        
      case MSG_RESIZED_BITMAP:
        // A failed decode keeps the bitmap already shown.
        if (msg.obj != null) {
          if (bitmap != null)
            recycleAfterQueuedTasks(bitmap);
          bitmap = (Bitmap) msg.obj;
        }
        bitmapOptions = null;
        invalidate();
        // Marks the display bitmap ready for filtering, even when the decode failed and the old
        // bitmap stays.
        bitmapIsResized = true;
	      if (filterString != null && filterString.length() > 0) {
		      generateFilteredDisplayBitmap(bitmap);
	      }
	      break;
        
      case MSG_FILTERED_BITMAP:
        // Recycled directly rather than via the executor, since filter tasks read only the
        // unfiltered bitmap.
        if (filteredBitmap != null)
  		    filteredBitmap.recycle();
  		  filteredBitmap = (Bitmap) msg.obj;
  		  // A result that arrives after the filter was cleared is not shown.
  		  if (filterString == null && filteredBitmap != null) {
  		    filteredBitmap.recycle();
  		    filteredBitmap = null;
  		  }
  		  invalidate();
  		  // Only the result that brings the count to zero signals the listener to stop.
  		  if (--filterQueueCount == 0 && activityListener != null)
  			  activityListener.onFilterActivityStopped();
  		  break;
      }
    }
  };

  protected String imagePath = null;
  
  protected Matrix orientXForm = null;
  
  /**
   * Only set from MSG_OPTIONS; held so a newer resize can cancel that decode.
   */
  protected BitmapFactory.Options bitmapOptions = null;
  
  protected Bitmap bitmap = null;
  
  protected Bitmap filteredBitmap = null;
  
  protected String filterString = null;
  
  /**
   * Gates setFilterString: until it is true, filtering waits for the resized bitmap to arrive in
   * the handler.
   */
  protected boolean bitmapIsResized = false;
  
  /**
   * Incremented as each filter task is queued and decremented as each result is handled.
   */
  protected int filterQueueCount = 0;
  
  protected FilterActivityListener activityListener = null;

  /**
   * Single thread, so queued tasks run one at a time in order.
   */
  protected ExecutorService executor = Executors.newSingleThreadExecutor();
  
  public MagickImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawARGB(0, 0, 0, 0);
    Bitmap drawBitmap = filteredBitmap != null ? filteredBitmap : bitmap;
    if (drawBitmap != null) {
    	canvas.save();
    	try {
    		int bmpWidth = drawBitmap.getWidth();
    		int bmpHeight = drawBitmap.getHeight();
    		double bmpAspect = (double) bmpWidth / bmpHeight;
        // For a 200x100 bitmap in a 400x400 view the fit rect is (0,100,400,300), giving scale 2
        // on both axes and a translate of 0,100.
        Rect dstRect = MagickUtil.getFitRect(bmpAspect, getWidth(), getHeight());
        Matrix drawXForm = new Matrix();
            
        drawXForm.postScale((float)dstRect.width() / bmpWidth, (float)dstRect.height() / bmpHeight);
        drawXForm.postTranslate(dstRect.left, dstRect.top);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setDither(true);
    		canvas.drawBitmap(drawBitmap, drawXForm, paint);
    	} catch (Exception ex) {
    		Log.e(TAG, "onDraw", ex);
    	} finally {
    		canvas.restore();
    	}
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
  	super.onSizeChanged(w, h, oldw, oldh);
  	Log.d(TAG, String.format("onSizeChanged: w:%d h:%d, oldw:%d, oldh:%d", w, h, oldw, oldh));
    // Every size change queues a fresh decode of imagePath at the new size.
    generateResizedDisplayBitmap(w, h);
  }
  
  /**
   * The fields still point at the bitmaps afterwards; the unfiltered one is recycled once the
   * tasks already queued are done with it.
   */
  public void recycleBitmaps() {
    if (bitmap != null)
      recycleAfterQueuedTasks(bitmap);
    if (filteredBitmap != null)
      filteredBitmap.recycle();
  }
  
  public void setActivityListener(FilterActivityListener listener) {
	  activityListener = listener;
  }

  public void setImageFile(String path) {
  	try {
    	// Stays true when an earlier bitmap is replaced, so a filter change can apply to the new
    	// thumbnail right away.
    	bitmapIsResized = false;
    	if (bitmap != null) {
    		recycleAfterQueuedTasks(bitmap);
    		bitmapIsResized = true;
    	}
    	bitmap = MagickUtil.getThumbnailFromBitmapPath(path);
      orientXForm = MagickUtil.getXformForImage(path);
      if (orientXForm != null && bitmap != null) {
          // Rotates the thumbnail upright; the unrotated copy was never handed to a task, so it is
          // recycled immediately.
          Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientXForm, true);
          bitmap.recycle();
          bitmap = temp;
      }
      imagePath = path;
      invalidate();
      if (filterString != null && filterString.length() > 0) {
	      generateFilteredDisplayBitmap(bitmap);
      }
  	} catch (Exception ex) {
  		Log.e(TAG, "setImageFile", ex);
  	}
    Log.d(TAG, String.format("setImageFile called on %s.", path));
  }
  
  public void setFilterString(String filter) {
    // Reference check first; equals below catches an equal string in a new instance, so the same
    // filter is not rerun.
    if (filter != filterString) {
    	if (filter == null || filter.length() == 0) {
    		filterString = null;
    		if (filteredBitmap != null) {
    			filteredBitmap.recycle();
    			filteredBitmap = null;
    		}
    		invalidate();
    	} else if (!filter.equals(filterString)) {
        filterString = filter;
        if (bitmapIsResized)
		      generateFilteredDisplayBitmap(bitmap);
    	}
    }
  }
  
  public String getFilterString() {
  	return filterString;
  }
  
  private void generateFilteredDisplayBitmap(final Bitmap srcBitmap) {
  	if (srcBitmap != null) {
  		// Only the 0 to 1 transition tells the listener work has started.
  		if (filterQueueCount++ == 0 && activityListener != null) {
  			activityListener.onFilterActivityStarted();
  		}
  		// Captured now so a later setFilterString does not change this task's filter.
  		final String filter = filterString;
      executor.execute(new Runnable() {
        public void run() {
        	Bitmap bmp = MagickUtil.getFilteredBitmap(srcBitmap, filter, false);
        	// Sent even when filtering fails, so the queue count still drops.
      		Message msg = bitmapHandler.obtainMessage(MSG_FILTERED_BITMAP, bmp);
      		bitmapHandler.sendMessage(msg);
        }
      });
  	}
  }
  
  /**
   * Recycles on the executor, after every task already queued, so a filter still reading the
   * bitmap never finds it recycled.
   */
  private void recycleAfterQueuedTasks(final Bitmap old) {
    executor.execute(new Runnable() {
      public void run() {
        old.recycle();
      }
    });
  }
  
  private void generateResizedDisplayBitmap(final int w, final int h) {
    // Cancels a decode whose options arrived through MSG_OPTIONS, unless already cancelled.
    if (bitmapOptions != null && !bitmapOptions.mCancel) {
      bitmapOptions.requestCancelDecode();
      bitmapOptions = null;
    }
		
    // Captured when queued; the decode may run after imagePath changes.
    final String path = imagePath;
    executor.execute(new Runnable() {
      public void run() {
      	// Create bitmap.
        Bitmap newBitmap = MagickUtil.getBitmapFitToAspect(w, h, path, true);
        if (newBitmap != null) {
          Log.d(TAG, String.format("Sending %dx%d image to handler", newBitmap.getWidth(), newBitmap.getHeight()));
        } else {
          Log.d(TAG, String.format("Could not decode or resize image at %s", path));
        }
        // Send the result to the UI thread.
        Message bmpMsg = bitmapHandler.obtainMessage(MSG_RESIZED_BITMAP, newBitmap);
        bitmapHandler.sendMessage(bmpMsg);
      }
    });
  }
  
  /**
   * Started fires when filterQueueCount leaves zero, stopped when it returns there.
   */
  public interface FilterActivityListener {
  	public void onFilterActivityStarted();
  	public void onFilterActivityStopped();
  }
}
