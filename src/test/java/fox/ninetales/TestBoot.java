package fox.ninetales;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A boot step that records its start and stop and ends with the outcome a test sets.
 */
public class TestBoot extends FXBoot {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public static volatile FXProgressStatus outcome = FXProgressStatus.SUCCESS;
    public static volatile RuntimeException failure;

    public static void reset() {
        log.clear();
        outcome = FXProgressStatus.SUCCESS;
        failure = null;
    }

    @Override
    public void start(FXInterface intf, FXProgressContext context) {
        log.add("start " + getClass().getSimpleName());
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
