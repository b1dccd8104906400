// Stands in for the server's report; two reports are equal when their ids and names are.
package io.toro.integrate.report;

public record Report(String id, String name) {
}
