/*
 * A horizontal or vertical strip of image thumbnails, one per entry in a static filter table, that
 * the user taps to pick an effect. Setting a source path resets state and reads the image
 * dimensions; onMeasure then derives the thumbnail size from the image's aspect ratio and starts a
 * ThumbnailGenerator. That generator decodes a scaled source and filters it on one background
 * thread, reporting back through a Handler. onDraw paints whatever thumbnails exist so far, a
 * highlight around the selected one, and text and index markers along the edges. setOrientation
 * and setDisplayMetrics must run before measuring, because padding, text size and the highlight
 * width depend on them.
 */
package com.jalbevia.rangefinder.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jalbevia.clientplz.data.FilterData;
import com.jalbevia.magickplz.MagickUtil;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EffectsSelectionView extends View {   
    private static final String TAG = "MagickEffectsSelectionView";
    
    /**
     * Message codes for bmpHandler: a new scaled source bitmap from a generator, a redraw after a
     * thumbnail is added, and a layout request.
     */
    private static final int MSG_SETSOURCE =   1;
    private static final int MSG_INVALIDATE =  2;
    private static final int MSG_LAYOUT =      3;
    
    public interface EffectsSelectionListener {
        void onEffectSelected(FilterData filter);
    }
    
    public enum Orientation {HORIZONTAL, VERTICAL}
    
    /**
     * Created with no Looper argument, so it binds to the thread that builds the view, and worker
     * results are applied on that thread.
     */
    private Handler bmpHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch( msg.what ) {
                case MSG_SETSOURCE:
                    GeneratorMsgData msgData = (GeneratorMsgData) msg.obj;
                    // Only a message from the current generator is applied, so results from a
                    // generator that restart or a new measure pass replaced are ignored.
                    if( msgData.generator == thumbnailGenerator ) {
                        if (sourceBitmap != null) {
                            // Held while recycling, as the worker of an earlier generator may
                            // still be filtering it.
                            synchronized (sourceBitmap) {
                                sourceBitmap.recycle();
                            }
                        }
                        // A null bitmap from a failed decode also lands here, and onDraw then
                        // draws nothing.
                        sourceBitmap = msgData.bmp;
                        invalidate();
                    }
                    break;
                    
                case MSG_INVALIDATE:
                	invalidate();
                	break;
                
                case MSG_LAYOUT:
                    requestLayout();
                    break;
            }
        }
    };
    
    private EffectsSelectionListener listener;
    GestureDetector tapDetector;

    /**
     * The generator whose thumbnail table onDraw reads; null before the first measure pass and
     * after cancel.
     */
    ThumbnailGenerator thumbnailGenerator;
    
    /**
     * Position in this table is the position in the strip and the meaning of selectedIndex. A null
     * filter string marks the unfiltered source; every other string is the key for its thumbnail
     * in the generator's table, so equal strings would share one thumbnail.
     */
    private static FilterData[] filters = {
        new FilterData("Original Image", null),
        new FilterData("Russian Toy Camera", "{ \"v\":2, \"op\":\"toycamera\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":15, \"d\":768}, \"color\":{\"r\":{\"n\":255, \"d\":255}, \"g\":{\"n\":255, \"d\":255}, \"b\":{\"n\":255, \"d\":255}}}, {\"style\":\"simple\", \"thickness\":{\"n\":1, \"d\":768}, \"color\":{\"r\":{\"n\":215, \"d\":255}, \"g\":{\"n\":213, \"d\":255}, \"b\":{\"n\":209, \"d\":255}}} ] }"),
        new FilterData("The 70s", "{ \"v\":2, \"op\":\"70s\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":24, \"d\":768}, \"cornerRadius\":{\"n\":44, \"d\":768}, \"color\":{\"a\":{\"n\":2, \"d\":10}}}, {\"style\":\"simple\", \"thickness\":{\"n\":23, \"d\":768}, \"cornerRadius\":{\"n\":44, \"d\":768}, \"color\":{\"r\":{\"n\":252, \"d\":255}, \"g\":{\"n\":249, \"d\":255}, \"b\":{\"n\":244, \"d\":255}}}, {\"style\":\"simple\", \"thickness\":{\"n\":22, \"d\":768}, \"cornerRadius\":{\"n\":44, \"d\":768}, \"color\":{\"r\":{\"n\":246, \"d\":255}, \"g\":{\"n\":240, \"d\":255}, \"b\":{\"n\":234, \"d\":255}}}, {\"style\":\"simple\", \"thickness\":{\"n\":2, \"d\":768}, \"cornerRadius\":{\"n\":2, \"d\":768}, \"color\":{\"r\":{\"n\":252, \"d\":255}, \"g\":{\"n\":249, \"d\":255}, \"b\":{\"n\":244, \"d\":255}}}, {\"style\":\"simple\", \"thickness\":{\"n\":1, \"d\":768}, \"cornerRadius\":{\"n\":2, \"d\":768}, \"color\":{\"r\":{\"n\":215, \"d\":255}, \"g\":{\"n\":213, \"d\":255}, \"b\":{\"n\":209, \"d\":255}}} ] }"),
        new FilterData("Little Plastic Lens", "{ \"v\":2, \"op\":\"plastick\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":15, \"d\":768}, \"color\":{\"r\":{\"n\":255, \"d\":255}, \"g\":{\"n\":255, \"d\":255}, \"b\":{\"n\":255, \"d\":255}}}, {\"style\":\"simple\", \"thickness\":{\"n\":1, \"d\":768}, \"color\":{\"r\":{\"n\":215, \"d\":255}, \"g\":{\"n\":213, \"d\":255}, \"b\":{\"n\":209, \"d\":255}}} ] }"),
        new FilterData("Cross Process", "{ \"v\":2, \"op\":\"xpro\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":30, \"d\":768}, \"cornerRadius\":{\"n\":30, \"d\":768}, \"color\":{}}, {\"style\":\"simple\", \"thickness\":{\"n\":1, \"d\":768}, \"color\":{\"r\":{\"n\":102, \"d\":255}, \"g\":{\"n\":102, \"d\":255}, \"b\":{\"n\":102, \"d\":255}}} ] }"),
        new FilterData("High Contrast Monochrome", "{ \"v\":2, \"op\":\"plz320\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":15, \"d\":768}, \"color\":{}}, {\"style\":\"simple\", \"thickness\":{\"n\":10, \"d\":768}, \"color\":{\"r\":{\"n\":255, \"d\":255}, \"g\":{\"n\":255, \"d\":255}, \"b\":{\"n\":255, \"d\":255}}}, {\"style\":\"simple\", \"thickness\":{\"n\":1, \"d\":768}, \"color\":{\"r\":{\"n\":215, \"d\":255}, \"g\":{\"n\":213, \"d\":255}, \"b\":{\"n\":209, \"d\":255}}} ] }"),
        new FilterData("C-41", "{ \"v\":2, \"op\":\"xpro2\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":15, \"d\":768}, \"cornerRadius\":{\"n\":74, \"d\":768}, \"color\":{\"r\":{\"n\":252, \"d\":255}, \"g\":{\"n\":249, \"d\":255}, \"b\":{\"n\":244, \"d\":255}}}] }"),
        new FilterData("Redscale", "{ \"v\":2, \"op\":\"redscale\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":36, \"d\":768}, \"cornerRadius\":{\"n\":36, \"d\":768}, \"color\":{}}, {\"style\":\"simple\", \"thickness\":{\"n\":1, \"d\":768}, \"color\":{\"r\":{\"n\":102, \"d\":255}, \"g\":{\"n\":102, \"d\":255}, \"b\":{\"n\":102, \"d\":255}}} ] }"),
        new FilterData("Instant Film", "{ \"v\":2, \"op\":\"plzaroid\", \"frames\":[ {\"style\":\"simple\", \"thickness\":{\"n\":15, \"d\":768}, \"cornerRadius\":{\"n\":10, \"d\":768}, \"color\":{\"r\":{\"n\":255, \"d\":255}, \"g\":{\"n\":255, \"d\":255}, \"b\":{\"n\":255, \"d\":255}}}, {\"style\":\"simple\", \"thickness\":{\"n\":1, \"d\":768}, \"cornerRadius\":{\"n\":2, \"d\":768}, \"color\":{\"r\":{\"n\":215, \"d\":255}, \"g\":{\"n\":213, \"d\":255}, \"b\":{\"n\":209, \"d\":255}}} ] }"),
        
        new FilterData("Enhanced Definition", "{ \"v\":2, \"op\":\"unsharp\" }"),
        new FilterData("Russian Toy Camera (no border)", "{ \"v\":2, \"op\":\"toycamera\" }"),
        new FilterData("The 70s (no border)", "{ \"v\":2, \"op\":\"70s\" }"),
        new FilterData("Little Plastic Lens (no border)", "{ \"v\":2, \"op\":\"plastick\" }"),
        new FilterData("Cross Process (no border)", "{ \"v\":2, \"op\":\"xpro\" }"),
        new FilterData("High Contrast Monochrome (no border)", "{ \"v\":2, \"op\":\"plz320\" }"),
        new FilterData("C-41 (no border)", "{ \"v\":2, \"op\":\"xpro2\" }"),
        new FilterData("Redscale (no border)", "{ \"v\":2, \"op\":\"redscale\" }"),
        new FilterData("Instant Film (no border)", "{ \"v\":2, \"op\":\"plzaroid\" }")
    };

    private Orientation orientation;

    private String sourcePath;
    
    // The original image from the camera.
    private Bitmap sourceBitmap;

    /**
     * A slot position along the strip, computed from tap coordinates; it is not range-checked when
     * set.
     */
    private int selectedIndex;
    
    // If true, thumbnails are regenerated on the next measure pass.
    private boolean updateThumbnails;    
    
    // Dimensions of thumbnails to be displayed.
    private Point sourceSize;
    /**
     * Set only by onMeasure when one dimension is EXACTLY; until then onDraw returns early and
     * taps divide by padding alone.
     */
    private Point thumbSize;
    /**
     * Half the gap between thumbnails on each side, so consecutive thumbnails are thumbSize plus
     * twice this apart; the cross-axis value also gives the marker band height.
     */
    private PointF thumbPadding;
    private DisplayMetrics displayMetrics;
    
    private Paint bmpPaint;
    private Paint markerPaint;
        
    public EffectsSelectionView( final Context context, final AttributeSet attrs ) {
        super( context, attrs );
        
        orientation = Orientation.HORIZONTAL;
        
        sourceSize = null;
        thumbSize = null;
        thumbPadding = new PointF(0, 0);
        displayMetrics = null;

        sourcePath = null;
        sourceBitmap = null;
        selectedIndex = 0;
        updateThumbnails = false;
    
        bmpPaint = new Paint();
        markerPaint = new Paint();
        markerPaint.setColor(Color.YELLOW);
        markerPaint.setAntiAlias(true);
        markerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        listener = null;
        
        setupGestures();
    }
    
    // Return requested thumbnail or null
    private Bitmap getThumbnail(String filterString) {
        // Missing entries mean the filter has not finished yet or no generator exists; onDraw
        // skips those slots.
        if( thumbnailGenerator == null )
            return null;
        return thumbnailGenerator.getThumbHash().get(filterString);
    }
    
    @Override
    public void onDraw( final Canvas canvas ) {
        // Nothing is drawn until both a scaled source has arrived and a measure pass has fixed the
        // thumbnail size.
        if (sourceBitmap == null || thumbSize == null)
            return;
        
        // Assume that we are already measured. Retrieve dimensions.
        int width = getWidth();
        int height = getHeight();
        
        // Starting position for drawing.
        float posX = thumbPadding.x;
        float posY = thumbPadding.y;

        // Padding for markers and indices.        
        float markerPadding = (orientation == Orientation.HORIZONTAL)? thumbPadding.y : thumbPadding.x;
        // ascent() is negative, so this pulls the text baseline down into the padding band by two
        // thirds of the space left above the text.
        float markerVOffset = 2/3.0f*(markerPaint.ascent() + markerPadding);
                
        // Draw all the effects.
        int thumbIndex = 0;
        // The draw position advances for every filter, drawn or not, so each thumbnail keeps its
        // slot while others are still being generated.
        for (FilterData filterData : filters) {
            Bitmap bmp = null;
            String filterString = filterData.filterString;
            if (filterString == null)
                bmp = sourceBitmap; // Display the un-filtered image.
            else
                bmp = getThumbnail(filterString);
            if (bmp != null) {
                // thumbIndex counts only filters whose bitmap is present, and the highlight
                // compares that count with selectedIndex.
                thumbIndex++;
                
                // Selection highlight.
                if( thumbIndex - 1 == selectedIndex ) {
                    // The highlight is a yellow rectangle 1 dp larger on every side, drawn before
                    // the thumbnail so only a thin frame shows around it.
                    float frameWidth = 1 * displayMetrics.density;
                    RectF selectedRect = new RectF( posX - frameWidth, 
                                                    posY - frameWidth, 
                                                    posX + thumbSize.x + frameWidth,  
                                                    posY + thumbSize.y + frameWidth );
                    canvas.drawRect( selectedRect, markerPaint );
                }           
                
                // Draw the thumbnail bitmap.
                canvas.drawBitmap( bmp, posX, posY, bmpPaint );    
            }
            
            // Next position for drawing.
            if( orientation == Orientation.HORIZONTAL )
                posX += thumbSize.x + thumbPadding.x*2;
            else
                posY += thumbSize.y + thumbPadding.y*2;
            
        }
        
        // Draw 'PIC PLZ320' markers.
        String textMarker = "PIC PLZ320";
        // Markers start three paddings in and repeat every 3.5 text widths until the end of the
        // long axis.
        float markerSpacing = 3.5f; // Spacing between markers, in text widths.
        float textWidth = markerPaint.measureText(textMarker);
        posX = thumbPadding.x * 3;
        float endOfLine = (orientation == Orientation.HORIZONTAL)? width : height;
        // Draw text with a rotation transform if needed.
        canvas.save();
        // Rotating by -90 about the bottom-left corner makes text x run upward along the view's
        // height and text y run rightward across its width, so one drawing loop serves both
        // orientations.
        if (orientation == Orientation.VERTICAL) {
            canvas.translate( 0, height );
            canvas.rotate( -90 );
        }
        while( posX < endOfLine ) {
            canvas.drawText(textMarker, posX, markerPadding-markerVOffset, markerPaint);
            posX += markerSpacing * textWidth;
        }
        
        // Add indexing marks.        
        if( orientation == Orientation.HORIZONTAL )
            posX = thumbPadding.x;
        else 
            posX = thumbPadding.y;
        
        int idx = 0;
        endOfLine = (orientation == Orientation.HORIZONTAL)? width : height;
        // Index marks follow the thumbnail pitch along the long axis, one per slot that starts
        // inside the view, on the edge opposite the text markers.
        while( posX < endOfLine ) {
            idx++; // Start counting at one. For people.
            String idxMarker = String.format( "\u00BB%d", idx );
            // In the rotated frame, y runs across the view's width, so the vertical strip uses
            // width here.
            if( orientation == Orientation.HORIZONTAL )
                posY = height - markerVOffset;
            else
                posY = width - markerVOffset;
            canvas.drawText(idxMarker, posX, posY, markerPaint);
            
            // Next position for drawing.
            if( orientation == Orientation.HORIZONTAL )
                posX += thumbSize.x + thumbPadding.x*2;
            else
                posX += thumbSize.y + thumbPadding.y*2;
        }
        canvas.restore();
    }

    /*
     * Note: displayMetrics must be set for us to know what padding to use.
     */
    @Override
    public void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
        int width = getSuggestedMinimumWidth();
        int height = getSuggestedMinimumHeight();
        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        Log.d(TAG, String.format("onMeasure: (%dx%d) [%dx%d] (%d %d)", 
                widthSize, heightSize, width, height, widthMode, heightMode));
        
        // Do nothing if we have no source size information.
        if( sourceSize == null ) {
            // Without source dimensions, no thumbnail size can be derived, so the view simply
            // takes the sizes it was offered.
            setMeasuredDimension(widthSize, heightSize);
            return;
        }
        
        double sourceRatio = (double) sourceSize.x / sourceSize.y;
        // With EXACTLY height the strip is horizontal in shape. For example, a height of 200 with
        // padding (12, 24) gives dim_y = 152; a 4000x3000 source gives dim_x = 202; and 18 filters
        // give a width of 18 * (202 + 24) = 4068.
        if( heightMode == MeasureSpec.EXACTLY ) {
            // Set thumbSize to fill available height.
            int dim_y = Math.round( heightSize - 2 * thumbPadding.y );
            int dim_x = (int) ( dim_y * sourceRatio);
            thumbSize = new Point( dim_x, dim_y );
            // Adjust width to be total required for thumbnails.
            widthSize = Math.round( filters.length * (dim_x + 2 * thumbPadding.x) );
        } else if( widthMode == MeasureSpec.EXACTLY ) {
            // Set thumbSize to fill available width.
            int dim_x = Math.round( widthSize - 2 * thumbPadding.x );
            int dim_y = (int) ( dim_x / sourceRatio );
            thumbSize = new Point( dim_x, dim_y );
            // Adjust height to be total required for thumbnails.
            heightSize = Math.round( filters.length * (dim_y + 2 * thumbPadding.y) );
        }
        
        // Check if we need to regenerate the thumbnails.
        if( widthSize != getMeasuredWidth() || heightSize != getMeasuredHeight() || updateThumbnails ) {
            // Regeneration runs when the size differs from the previous measure, which includes
            // the first pass where the measured size is 0, or when restart set the flag. If
            // neither mode is EXACTLY, the existing thumbSize is reused and the new generator may
            // get null, in which case its worker does nothing.
            Log.d(TAG, "generating new thumbnails...");
            generateThumbnails();
            updateThumbnails = false;
        }
        
        setMeasuredDimension( widthSize, heightSize );
    }
    
    
    @Override
    public boolean onTouchEvent( final MotionEvent event ) {
        // Returning true claims the whole gesture, so the view keeps receiving the up event the
        // detector needs to report a single tap.
        tapDetector.onTouchEvent(event);
        return true;
    }
        
    /**
     * Takes effect on padding only through setDisplayMetrics, which picks the padding axis from
     * the orientation current at that call.
     */
    public void setOrientation( final Orientation orientation ) {
        this.orientation = orientation;
    }

    public void setSourcePath( final String sourcePath ) {
        // restart runs whether or not the path changed, so any call discards the current
        // thumbnails and rebuilds them.
        if (this.sourcePath != sourcePath) {
            this.sourcePath = sourcePath;
        }
        restart();
    }

    public void setDisplayMetrics( final DisplayMetrics displayMetrics ) {
        this.displayMetrics = displayMetrics;
        float density = displayMetrics.density;
        // Update padding and font size for new dpi.
        float thumbPadLong = 6*density;
        float thumbPadShort = 12*density;
        if( orientation == Orientation.HORIZONTAL ) {
            thumbPadding = new PointF( thumbPadLong, thumbPadShort );
            markerPaint.setTextSize(thumbPadding.y/2);
        } else {
            thumbPadding = new PointF( thumbPadShort, thumbPadLong );
            markerPaint.setTextSize(thumbPadding.x/2);
        }
        // Padding feeds the thumbnail size in onMeasure, so a new layout pass is needed.
        requestLayout();
    }
    
    public void setListener( final EffectsSelectionListener listener ) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    public void setSelectedIndex( final int selectedIndex ) {
        // Only redraws; the listener is notified only for taps.
        this.selectedIndex = selectedIndex;
        invalidate();
    }
    
    // Return FilterData of currently selected filter or null.
    public FilterData getSelectedFilterData() {
        FilterData fd = null;
        // Returns null for an index outside the table, which a tap past the last thumbnail can
        // produce; the listener then receives null.
        if (selectedIndex >= 0 && selectedIndex < filters.length )
            fd = filters[selectedIndex];
        return fd;
    }
    
    // Cancel any jobs in progress. 
    public void cancel() {
        cancelThumbnailGenerator();
    }

    // Cancel background jobs and delete existing bitmaps.
    public void restart() {
        // The source bitmap is recycled before the generator is cancelled, and onDraw skips
        // drawing until a new one arrives. It is held while recycling, so a filter in progress
        // finishes first and the worker then stops.
        if (sourceBitmap != null) {
            synchronized (sourceBitmap) {
                sourceBitmap.recycle();
            }
            sourceBitmap = null;
        }
        // Cancel thumbnail generator and flag to update thumbs later.
        cancelThumbnailGenerator();
        // Forces onMeasure to start a generator even if the measured size comes out the same as
        // before.
        updateThumbnails = true;
        // What are the dimensions of the source? 
        sourceSize = MagickUtil.getImageDimensions(sourcePath);
        // The new dimensions can change the thumbnail size and the strip length, so layout is
        // redone; onMeasure then starts the new generator.
        requestLayout();
        invalidate();
    }
    
    private void cancelThumbnailGenerator() {
        if( thumbnailGenerator != null ) {
            thumbnailGenerator.cancel();
            thumbnailGenerator = null;
        }
    }
    
    private void generateThumbnails() {
        // At most one generator runs at a time; the old one's thumbnails are recycled before its
        // replacement is created.
        cancelThumbnailGenerator();
        thumbnailGenerator = new ThumbnailGenerator(sourcePath, thumbSize);
        thumbnailGenerator.generateThumbnails();
    }
    
    private void setupGestures() {
        // The detector is built without a Handler, so it uses the creating thread's Looper.
        tapDetector = new GestureDetector( new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp( final MotionEvent e ) {
                if( orientation == Orientation.HORIZONTAL ) {
                    float x = e.getX();
                    // The slot index is the tap position divided by the slot pitch; for example, x
                    // = 500 with a pitch of 202 + 24 = 226 gives index 2.
                    selectedIndex = (int) (x / (thumbSize.x + 2 * thumbPadding.x)); 
                } else {
                    float y = e.getY();
                    selectedIndex = (int)(y / (thumbSize.y + 2 * thumbPadding.y));    
                }
                invalidate();
                // The listener is called on every tap, including a tap on the already selected
                // slot.
                if (listener != null)
                    listener.onEffectSelected( getSelectedFilterData() );
                return true;
            }
        });
    }

    // Object type passed using Handler messages
    protected class GeneratorMsgData {
        /**
         * The generator identifies the sender so the view can ignore stale results.
         */
        public ThumbnailGenerator generator;
        public Bitmap bmp;
        
        public GeneratorMsgData( ThumbnailGenerator gen, Bitmap bitmap ) {
            generator = gen;
            bmp = bitmap;
        }
    }
    
    // Object containing data and methods needed to generate thumbnail bitmaps.
    protected class ThumbnailGenerator {
        /**
         * Each generator is fixed to one path and size; a change creates a new instance instead of
         * updating this one.
         */
        private String genSourcePath;
        private Hashtable<String, Bitmap> genThumbHash;
        private Point genThumbSize;
        /**
         * A single-thread executor, so filters run one after another and thumbnails appear in
         * table order.
         */
        private ExecutorService genExecutor;
        /**
         * Volatile so the worker sees a cancel from the UI thread between steps without holding a
         * lock.
         */
        private volatile boolean genCancelled;
        
        public ThumbnailGenerator( String path, Point size ) {
            genSourcePath = path;
            // Hashtable methods are synchronized, so onDraw can read entries while the worker adds
            // them.
            genThumbHash = new Hashtable<String, Bitmap>(filters.length);
            genThumbSize = size;
            genExecutor = Executors.newSingleThreadExecutor();
        }
        
        /**
         * Returns the live table, not a copy; its bitmaps are recycled when this generator is
         * cancelled.
         */
        public Hashtable<String, Bitmap> getThumbHash() { 
            return genThumbHash;
        }
        
        public void cancel() {
            if (!genCancelled) {
                // Held so the worker adds no thumbnail while the table is walked; one it finishes
                // later it recycles itself.
                synchronized (genThumbHash) {
                    genCancelled = true;

                    // Delete all bitmaps.
                    for (Bitmap b : genThumbHash.values())
                        b.recycle();
                }
                // The task in progress still finishes; the thread then ends.
                genExecutor.shutdown();
            }
        }

        public void generateThumbnails() {
            // Captured so the posted message names this generator, letting the handler compare it
            // with the view's current one.
            final ThumbnailGenerator g = this;
            genExecutor.execute(new Runnable() {
                public void run() {
                    // With a null size, from a measure pass that fixed no dimension, no work is
                    // done and no message is sent.
                    if (genThumbSize != null & !genCancelled) {
                        // Decodes the source scaled to the thumbnail size; the view takes
                        // ownership of the result once it is accepted, and filtering reads this
                        // same scaled bitmap.
                        Bitmap bmp = MagickUtil.getBitmapFitToAspect(genThumbSize.x, genThumbSize.y, genSourcePath, true);

                        GeneratorMsgData msgData = new GeneratorMsgData( g, bmp );
                        // The bitmap is posted before filtering starts, so the unfiltered slot can
                        // be drawn while the filters run.
                        Message msg = bmpHandler.obtainMessage(MSG_SETSOURCE, msgData);
                        bmpHandler.sendMessage(msg);

                        // A null decode ends the work here; the view has already been sent the
                        // null bitmap.
                        if (bmp != null && !genCancelled) {
                            // Generate a filtered thumbnail for each filter.
                            for (FilterData filterData : filters) {
                                // Checked before each filter so a cancel stops the loop after at
                                // most one more filter.
                                if (genCancelled)
                                    return;
                                String filterString = filterData.filterString;
                                if (filterString != null) {
                                    Bitmap thumb;
                                    // The view recycles the source while holding it; once it has,
                                    // no further filter reads it.
                                    synchronized (bmp) {
                                        if (bmp.isRecycled())
                                            return;
                                        thumb = MagickUtil.getFilteredBitmap(bmp, filterString, true);
                                    }
                                    synchronized (genThumbHash) {
                                        if (genCancelled) {
                                            thumb.recycle();
                                            return;
                                        }
                                        // The check and the put share the lock that cancel holds
                                        // while recycling, so no thumbnail is added after the
                                        // table has been cleared.
                                        genThumbHash.put(filterData.filterString, thumb);
                                    }
                                    // Make destination view invalidate.
                                    bmpHandler.sendEmptyMessage(MSG_INVALIDATE);
                                }
                            }
                        }
                    }
                }
            });

        }
    }
}
