/*
 * Stand-in for appcompat-v7's CompatTextView, which exists only in appcompat 19 to 20 and is
 * served by no registry here. ASTextView extends it and two screens cast to it: a plain TextView
 * with the constructors that ASTextView and layout inflation call.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CompatTextView extends TextView {

	public CompatTextView(Context context) {
		super(context);
	}

	public CompatTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompatTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
