/*
 * An EditText that applies a font named by its customFont XML attribute, loaded from the assets
 * fonts folder through the shared typeface cache, and drops any shown error once the text changes.
 */
package com.branorel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.branorel.ASClasses.R;
import com.branorel.utils.ASTypefaceFactory;

public class ASEditText extends EditText {

	public ASEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	public ASEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	/**
	 * Built without attributes, so no custom font is applied.
	 */
	public ASEditText(Context context) {
		super(context);
	}

	/**
	 * Returns true only when a typeface was set; if the factory throws, such as for a missing
	 * asset, the default font stays and false is returned.
	 */
	public boolean setCustomFont(Context context, AttributeSet attrs) {
		boolean returnValue = false;

		TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.ASEditText);
		String typeFaceName = tArray.getString(R.styleable.ASEditText_customFont);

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

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// An error set by validation therefore disappears on the user's next edit.
		if (getError() != null) {
			setError(null);
		}
	}

}
