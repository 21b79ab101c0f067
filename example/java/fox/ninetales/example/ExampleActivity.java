package fox.ninetales.example;

import android.util.Log;

import fox.ninetales.app.FXActivity;

/**
 * An app's activity: it boots the library and shows its page.
 */
public class ExampleActivity extends FXActivity {

    @Override
    protected String getMainAppURL() {
        return "file:///android_asset/www/index.html";
    }

    @Override
    protected String getMainAppName() {
        return "example";
    }

    @Override
    public void onBootProcess(String message, double rate) {
        Log.i("example", String.format("boot: %s %.0f%%", message, rate));
    }
}
