/*
 * A boot step whose start logs, waits on hold if set, throws failure if set, and otherwise ends
 * with outcome through context.done; stop only logs. The fields are static, so tests call reset.
 * First and Late log under their own simple names, so one behaviour can fill several boot entries.
 */
package fox.ninetales;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A boot step that records its start and stop and ends with the outcome a test sets.
 */
public class TestBoot extends FXBoot {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public static volatile FXProgressStatus outcome = FXProgressStatus.SUCCESS;
    public static volatile RuntimeException failure;
    /** While set, a start waits until it opens. */
    public static volatile CountDownLatch hold;

    public static void reset() {
        log.clear();
        outcome = FXProgressStatus.SUCCESS;
        failure = null;
        hold = null;
    }

    @Override
    public void start(FXInterface intf, FXProgressContext context) {
        log.add("start " + getClass().getSimpleName());
        try {
            // hold lets a test keep the boot in progress until it counts down.
            if (hold != null) {
                hold.await();
            }
        } catch (InterruptedException e) {
            // An interrupted wait fails the step instead of going on to report an outcome.
            throw new IllegalStateException(e);
        }
        if (failure != null) {
            throw failure;
        }
        context.done(outcome);
    }

    @Override
    public void stop(FXInterface intf) {
        log.add("stop " + getClass().getSimpleName());
    }

    public static class First extends TestBoot {
    }

    public static class Late extends TestBoot {
    }
}
