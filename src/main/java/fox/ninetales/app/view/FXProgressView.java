package fox.ninetales.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin bar across the top of a page: the loaded share of the page, drawn in one colour from the
 * left.
 */
public class FXProgressView extends View {

    private Paint paint = new Paint();
    private int progress = 0;

    public FXProgressView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * @param progress 0 to 100
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
