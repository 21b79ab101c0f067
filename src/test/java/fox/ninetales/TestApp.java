package fox.ninetales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fox.base.ExtensionRegistry;
import fox.ninetales.example.ExampleActivity;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example app as Android would, with the tests' own extension file added to the app's.
 */
public class TestApp {
    private static boolean declared;
    /** The controller of the activity last started. */
    public static ActivityController<? extends Activity> controller;

    /** Adds fox_extension_test.xml, as one more extension file of the app's would be. */
    public static synchronized void declareTestExtensions() throws Exception {
        if (!declared) {
            ExtensionLoader loader = ExtensionLoader.getInstance(RuntimeEnvironment.getApplication());
            try (InputStream in = TestApp.class.getResourceAsStream("/fox_extension_test.xml")) {
                ((ExtensionRegistry) field(loader, "extensionRegistry")).load(in, "UTF-8");
            }
            declared = true;
        }
    }

    /** The example activity, resumed, its boot finished and its first page shown. */
    public static ExampleActivity start() throws Exception {
        return start(ExampleActivity.class);
    }

    /** The activity, resumed, once its first page is shown or it is finishing (5 s at most). */
    public static <T extends Activity> T start(Class<T> type) throws Exception {
        declareTestExtensions();
        ActivityController<T> started = Robolectric.buildActivity(type).setup();
        controller = started;
        T activity = started.get();
        for (int i = 0; i < 500 && page(activity) == null && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        return activity;
    }

    /** The web view of the first page, as the page sees it. */
    public static WebView page(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** What the page gets from _FOX_SYS_BRIDGE.exec, called as the WebView calls it. */
    public static String exec(Activity activity, String service, String action, String args, String callbackId) throws Exception {
        Object bridge = shadowOf(page(activity)).getJavascriptInterface("_FOX_SYS_BRIDGE");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        return (String) exec.invoke(bridge, service, action, args, callbackId);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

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
