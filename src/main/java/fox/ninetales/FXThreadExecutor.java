/*
 * Process-wide helper that runs work on a cached thread pool or on the UI thread through a
 * Handler. For UI-thread work it can optionally block the caller until that work finishes.
 */
package fox.ninetales;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FXThreadExecutor {
    private static FXThreadExecutor instance = new FXThreadExecutor();
    private Handler mainHandler;
    private ExecutorService threadHandler;
    private Lock lock;
    private Condition condition;

    public static FXThreadExecutor getInstance() {
        return instance;
    }

    private FXThreadExecutor() {
        super();
        // Binds to the looper of the thread that first loads this class, so posts reach the UI
        // thread only if that first load happens there.
        this.mainHandler = new Handler(Looper.myLooper());
        // A cached pool reuses idle threads and creates new ones without limit, so runOnThread
        // does not queue behind busy tasks.
        this.threadHandler = Executors.newCachedThreadPool();
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
    }

    public void runOnThread(Runnable runnable) {
        threadHandler.execute(runnable);
    }

    public void runOnUIThread(Runnable runnable) {
        // 异步调用UI线程中的方法
        runOnUIThread(runnable, true);
    }

    public void runOnUIThread(Runnable runnable, boolean async) {
        // On the main thread the runnable runs inline at once, whatever async says, which also
        // avoids waiting on a post that this same thread would have to run.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            if (async) {
                this.mainHandler.post(runnable);
            } else {
                // The lock is taken before posting, so the UI thread cannot signal until await has
                // released it and no signal is lost.
                // done belongs to this call, so another caller's signal or a spurious wakeup does
                // not end the wait.
                final boolean[] done = {false};
                this.lock.lock();
                try {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runnable.run();
                            } finally {
                                FXThreadExecutor.this.lock.lock();
                                try {
                                    done[0] = true;
                                    FXThreadExecutor.this.condition.signalAll();
                                } finally {
                                    FXThreadExecutor.this.lock.unlock();
                                }
                            }
                        }
                    });
                    while (!done[0]) {
                        this.condition.await();
                    }

                } catch (InterruptedException e) {
                    // If the waiting thread is interrupted, it stops waiting and returns while the
                    // runnable may still be pending or running on the UI thread.
                    Log.e("fox", e.getMessage(), e);
                } finally {
                    this.lock.unlock();
                }
            }
        }
    }
}
