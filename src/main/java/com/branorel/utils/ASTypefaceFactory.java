/*
 * Caches Typefaces loaded from assets, keyed by asset path, and reloads one when its weak
 * reference has been cleared; the lookup and creation run while holding the map's lock.
 */
package com.branorel.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class ASTypefaceFactory {
	
	private ASTypefaceFactory() {}
	
	private static final Map<String, WeakReference<Typeface>> typefaceList = new WeakHashMap<String, WeakReference<Typeface>>();

	public static Typeface getTypeface(Context context, String assetPath) {
		synchronized (typefaceList) {
			Typeface typeFace = null;
			// Values are weak references, so a key that is present can still yield null, which
			// falls through to reloading.
			if (typefaceList.containsKey(assetPath)) {
				typeFace = typefaceList.get(assetPath).get();
			} 
			
			if (typeFace == null) {
				typeFace = Typeface.createFromAsset(context.getAssets(), assetPath);
				typefaceList.put(assetPath, new WeakReference<Typeface>(typeFace));
			}
			
			return typeFace;
		}
	}
	
}
