package fox.ninetales.app.layout;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps a content view's height fitted to the visible part of the window, so the soft keyboard
 * does not cover it.
 */
public class KeyboardLayoutAdjust implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * @param childIndex the index of the view to fit among the children of the activity's content
     *                   frame; 0 is the view given to setContentView
     */
    public static void assistActivity(Activity activity, int childIndex) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        new KeyboardLayoutAdjust(content.getChildAt(childIndex));
    }

    private View child;
    private int visibleHeight = -1;

    private KeyboardLayoutAdjust(View child) {
        this.child = child;
        child.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        child.getWindowVisibleDisplayFrame(frame);
        int[] location = new int[2];
        child.getLocationOnScreen(location);
        // from the child's top to the bottom of the visible frame
        int height = frame.bottom - location[1];
        if (height != visibleHeight) {
            visibleHeight = height;
            child.getLayoutParams().height = height;
            child.requestLayout();
        }
    }
}
