// Stands in for the server client's page request.
package io.toro.common.data;

public record Pageable(int page, int size) {

    public Pageable {
        if (size < 1) {
            throw new IllegalArgumentException("Page size under one: " + size);
        }
    }

    public static Pageable create(final int page, final int size) {
        return new Pageable(page, size);
    }
}
