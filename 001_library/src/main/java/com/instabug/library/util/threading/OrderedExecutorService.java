/*
 * Keeps one SerialQueue for each key in a map. Each queue hands its tasks to the shared executor
 * one at a time, and the finally of each task starts the next one. Order therefore holds within a
 * key, while different keys share the pool's threads.
 */
package com.instabug.library.util.threading;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs the tasks of one key one after another, in the order they were given, on a shared pool;
 * tasks of different keys may run side by side.
 */
public class OrderedExecutorService {

    private final Executor executor;
    /**
     * Read and written only inside the synchronized queueOf. Entries are never removed, so one
     * queue stays for each key ever used.
     */
    private final Map<String, SerialQueue> queues = new HashMap<>();

    public OrderedExecutorService(Executor executor) {
        this.executor = executor;
    }

    public void execute(String key, Runnable task) {
        queueOf(key).add(task);
    }

    public <T> Future<T> submit(String key, Callable<T> task) {
        // The FutureTask lets the caller wait on or read the result while the queue runs it as a
        // plain Runnable. An exception thrown by the task is kept in the future and does not reach
        // the queue.
        FutureTask<T> future = new FutureTask<>(task);
        execute(key, future);
        return future;
    }

    private synchronized SerialQueue queueOf(String key) {
        SerialQueue queue = queues.get(key);
        if (queue == null) {
            queue = new SerialQueue(executor);
            queues.put(key, queue);
        }
        return queue;
    }

    private static final class SerialQueue {
        private final Executor executor;
        private final java.util.ArrayDeque<Runnable> tasks = new java.util.ArrayDeque<>();
        /**
         * True from the moment a task is handed to the executor until the queue is found empty.
         * add starts the chain only while it is false.
         */
        private boolean running;

        SerialQueue(Executor executor) {
            this.executor = executor;
        }

        synchronized void add(Runnable task) {
            tasks.add(task);
            if (!running) next();
        }

        private synchronized void next() {
            Runnable task = tasks.poll();
            // Cleared when the queue is empty so the next add restarts the chain. Set before
            // execute so that a concurrent add cannot start a second task of the same key.
            running = task != null;
            if (task == null) return;
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The finally makes even a throwing task pass control on. next then runs on
                    // the pool thread and takes this queue's lock.
                    next();
                }
            });
        }
    }
}
