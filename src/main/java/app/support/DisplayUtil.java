package app.support;

import android.content.Context;
import android.util.TypedValue;

public abstract class DisplayUtil {

	public static int dpToPx(final Context context, final int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
