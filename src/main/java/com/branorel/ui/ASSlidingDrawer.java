/*
 * A SlidingDrawer subclass whose two constructors just forward to the superclass; it has no
 * context-only constructor.
 */
package com.branorel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

public class ASSlidingDrawer extends SlidingDrawer {

	public ASSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ASSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
