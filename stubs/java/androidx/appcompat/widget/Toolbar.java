// Stand-in for androidx.appcompat.widget.Toolbar: the framework Toolbar, which holds every member the
// app calls (inflateMenu, setTitle, setSubtitle, setOnMenuItemClickListener).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
