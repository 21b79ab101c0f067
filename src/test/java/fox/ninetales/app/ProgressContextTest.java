/*
 * Checks how a MainProgressContext splits the boot progress into shares and reports it to a
 * BootHandler. Each test distributes contexts, drives the parts with work, setName, success, done
 * and cancel, and reads the overall percentage from the last report the anonymous handler
 * recorded.
 */
package fox.ninetales.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fox.ninetales.FXProgressContext;
import fox.ninetales.FXProgressStatus;
import fox.ninetales.app.handler.BootHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProgressContextTest {

    /**
     * Every progress and finish report in call order, as the event name and the overall percentage
     * joined by a space.
     */
    private final List<String> reports = new ArrayList<>();
    /**
     * Stays null until onBootFinished runs, which in these tests happens only after every part has
     * ended.
     */
    private FXProgressStatus[] finished;

    private final MainProgressContext main = new MainProgressContext(new BootHandler() {
        public void onBootStart() {
        }

        public void onBootProcess(String eventName, double percentage) {
            reports.add(eventName + " " + percentage);
        }

        public void onBootException(String exception) {
        }

        public void onBootFinished(FXProgressStatus[] progressStatuses, double percentage) {
            finished = progressStatuses;
            reports.add("finished " + percentage);
        }
    });

    private String last() {
        return reports.get(reports.size() - 1);
    }

    @Test
    public void sharesByCountAndRatiosAddUpToTheWholeAndTheFirstNonSuccessDecides() {
        // Two shares of 50 each: 50 percent of work in the first moves the whole to 25, and
        // success fills that share to 50.
        FXProgressContext[] halves = main.distribute(2);
        halves[0].work("download", 50);
        assertEquals("download 25.0", last());
        halves[0].success();
        assertEquals("download 50.0", last());

        // Ratios 1 and 3 split the second half into 12.5 and 37.5, so finishing the first gives 50
        // + 12.5 = 62.5.
        FXProgressContext[] parts = halves[1].distribute(new int[] {1, 3});
        parts[0].work("unpack", 100);
        assertEquals("unpack 62.5", last());
        parts[1].done(FXProgressStatus.SUCCESS_RESTART);
        assertNull(finished);
        parts[0].done(FXProgressStatus.FAIL);

        // The status kept is SUCCESS_RESTART from the earlier done call, not the later FAIL, and
        // the whole still ends at 100.
        assertArrayEquals(new FXProgressStatus[] {FXProgressStatus.SUCCESS_RESTART}, finished);
        assertEquals("finished 100.0", last());
    }

    @Test
    public void workStaysWithinItsShareAndNothingCountsAfterDone() {
        FXProgressContext[] parts = main.distribute(4);
        // A context that has already been distributed gives null on a second distribute.
        assertNull(main.distribute(2));

        // 150 percent is held to the full share of 25, and a negative amount adds nothing, so the
        // total stays 25.
        parts[0].work("a", 150);
        assertEquals("a 25.0", last());
        parts[1].work("b", -20);
        assertEquals("b 25.0", last());
        parts[1].setName("renamed");
        assertEquals("renamed 25.0", last());

        // After cancel the part ignores later work and success, so no report is added.
        parts[2].cancel();
        int count = reports.size();
        parts[2].work("late", 10);
        parts[2].success();
        assertEquals(count, reports.size());

        parts[0].success();
        parts[1].success();
        parts[3].success();
        // The other three parts succeeded, yet the cancelled one makes the final status FAIL.
        assertArrayEquals(new FXProgressStatus[] {FXProgressStatus.FAIL}, finished);
    }
}
