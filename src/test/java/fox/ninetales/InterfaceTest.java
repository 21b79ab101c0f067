/*
 * Robolectric tests of the FXInterface that the example activity gives its plugins, taken from the
 * activity's fxInterface field after TestApp.start. They check that request codes count up, and
 * that an activity or permission result reaches its listener once. They also check that
 * runOnThread uses another thread while runOnUIThread runs work on the main thread, either queued
 * or, when passed false, with the caller waiting. The threading tests drive the main looper by
 * hand with idle and runOneTask, so posted work runs only when a test lets it.
 */
package fox.ninetales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import fox.ninetales.example.ExampleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What FXInterface gives plugins: intents, permissions and threads. */
@RunWith(RobolectricTestRunner.class)
public class InterfaceTest {

    /**
     * Listener output in arrival order. JUnit creates a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void anIntentResultReachesItsListenerOnce() throws Exception {
        ExampleActivity activity = TestApp.start();
        FXInterface intf = (FXInterface) TestApp.field(activity, "fxInterface");
        // Each call hands out the next code; for example, 5 is followed by 6.
        int code = intf.getRequestCode();
        assertEquals(code + 1, intf.getRequestCode());

        Intent pick = new Intent(Intent.ACTION_PICK);
        intf.invoke(code, pick, (requestCode, resultCode, data) -> results.add(requestCode + " " + resultCode + " " + data.getAction()));
        assertSame(pick, shadowOf(activity).peekNextStartedActivityForResult().intent);

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent("picked"));
        // The second result for the same intent must add nothing, because the listener is gone
        // after its first delivery.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent("again"));
        assertEquals(Arrays.asList(code + " " + Activity.RESULT_OK + " picked"), results);
    }

    @Test
    public void aPermissionResultReachesItsListenerOnce() throws Exception {
        ExampleActivity activity = TestApp.start();
        FXInterface intf = (FXInterface) TestApp.field(activity, "fxInterface");
        String[] camera = {"android.permission.CAMERA"};
        intf.requestPermissions(camera, 7, (requestCode, permissions, grantResults) ->
                results.add(requestCode + " " + permissions[0] + " " + grantResults[0]));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(7, camera, granted);
        activity.onRequestPermissionsResult(7, camera, granted);
        // A repeat of code 7 and an unregistered code 8 must both be ignored. The single entry
        // ends in 0, the value of PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(8, camera, granted);
        assertEquals(Arrays.asList("7 android.permission.CAMERA 0"), results);
    }

    @Test
    public void workRunsOnAThreadAndUIWorkOnTheMainThread() throws Exception {
        ExampleActivity activity = TestApp.start();
        FXInterface intf = (FXInterface) TestApp.field(activity, "fxInterface");
        Thread main = Thread.currentThread();
        List<Thread> threads = new ArrayList<>();

        // Called from the main thread, the runnable has already run when the call returns, with no
        // idling.
        intf.runOnUIThread(() -> threads.add(Thread.currentThread()));
        assertEquals(Arrays.asList(main), threads);

        Thread[] worker = new Thread[1];
        boolean[] sawSyncResult = new boolean[1];
        intf.runOnThread(() -> {
            worker[0] = Thread.currentThread();
            // The first post returns at once. The second, passed false, blocks the worker until
            // the main looper runs it. Tasks run in order, so when it returns all three entries
            // are present.
            intf.runOnUIThread(() -> threads.add(Thread.currentThread()));
            intf.runOnUIThread(() -> threads.add(Thread.currentThread()), false);
            // the sync call returns only after the main thread ran it
            sawSyncResult[0] = threads.size() == 3;
        });
        // Polls up to 500 times at 10 ms, about 5 s. Each round idles the main looper so the
        // worker's posts can run; without idling, the blocking call would never return.
        for (int i = 0; i < 500 && !sawSyncResult[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sawSyncResult[0]);
        assertNotSame(main, worker[0]);
        assertEquals(Arrays.asList(main, main, main), threads);
    }

    @Test
    public void aSyncUICallReturnsOnlyAfterItsOwnRunnableRan() throws Exception {
        ExampleActivity activity = TestApp.start();
        FXInterface intf = (FXInterface) TestApp.field(activity, "fxInterface");
        boolean[] ran = new boolean[2];
        // Synchronized because two worker threads append to it.
        List<String> returned = Collections.synchronizedList(new ArrayList<>());
        Thread first = new Thread(() -> {
            intf.runOnUIThread(() -> ran[0] = true, false);
            returned.add("first " + ran[0]);
        });
        Thread second = new Thread(() -> {
            intf.runOnUIThread(() -> ran[1] = true, false);
            returned.add("second " + ran[1]);
        });
        first.start();
        // Waits until the first thread's runnable is queued, so it sits ahead of the second
        // thread's.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        second.start();
        Thread.sleep(200);
        // the main thread runs the first call's runnable only: the second call still waits
        shadowOf(Looper.getMainLooper()).runOneTask();
        first.join(5000);
        Thread.sleep(200);
        assertEquals(Arrays.asList("first true"), returned);

        // Idling runs the second runnable, which releases the second thread.
        TestApp.idle();
        second.join(5000);
        assertEquals(Arrays.asList("first true", "second true"), returned);
    }
}
