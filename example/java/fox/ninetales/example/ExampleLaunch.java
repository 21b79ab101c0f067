package fox.ninetales.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;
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
        ExampleActivity activity = start(ExampleActivity.class).get();
        WebView webView = page(activity);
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
        String result = exec(webView, service, action, args, callbackId);
        System.out.println(String.format("exec(%s, %s, %s, \"%s\") returned: %s", service, action, args, callbackId, result));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("script evaluated in the page: " + page.getLastEvaluatedJavascript());
    }

    /**
     * Builds the activity to resumed as Android would, then waits (5 s at most) for its boot to
     * open the first page or to finish it.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> type) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // the boot runs on a worker thread and posts its end to the main thread
        for (int i = 0; i < 500 && page(controller.get()) == null && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** The first page's web view, or null. */
    public static WebView page(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** Calls the page's _FOX_SYS_BRIDGE.exec as the WebView does, whatever the access of the object's class. */
    public static String exec(WebView page, String service, String action, String args, String callbackId) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("_FOX_SYS_BRIDGE");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        return (String) exec.invoke(bridge, service, action, args, callbackId);
    }

    /** The first view of that type in the tree, depth first. */
    public static <T> T find(View view, Class<T> type) {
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
