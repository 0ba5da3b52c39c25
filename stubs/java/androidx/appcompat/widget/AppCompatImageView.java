// Stand-in for androidx.appcompat.widget.AppCompatImageView (androidx AppCompat): a plain
// android.widget.ImageView under the real name, with the constructors callers use.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
