// Stand-in for the support library's AppCompatImageView: appcompat-v7 cannot be built here (its
// android.arch dependencies are not served and it needs its own generated R). RotaryKnob extends
// it through these three constructors; a plain ImageView does the drawing.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the real class, it ignores app:srcCompat and tint attributes.
 */
public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
