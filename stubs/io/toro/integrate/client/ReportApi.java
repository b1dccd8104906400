// Stands in for the server's report API, with its reports in memory; a report's text is its name.
package io.toro.integrate.client;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.event.IntegrateEvent;
import io.toro.integrate.core.event.ReportEvent;
import io.toro.integrate.report.Report;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ReportApi {

    private final Map<String, Report> reports = new LinkedHashMap<>();
    private final Consumer<IntegrateEvent> events;
    private int lastId;

    public ReportApi(final Consumer<IntegrateEvent> events) {
        this.events = events;
    }

    public Page<Report> getReports() {
        return getReports(Pageable.create(0, 10));
    }

    public synchronized Page<Report> getReports(final Pageable pageable) {
        return new Page<>(reports.values().stream().skip((long) pageable.page() * pageable.size())
                .limit(pageable.size()).collect(Collectors.toList()), reports.size());
    }

    public synchronized Report saveReportAsync(final Report report) {
        final Report saved = report.id() == null ? new Report(String.valueOf(++lastId), report.name()) : report;
        reports.put(saved.id(), saved);
        events.accept(new ReportEvent(ReportEvent.Event.SAVED, saved));
        return saved;
    }

    public void saveReport(final InputStream inputStream) {
        saveReportAsync(new Report(null, new BufferedReader(new InputStreamReader(inputStream)).lines()
                .collect(Collectors.joining("\n")).trim()));
    }

    public synchronized void deleteReportById(final String id) {
        Optional.ofNullable(reports.remove(id))
                .ifPresent(report -> events.accept(new ReportEvent(ReportEvent.Event.DELETED, report)));
    }

    public void importReport(final File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            saveReport(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void exportReport(final String id, final OutputStream out) throws IOException {
        out.write(Objects.requireNonNull(reports.get(id), "No report " + id).name().getBytes());
    }
}
