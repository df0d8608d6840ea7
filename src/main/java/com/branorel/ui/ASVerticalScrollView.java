/*
 * A ScrollView whose scrolling can be switched off through the scrollable XML attribute, which
 * defaults to true, or through setScrollingEnabled. When enabled, it takes touches from its
 * children only for gestures that move more vertically than horizontally. Each constructor builds
 * the gesture detector before reading attributes; the context-only constructor sets scrollable to
 * true directly.
 */
package com.branorel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.branorel.ASClasses.R;

public class ASVerticalScrollView extends ScrollView {
	private GestureDetector gestureDetector;
	private boolean mScrollable;

	public ASVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fillFields(context);
		prepareAttributes(context, attrs);
	}

	public ASVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillFields(context);
		prepareAttributes(context, attrs);
	}

	public ASVerticalScrollView(Context context) {
		super(context);
		fillFields(context);
		mScrollable = true;
	}

	private void prepareAttributes(Context context, AttributeSet attrs) {
		TypedArray tArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ASVerticalScrollView, 0, 0);
		mScrollable = tArray.getBoolean(R.styleable.ASVerticalScrollView_scrollable, true);
		tArray.recycle();
	}

	private void fillFields(Context context) {
		gestureDetector = new GestureDetector(context, new VerticalScrollDetector());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// When scrolling is disabled, a down event is refused by returning false, so this
			// gesture does not scroll the view.
			return mScrollable ? super.onTouchEvent(ev) : mScrollable;
		default:
			return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector is fed only when scrolling is enabled and the superclass would intercept,
		// and the result is true only if onScroll reports vertical movement; for example,
		// distanceX 10 and distanceY 3 gives false, leaving the gesture to the child.
		return mScrollable && super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	// Return false if we're scrolling in the x direction
	private class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Only magnitudes are compared, and equal distances count as horizontal.
			return Math.abs(distanceY) > Math.abs(distanceX);
		}

	}
}
