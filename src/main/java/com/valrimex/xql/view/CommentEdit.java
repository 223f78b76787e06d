/*
 * An EditText that notifies a registered listener each time a Back key event reaches it ahead of
 * the input method, then lets normal dispatch carry on.
 */
package com.valrimex.xql.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CommentEdit extends EditText{
	
	private OnResizeListener mListener;

	public CommentEdit(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle);  
	} 
	
	public CommentEdit(Context context, AttributeSet attrs) {  
		super(context, attrs);  
	} 
	
	public CommentEdit(Context context) {  
		super(context);  
	} 
	
	public interface OnResizeListener {
		void OnResize();
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// The key action is not checked, so both the down and up events of one Back press call the
		// listener.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && mListener != null) {
			mListener.OnResize();
		}
		// The event is always passed on, so the listener cannot consume it.
		return super.dispatchKeyEventPreIme(event);
	}
	
	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

}
