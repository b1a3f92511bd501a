/*
 * Places each child at its current left and top, sized to fill the whole layout, and lets a
 * listener choose the top of the first child laid out while a listener is set. That override
 * happens once per layout instance; later passes keep whatever top the child already has.
 */
package com.jalbevia.clientplz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PrepositionLayout extends ViewGroup {
  public interface PrepositionLayoutListener {
	  public int getTopForFirstViewLayout(View v);
  }
  
  /**
   * Set when the listener supplies a top and never cleared.
   */
  private boolean doneLayoutOnce = false;
  private PrepositionLayoutListener listener = null;

	public PrepositionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int count = getChildCount();
    
    for (int i = 0; i < count; i++) {
      final View v = getChildAt(i);
      
      final int left = v.getLeft();
      int top = v.getTop();
      
      v.measure(
        MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
      final int width = v.getMeasuredWidth();
      final int height = v.getMeasuredHeight();
      
      if (!doneLayoutOnce && listener != null) {
    	  top = listener.getTopForFirstViewLayout(v);
    	  doneLayoutOnce = true;
      }
      
      v.layout(left, top, left + width, top + height);
    }
	}
	
	public PrepositionLayoutListener getListener() {
		return listener;
	}
	
	public void setListener(PrepositionLayoutListener listener) {
		this.listener = listener;
	}
}
