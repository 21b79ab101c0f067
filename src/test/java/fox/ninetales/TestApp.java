package fox.ninetales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import fox.base.ExtensionRegistry;
import fox.ninetales.example.ExampleActivity;
import fox.ninetales.example.ExampleLaunch;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.io.InputStream;
import java.lang.reflect.Field;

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
        ActivityController<T> started = ExampleLaunch.start(type);
        controller = started;
        return started.get();
    }

    /** What the page gets from _FOX_SYS_BRIDGE.exec. */
    public static String exec(Activity activity, String service, String action, String args, String callbackId) throws Exception {
        return ExampleLaunch.exec(ExampleLaunch.page(activity), service, action, args, callbackId);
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
}
