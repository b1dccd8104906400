// Stands in for the IDE's runner of the user's jobs; it shows a failure as an error dialog would.
package io.toro.coder.job.ui;

import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;

public final class CoderUIJobRunner {

    private static final CoderUIJobRunner INSTANCE = new CoderUIJobRunner();

    public static CoderUIJobRunner getInstance() {
        return INSTANCE;
    }

    public void runUIJob(final String name, final Object shell, final CoderJob<?> job, final boolean sync) {
        if (sync) {
            CoderJobRunner.run(name, job);
        } else {
            CoderJobRunner.getInstance().runJob(name, job);
        }
    }
}
