/*
 * A HorizontalScrollView with no behaviour of its own; each constructor only forwards to the
 * matching superclass constructor, so layouts can refer to it by name.
 */
package com.branorel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ASHorizontalScrollView extends HorizontalScrollView {

	public ASHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ASHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ASHorizontalScrollView(Context context) {
		super(context);
	}

}
