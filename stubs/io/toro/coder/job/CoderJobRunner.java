// Stands in for the IDE's runner of background jobs, one at a time.
package io.toro.coder.job;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class CoderJobRunner {

    private static final CoderJobRunner INSTANCE = new CoderJobRunner();

    private final Executor executor = Executors.newSingleThreadExecutor();

    public static CoderJobRunner getInstance() {
        return INSTANCE;
    }

    public void runJob(final String name, final CoderJob<?> job) {
        executor.execute(() -> run(name, job));
    }

    public static void run(final String name, final CoderJob<?> job) {
        try {
            job.run();
        } catch (RuntimeException e) {
            System.err.println(name + " failed: " + e.getMessage());
        }
    }
}
