package fox.ninetales.example;

import android.util.Log;
import android.webkit.JavascriptInterface;

import fox.ninetales.FXProxy;

/**
 * A plugin the page calls by method name.
 */
public class ExamplePlugin extends FXProxy {

    @Override
    protected void pluginInitialize() {
        Log.i("example", "plugin created: " + getServiceName());
    }

    /** Sync: gives the text back. */
    @JavascriptInterface
    public String echo(String text) {
        return text;
    }

    /** Async: the quotient to success, or an error for a zero divisor. */
    @JavascriptInterface
    public boolean divide(int dividend, int divisor) {
        if (divisor == 0) {
            error("division by zero");
        } else {
            success(dividend / divisor);
        }
        return true;
    }

    /** The plugin's property of that name, else the app's preference. */
    @JavascriptInterface
    public String setting(String name) {
        return String.valueOf(preferences.get(name));
    }
}
