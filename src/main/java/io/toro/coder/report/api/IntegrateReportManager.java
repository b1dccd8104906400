/*
 * Declares the report operations that the IDE runs against a named Integrate instance: listing,
 * lookup by id, saving a report or a page read from a stream, deleting, importing from a file and
 * exporting to a file. Each operation that changes reports has a matching Async method.
 */
package io.toro.coder.report.api;

import io.toro.integrate.report.Report;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

public interface IntegrateReportManager {

    List<Report> getReports(String integrateInstanceName);

    Optional<Report> getReportById(String integrateInstanceName, String id);

    /**
     * The integration tests expect the saved report with its server id, and null for an instance
     * that is not connected.
     */
    Report saveReport(String integrateInstanceName, Report report);

    void saveReportAsync(String integrateInstanceName, Report report);

    void saveReportPage(String integrateInstanceName, InputStream inputStream);

    void saveReportPageAsync(String integrateInstanceName, InputStream inputStream);

    void deleteReport(String integrateInstanceName, Report report);

    void deleteReportAsync(String integrateInstanceName, Report report);

    void importReport(String integrateInstanceName, File file);

    void importReportAsync(String integrateInstanceName, File file);

    void exportReport(String integrateInstanceName, Report report, File destinationFile);

    void exportReportAsync(String integrateInstanceName, Report report, File destinationFile);
}
