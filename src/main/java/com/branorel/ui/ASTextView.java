/*
 * A support-library CompatTextView that, when built with XML attributes, applies the font named by
 * its customFont attribute, loading it from the assets fonts folder through the shared typeface
 * cache.
 */
package com.branorel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.internal.widget.CompatTextView;
import android.util.AttributeSet;

import com.branorel.ASClasses.R;
import com.branorel.utils.ASTypefaceFactory;

public class ASTextView extends CompatTextView {

	/**
	 * Built without attributes, so no custom font is applied.
	 */
	public ASTextView(Context context) {
		super(context);
	}

	public ASTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public ASTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	/**
	 * The TypedArray is recycled before loading; if the factory throws, the font is left unchanged
	 * and false is returned.
	 */
	public boolean setCustomFont(Context context, AttributeSet attrs) {
		boolean returnValue = false;

		TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.ASTextView);
		String typeFaceName = tArray.getString(R.styleable.ASTextView_customFont);

		tArray.recycle();

		Typeface customFont;
		try {
			customFont = ASTypefaceFactory.getTypeface(context, "fonts/" + typeFaceName);
		} catch (Exception e) {
			return returnValue;
		}

		setTypeface(customFont);
		returnValue = true;

		return returnValue;
	}

}
