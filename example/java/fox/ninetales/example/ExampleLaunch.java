package fox.ninetales.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fox.ninetales.app.view.FXProgressView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example app under Robolectric, doing the host's part (Android) and the page's part
 * (a web view's script): mvn test -Dtest=ExampleLaunch [-Dservice=.. -Daction=.. -Dargs=..
 * -DcallbackId=..]. Its name matches no surefire include, so a plain mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLaunch {

    @Test
    public void launch() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // the boot runs on a worker thread and posts its end to the main thread
        WebView webView = null;
        for (int i = 0; i < 500 && webView == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            webView = find(activity.getWindow().getDecorView(), WebView.class);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("example")) {
            System.out.println(item.msg);
        }
        if (webView == null) {
            System.out.println("no page was opened");
            return;
        }
        ShadowWebView page = shadowOf(webView);
        System.out.println("page loaded: " + page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        FXProgressView bar = find(activity.getWindow().getDecorView(), FXProgressView.class);
        System.out.println("progress bar: " + (bar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        String service = System.getProperty("service", "Example");
        String action = System.getProperty("action", "echo");
        String args = System.getProperty("args", "[\"hello\"]");
        String callbackId = System.getProperty("callbackId", "");
        Object bridge = page.getJavascriptInterface("_FOX_SYS_BRIDGE");
        // as the WebView calls it, whatever the access of the object's class
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        Object result = exec.invoke(bridge, service, action, args, callbackId);
        System.out.println(String.format("exec(%s, %s, %s, \"%s\") returned: %s", service, action, args, callbackId, result));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("script evaluated in the page: " + page.getLastEvaluatedJavascript());
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
