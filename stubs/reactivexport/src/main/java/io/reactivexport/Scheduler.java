/* Stand-in for the shaded RxJava (io.reactivexport) that no registry serves: hands on to RxJava 2. */
package io.reactivexport;

import java.util.concurrent.Executor;

public class Scheduler {
    final io.reactivex.Scheduler scheduler;

    /** A scheduler that runs work on the given executor. */
    public Scheduler(Executor executor) {
        this.scheduler = io.reactivex.schedulers.Schedulers.from(executor);
    }
}
