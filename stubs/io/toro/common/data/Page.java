// Stands in for the server client's page of results.
package io.toro.common.data;

import java.util.List;

public class Page<T> {

    private final List<T> content;
    private final long totalElements;

    public Page(final List<T> content, final long totalElements) {
        this.content = content;
        this.totalElements = totalElements;
    }

    public List<T> getContent() {
        return content;
    }

    public long getTotalElements() {
        return totalElements;
    }
}
