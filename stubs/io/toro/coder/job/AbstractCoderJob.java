// Stands in for the IDE's base job; a job is its own progress monitor.
package io.toro.coder.job;

import java.util.function.Consumer;
import java.util.function.Function;

public abstract class AbstractCoderJob<T> implements CoderJob<T> {

    protected volatile T result;

    @Override
    public T getResult() {
        return result;
    }

    public static <T> CoderJob<T> createFutureJob(final Function<CoderJob<T>, T> task) {
        return new AbstractCoderJob<T>() {
            @Override
            public void run() {
                result = task.apply(this);
            }
        };
    }

    public static CoderJob<Void> createSimpleJob(final Consumer<CoderJob<Void>> task) {
        return createFutureJob(monitor -> {
            task.accept(monitor);
            return null;
        });
    }
}
