// Stand-in for the host platform: thread pools over java.util.concurrent; a task run once runs in the calling
// thread, as the schedule stand-in does, so what it does is done when the call returns.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        return new ThreadPool() {
            @Override
            public void execute(Runnable task) {
                executor.execute(task);
            }

            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return executor.submit(task);
            }
        };
    }
}
