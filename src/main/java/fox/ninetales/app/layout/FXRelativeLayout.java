/*
 * A RelativeLayout subclass that adds no behaviour of its own. Its four constructors pass every
 * argument straight to the matching RelativeLayout constructor, so it can be created from code or
 * inflated from XML with styles.
 */
package fox.ninetales.app.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FXRelativeLayout extends RelativeLayout {

    public FXRelativeLayout(Context context) {
        super(context);
    }

    public FXRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FXRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FXRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
