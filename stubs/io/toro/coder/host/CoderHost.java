// Stands in for the IDE: starts the bundle in Felix and runs its jobs from commands read on standard input.
package io.toro.coder.host;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.report.api.IntegrateReportManager;
import io.toro.integrate.report.Report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public final class CoderHost {

    private static Framework framework;
    private static IntegrateReportManager reports;
    private static IntegrateInstanceStore store;
    private static EventAdmin eventAdmin;

    public static Framework start() throws Exception {
        framework = Atomos.newAtomos().newFramework(Collections.singletonMap(
                "org.osgi.framework.storage", Files.createTempDirectory("coder-host").toString()));
        framework.start();
        return framework;
    }

    public static <T> T service(final Class<T> type) throws InterruptedException {
        final ServiceTracker<T, T> tracker = new ServiceTracker<>(framework.getBundleContext(), type, null);
        tracker.open();
        return tracker.waitForService(10000);
    }

    public static void main(final String[] args) throws Exception {
        start().getBundleContext().registerService(EventHandler.class,
                event -> System.out.println("changed " + event.getProperty("projectName")),
                new Hashtable<>(Collections.singletonMap("event.topics", "coder/integrate/report/changed")));
        reports = service(IntegrateReportManager.class);
        store = service(IntegrateInstanceManager.class).getIntegrateInstanceStore();
        eventAdmin = service(EventAdmin.class);
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(line -> {
            try {
                System.out.println(run(line));
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("missing a word: " + line);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        });
        framework.stop();
        framework.waitForStop(10000);
        System.exit(0);
    }

    private static String run(final String line) throws Exception {
        final boolean async = line.startsWith("async ");
        final String[] words = line.replaceFirst("^async ", "").trim().split("\\s+", 3);
        final Runnable action;
        switch (words[0]) {
            case "connect":
                action = () -> store.connect(words[1]);
                break;
            case "disconnect":
                action = () -> store.disconnect(words[1]);
                break;
            case "remove":
                action = () -> store.remove(words[1]);
                break;
            case "list":
                return "reports" + reports.getReports(words[1]).stream().map(report -> "\n" + report)
                        .collect(Collectors.joining());
            case "show":
                return report(words[1], words[2]).toString();
            case "save":
                final Report report = new Report(null, words[2]);
                if (!async) {
                    return "saved " + reports.saveReport(words[1], report);
                }
                action = () -> reports.saveReportAsync(words[1], report);
                break;
            case "page":
                final InputStream page = new FileInputStream(words[2]);
                action = async ? () -> reports.saveReportPageAsync(words[1], page)
                        : () -> reports.saveReportPage(words[1], page);
                break;
            case "delete":
                action = async ? () -> reports.deleteReportAsync(words[1], report(words[1], words[2]))
                        : () -> reports.deleteReport(words[1], report(words[1], words[2]));
                break;
            case "import":
                action = async ? () -> reports.importReportAsync(words[1], new File(words[2]))
                        : () -> reports.importReport(words[1], new File(words[2]));
                break;
            case "export":
                final String[] idAndFile = words[2].split("\\s+", 2);
                final Report exported = report(words[1], idAndFile[0]);
                action = async ? () -> reports.exportReportAsync(words[1], exported, new File(idAndFile[1]))
                        : () -> reports.exportReport(words[1], exported, new File(idAndFile[1]));
                break;
            case "refresh":
                action = () -> eventAdmin.postEvent(new Event("coder/integrate/report/refresh",
                        Collections.singletonMap("projectName", words[1])));
                break;
            default:
                return "unknown command: " + words[0];
        }
        action.run();
        return async ? "started" : "done";
    }

    private static Report report(final String instanceName, final String id) {
        return reports.getReportById(instanceName, id)
                .orElseThrow(() -> new NoSuchElementException("no report " + id));
    }
}
