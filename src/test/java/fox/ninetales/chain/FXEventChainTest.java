/*
 * Checks FXEventChain, which runs posted tasks one at a time, each passing control on when the
 * chain is fired with new arguments. Waiters run once every posted task has fired, reject ends the
 * chain early for its waiters, and an exception thrown by a task or passed to throwEx goes to the
 * exception handlers instead of the next task.
 */
package fox.ninetales.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FXEventChainTest {

    private final List<String> log = new ArrayList<>();
    private final FXEventChain chain = new FXEventChain();

    @Test
    public void tasksRunOneAfterAnotherAndWaitersWhenAllHaveFired() {
        // Keeps the chain handed to the first task so the test can fire it later, as an
        // asynchronous task would.
        List<FXEventChain> held = new ArrayList<>();
        // The first posted task runs at once, with null arguments because nothing has fired yet.
        chain.post((c, args) -> {
            log.add("first " + Arrays.toString(args));
            held.add(c);
        });
        chain.post((c, args) -> log.add("second " + args[0])).wait((c, args) -> log.add("done " + args[0]));
        assertEquals(Arrays.asList("first null"), log);
        assertFalse(chain.isFinish());

        // Firing starts the second task with the fired arguments; the second never fires, so the
        // test fires the chain itself to reach the waiter.
        held.get(0).fire("a");
        assertEquals(Arrays.asList("first null", "second a"), log);
        chain.fire("b");
        assertEquals(Arrays.asList("first null", "second a", "done b"), log);
        assertTrue(chain.isFinish());
        // a waiter added after the end gets the chain's last args as they are
        chain.wait((c, args) -> log.add("late " + Arrays.toString(args)));
        assertEquals("late [b]", log.get(3));
    }

    @Test
    public void rejectDropsTheRestAndRefusesNewTasksUntilReset() {
        List<FXEventChain> held = new ArrayList<>();
        chain.post((c, args) -> held.add(c)).post((c, args) -> log.add("never"));
        chain.wait((c, args) -> log.add("waited " + args[0]));
        // Reject skips the queued second task and gives the waiter the reject argument; the chain
        // then runs no new task until reset.
        held.get(0).reject("stop");
        assertTrue(chain.isFinish());
        chain.post((c, args) -> log.add("refused"));
        assertEquals(Arrays.asList("waited stop"), log);

        chain.reset();
        chain.post((c, args) -> log.add("after reset"));
        assertEquals(Arrays.asList("waited stop", "after reset"), log);
    }

    @Test
    public void aThrowingTaskOrThrowExReachesTheExceptionHandlers() {
        chain.post((c, args) -> {
            throw new IllegalStateException("broken");
        }).post((c, args) -> log.add("never"));
        // The handler is added after the task threw, yet it still receives the exception, and the
        // second task never runs.
        chain.exception((c, args) -> log.add("caught " + ((Exception) args[0]).getMessage()));
        assertEquals(Arrays.asList("caught broken"), log);

        FXEventChain other = new FXEventChain();
        other.exception((c, args) -> log.add("handler " + args[0]));
        // throwEx hands its argument straight to the handler and leaves the chain unfinished.
        other.post((c, args) -> c.throwEx("bad input"));
        assertEquals(Arrays.asList("caught broken", "handler bad input"), log);
        assertFalse(other.isFinish());
    }
}
