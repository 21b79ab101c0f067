/*
 * Robolectric tests of the boot sequence run by the example activity. Each test sets TestBoot's
 * static outcome, failure or hold before the start, then checks TestBoot.log, the progress lines
 * logged under the "example" tag, and whether a page was opened. Because that static state is
 * shared, it is reset before and after each test.
 */
package fox.ninetales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fox.ninetales.example.ExampleActivity;
import fox.ninetales.example.ExampleLaunch;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /** The example activity, with what reaches onBootException kept. */
    public static class WatchedActivity extends ExampleActivity {
        /**
         * volatile because the value may be written off the test thread and is polled from it in a
         * loop.
         */
        volatile String bootException;

        @Override
        public void onBootException(String message) {
            bootException = message;
        }
    }

    @Before
    public void setUp() {
        TestBoot.reset();
    }

    @After
    public void tearDown() {
        TestBoot.reset();
    }

    @Test
    public void bootsRunInPriorityOrderReportProgressThenOpenThePageAndStopInReverse() throws Exception {
        WatchedActivity activity = TestApp.start(WatchedActivity.class);

        // first (1), the example's (10), the one without a number (50), late (90)
        assertEquals(Arrays.asList("start First", "start TestBoot", "start Late"), TestBoot.log);
        // Keeps only the lines that ExampleActivity.onBootProcess writes, which all begin with
        // "boot:".
        List<String> progress = ShadowLog.getLogsForTag("example").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("boot:")).collect(Collectors.toList());
        assertTrue(progress.contains("boot: example boot 50%"));
        // The last report has an empty message and a rate of 100, so the format "boot: %s %.0f%%"
        // gives two spaces before "100%".
        assertEquals("boot:  100%", progress.get(progress.size() - 1));
        assertNotNull(ExampleLaunch.page(activity));
        assertNull(activity.bootException);

        // Cleared so that the assertion below sees only the stop entries that the lifecycle calls
        // produce.
        TestBoot.log.clear();
        TestApp.controller.pause().stop().destroy();
        assertEquals(Arrays.asList("stop Late", "stop TestBoot", "stop First"), TestBoot.log);
    }

    @Test
    public void failFinishesTheActivityWithoutAPage() throws Exception {
        TestBoot.outcome = FXProgressStatus.FAIL;
        ExampleActivity activity = TestApp.start();
        assertTrue(activity.isFinishing());
        assertNull(ExampleLaunch.page(activity));
    }

    @Test
    public void restartFinishesAndLaunchesTheAppAgain() throws Exception {
        TestBoot.outcome = FXProgressStatus.FAIL_RESTART;
        ExampleActivity activity = TestApp.start();
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExampleActivity.class.getName(), relaunch.getComponent().getClassName());
        // A bitmask test, since the intent can carry other flags besides CLEAR_TOP.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void anExceptionReachesOnBootExceptionAndTheStartedBootIsStillStopped() throws Exception {
        TestBoot.failure = new IllegalStateException("no network");
        WatchedActivity activity = TestApp.start(WatchedActivity.class);
        // The exception can arrive after start returns, so this polls for up to 200 × 10 ms, which
        // is 2 s.
        for (int i = 0; i < 200 && activity.bootException == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("no network", activity.bootException);
        assertNull(ExampleLaunch.page(activity));

        TestApp.controller.destroy();
        // Only First is logged as started, and destroying the activity still stops it.
        assertEquals(Arrays.asList("start First", "stop First"), TestBoot.log);
    }

    @Test
    public void noBootStartsAfterTheActivityIsDestroyedMidBoot() throws Exception {
        TestBoot.hold = new CountDownLatch(1);
        TestApp.declareTestExtensions();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Waits up to 500 × 10 ms, which is 5 s, for the first start entry, so that the destroy
        // below falls in the middle of the boot.
        for (int i = 0; i < 500 && TestBoot.log.isEmpty(); i++) {
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        // Released only after the destroy, so any boot step that follows would run on an activity
        // that is already gone.
        TestBoot.hold.countDown();
        // the boot thread goes on from the first boot's start
        Thread.sleep(300);
        assertEquals(Arrays.asList("start First", "stop First"), TestBoot.log);
    }
}
