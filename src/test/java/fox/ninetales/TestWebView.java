package fox.ninetales;

import android.content.Context;

import fox.ninetales.engine.FXSystemWebView;

/** An engine registered under the name "test". */
public class TestWebView extends FXSystemWebView {
    public TestWebView(Context context) {
        super(context);
    }
}
