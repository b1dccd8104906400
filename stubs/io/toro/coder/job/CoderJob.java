// Stands in for the IDE's job.
package io.toro.coder.job;

public interface CoderJob<T> extends Runnable {

    T getResult();
}
