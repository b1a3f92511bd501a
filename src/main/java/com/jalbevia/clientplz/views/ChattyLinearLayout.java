package com.jalbevia.clientplz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener each time its size changes.
 */
public class ChattyLinearLayout extends LinearLayout {
	public interface OnSizeChangedListener {
		public void onChattyLinearLayoutSizeChanged(ChattyLinearLayout layout);
	}

	private OnSizeChangedListener listener = null;

	public ChattyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.onChattyLinearLayoutSizeChanged(this);
		}
	}
}
