package fox.ninetales.app.layout;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A page root whose xFraction property moves it sideways by that fraction of its width; the slide
 * animators animate it.
 */
public class FXFractionRelativeLayout extends RelativeLayout {

    private float xFraction = 0;

    public FXFractionRelativeLayout(Context context) {
        super(context);
    }

    public float getXFraction() {
        return xFraction;
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;
        setTranslationX(getWidth() * xFraction);
    }

    /** The fraction may be set before the first layout: it is applied again with the new width. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setXFraction(xFraction);
    }
}
