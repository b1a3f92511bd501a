/*
 * Decodes image files into bitmaps rotated by their EXIF orientation and fitted to a target box,
 * and runs bitmaps through a native filter library. Loading goes from a bounds-only decode,
 * through the orientation matrix and getFitRect, to a sampled decode redrawn at the fit size.
 * getFilteredBitmap copies pixels into a direct buffer for the native call and copies its result
 * into a new ARGB_8888 bitmap.
 */
package com.jalbevia.magickplz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import java.nio.ByteBuffer;

public class MagickUtil {
  private static String TAG = MagickUtil.class.getSimpleName();

  static {
    // Runs when the class initialises, before any native method can be called.
    System.loadLibrary("magickplz");
  }

  private static native ByteBuffer nativeGetFilteredImage(ByteBuffer byteBuffer, int width, int height, Bitmap.Config bitmapFormat, String name, boolean isThumb, MagickOutputParams outParams);
  private static native void nativeFreeByteBufferMemory(ByteBuffer buffer);

  /**
   * Returns null when bounds or pixels cannot be decoded; both passes map the image rect through
   * the rotation so aspect and sizes are judged on the upright image.
   */
  public static Bitmap getBitmapFitToAspect(int width, int height, String localPath, boolean isThumbnail) {
	Bitmap bmp = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(localPath, options);
    int nativeWidth = options.outWidth;
    int nativeHeight = options.outHeight;
    if (nativeWidth > 0 && nativeHeight > 0) {
      Log.d(TAG, String.format("Decoded image bounds (%dx%d)", nativeWidth, nativeHeight));
      RectF imageRect = new RectF(0, 0, options.outWidth, options.outHeight);
      Matrix xForm = getXformForImage(localPath);
      if (xForm != null)
    	  xForm.mapRect(imageRect);
      double nativeAspect = imageRect.width() / imageRect.height();
      Rect finalRect = getFitRect(nativeAspect, width, height);

      options = new BitmapFactory.Options();
      double widthRatio = imageRect.width() / finalRect.width();
      if (isThumbnail) {
        // Picks the largest power of two not above widthRatio, at least 1: a ratio of 3.5 gives
        // floor(log2 3.5)=1, so 2; a ratio of 0.5 gives 2^-1, cast to 0, so 1. Non-thumbnail loads
        // keep sample size 1.
        options.inSampleSize = Math.max(1, (int) Math.pow(2.0, Math.floor(Math.log(widthRatio) / Math.log(2))));
      }
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Log.d(TAG, String.format("sample size: %d (from %f)", options.inSampleSize, widthRatio));
      
      bmp = BitmapFactory.decodeFile(localPath, options);
      if (bmp != null) {
        Bitmap.Config config = bmp.getConfig();
        Log.d(TAG, String.format("Subsampled bitmap dimensions: (%dx%d) config: %s", options.outWidth, options.outHeight, config != null ? config.name() : "unknown"));
        imageRect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        if (xForm != null)
      	  xForm.mapRect(imageRect);
        Matrix scaleXForm = new Matrix();
        if (xForm != null) {
          scaleXForm.postConcat(xForm);
          // Rotation moves the rect off the origin, e.g. 90 degrees maps the x range 0..w to
          // -h..0, so the translate brings the image back to start at 0,0.
          scaleXForm.postTranslate(-imageRect.left, -imageRect.top);
        }
        // Scales each axis separately to the fit rect, only when the oriented image is wider than
        // it; a narrower one is drawn unscaled into the fit-sized bitmap.
        if (imageRect.width() > finalRect.width())
          scaleXForm.postScale(finalRect.width() / imageRect.width(), finalRect.height() / imageRect.height());
		    // With no rotation and no scale the decoded bitmap is returned as is.
		    if (!scaleXForm.isIdentity()) {
		      Bitmap tempBmp = Bitmap.createBitmap(finalRect.width(), finalRect.height(), Bitmap.Config.ARGB_8888);
		      Canvas canvas = new Canvas(tempBmp);
		      Paint paint = new Paint();
		      paint.setFilterBitmap(true);
		      canvas.drawBitmap(bmp, scaleXForm, paint);
		      // The sampled decode is recycled once drawn, so callers only hold the redrawn copy.
		      bmp.recycle();
		      bmp = tempBmp;
		    }
      }
    }
    return bmp;
  }

  public static Bitmap getThumbnailFromBitmapPath(String localPath) {
  	Bitmap bmp = null;
    try {
      ExifInterface exif = new ExifInterface(localPath);
      byte[] bytes = exif.getThumbnail();
      if (bytes != null) {
        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Log.d(TAG, String.format("thumbnail (%dx%d)", bmp.getWidth(), bmp.getHeight()));
      }
    } catch (Exception ex) {
      Log.e(TAG, "getThumbnailFromBitmapPath", ex);
    }
    // Falls back to a subsampled decode fitted into 400x400 when the file has no EXIF thumbnail or
    // reading it fails.
    if (bmp == null) {
    	bmp = getBitmapFitToAspect(400, 400, localPath, true);
    }
    return bmp;
  }
  
