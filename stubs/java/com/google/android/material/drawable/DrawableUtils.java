// Stand-in for Material's com.google.android.material.drawable.DrawableUtils: the colour list of a plain colour or gradient drawable.
package com.google.android.material.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class DrawableUtils {
	private DrawableUtils() {
	}

	public static ColorStateList getColorStateListOrNull(Drawable drawable) {
		if (drawable instanceof ColorDrawable) {
			return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
		}
		if (drawable instanceof GradientDrawable) {
			return ((GradientDrawable) drawable).getColor();
		}
		return null;
	}
}