  public static Matrix getXformForImage(String localPath) {
    Matrix xForm = null;
    try {
      ExifInterface exif = new ExifInterface(localPath);
      // A missing or normal orientation tag, or any read error, yields null.
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      if (orientation != ExifInterface.ORIENTATION_NORMAL)
        xForm = getXformForExifOrientation(orientation);
    } catch (Exception ex) {
      Log.e(TAG, "getXformForImage", ex);
    }
    return xForm;
  }
  
  public static Point getImageDimensions(String localPath) {
  	Point retval = null;
  	BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
  	BitmapFactory.decodeFile(localPath, options);
    Matrix xForm = MagickUtil.getXformForImage(localPath);
    RectF imageRect = new RectF(0, 0, options.outWidth, options.outHeight);
    if (xForm != null)
    	xForm.mapRect(imageRect);
    // The oriented size, so a 90 or 270 degree rotation swaps width and height.
    retval = new Point((int)imageRect.width(), (int)imageRect.height());
  	return retval;
  }

  /**
   * Only the three rotation orientations produce a matrix; every other value, flips included,
   * returns null.
   */
  public static Matrix getXformForExifOrientation(int orientation) {
    Matrix xForm = null;
    int rotation = 0;
    switch(orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotation = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotation = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotation = 270;
        break;
    }

    // TODO: Implement flips? Should we even bother?

    if (rotation != 0) {
      xForm = new Matrix();
      xForm.postRotate(rotation);
    }

    return xForm;
  }

  /**
   * Centres the largest rect of the given aspect in maxWidth by maxHeight: aspect 2.0 in 400x300
   * (aspect 1.33) takes the wider branch, fitHeight round(400/2)=200, top round(100/2)=50, giving
   * Rect(0,50,400,250). Equal aspects take the else branch.
   */
  public static Rect getFitRect(double sizedAspect, int maxWidth, int maxHeight) {
    int fitWidth = maxWidth;
    int fitHeight = maxHeight;
    int leftTranslate = 0;
    int topTranslate = 0;
    double maxAspect = (double) maxWidth / maxHeight;
    if (sizedAspect > maxAspect) {
      // bitmap's wider than our canvas
      fitHeight = (int) Math.round(maxWidth / sizedAspect);
      topTranslate = (int) Math.round((maxHeight - fitHeight) / 2.0);
    } else {
      // bitmap's taller than our canvas
      fitWidth = (int) Math.round(maxHeight * sizedAspect);
      leftTranslate = (int) Math.round((maxWidth - fitWidth) / 2.0);
    }

    Rect rect = new Rect(leftTranslate, topTranslate,
                            leftTranslate + fitWidth,
                            topTranslate + fitHeight);
    return rect;
  }

  public static Bitmap getFilteredBitmap(Bitmap src, String filterString, boolean isThumbnail) {
    Bitmap destBitmap = null;
    
    // Get the source buffer.
    Bitmap.Config config = getBitmapConfig(src);
    int srcWidth = src.getWidth();
    int srcHeight = src.getHeight();
    // Sized from the config, so a 100x100 RGB_565 bitmap needs 100*100*2 = 20000 bytes.
    ByteBuffer buffer = ByteBuffer.allocateDirect(srcWidth * srcHeight * getBytesPerPixel(config));
    src.copyPixelsToBuffer(buffer);

    // Pass it into native magick.
    MagickOutputParams params = new MagickOutputParams();
    ByteBuffer out = nativeGetFilteredImage(buffer, srcWidth, srcHeight, config, filterString, isThumbnail, params);

    // Build a destination Bitmap.
    // This requires an extra memcpy.
    out.rewind();
    // The destination keeps the source's dimensions; params.width and params.height are only
    // logged.
    destBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
    destBitmap.copyPixelsFromBuffer(out);
    
    // Free the data if we're told to.
    if (params.needsFree) {
      Log.d(TAG, "Freeing byte buffer.");
      nativeFreeByteBufferMemory(out);
    }

    Log.d(TAG, String.format("Out params: %dx%d needsFree: %s", params.width, params.height, Boolean.toString(params.needsFree)));
    return destBitmap;
  }
  
  /**
   * A bitmap reporting no config is treated as ARGB_8888.
   */
  private static final Bitmap.Config getBitmapConfig(Bitmap bitmap) {
    return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
  }

  /**
   * Return the number of bytes per pixel for a given bitmap config, computed
   * from the bit count with integer division.
   *
   * @param config Bitmap config.
   * @return Bytes per pixel.
   */
  private static int getBytesPerPixel(Bitmap.Config config) {
    return getBitsPerPixel(config) / 8;
  }

  /**
   * ARGB_8888 and any config not listed fall to the default of 32 bits, i.e. 4 bytes.
   */
  private static int getBitsPerPixel(Bitmap.Config config) {
    switch (config) {
      case RGB_565:
      case ARGB_4444:
        return 16;
      case ALPHA_8:
        return 8;
      default:
        return 32;
    }
  }
  
}
