/*
 * Runs the health check tasks against a local JDK HTTP server. Its contexts serve a healthy page,
 * a page with an error text, a page without the info field, a server error, an XML monitor
 * document, and a response held until the class finishes. Each check fills a result set, and the
 * results are turned into "ok summary" lines for comparison. The tests cover the web and monitor
 * checks, Basic credentials, the run counters, the HTML status page written through Response,
 * scheduling with missed runs, and the scheduler's main.
 */
package com.vallevo.projectutil.healthchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.vallevo.projectutil.http.Response;

class HealthCheckTest {

    /**
     * Three of the properties are expected in the results and Other is not. The target object is
     * reported by its name.
     */
    static final String XMLMON = "<monitor><property name=\"Server started\" value=\"today\"/>"
            + "<property name=\"Session count\" value=\"3\"/><property name=\"Free memory\" value=\"512\"/>"
            + "<property name=\"Other\" value=\"x\"/><targetObject name=\"Catch service\"/></monitor>";
    static HttpServer server;
    static String base;
    /**
     * The handlers run on the server's pool threads while the test thread reads this value, hence
     * volatile.
     */
    static volatile String authorization;
    /**
     * Holds the slow handler until stop counts it down, so a check against it stays in progress
     * for the whole class.
     */
    static final CountDownLatch release = new CountDownLatch(1);

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page("/good", 200, "<html><head><title>Minex debug</title></head><body>Minex is running"
                + "<input type=\"hidden\" name=\"vallevo-web-info\" value=\"Build 118\"></body></html>");
        page("/error", 200, "<html><head><title>T</title></head><body>Hi<p>Fatal Error in page</p>"
                + "<input type=hidden name=vallevo-web-info value=1></body></html>");
        page("/noinfo", 200, "<html><head><title>T</title></head><body>Hi</body></html>");
        page("/broken", 500, "down");
        page("/xmlmon", 200, XMLMON);
        server.createContext("/slow", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            // A length of -1 tells the server there is no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // A cached pool lets other requests be served while a slow request waits on the latch.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    static void page(String path, int status, String body) {
        server.createContext(path, exchange -> {
            // Keeps the Authorization header of the latest request, or null when the request had
            // none.
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @AfterAll
    static void stop() {
        release.countDown();
        server.stop(0);
    }

    static HealthCheckTaskResultSet check(AbstractHealthCheckTask task) throws Exception {
        HealthCheckTaskResultSet results = new HealthCheckTaskResultSet();
        task.performCheck(results);
        return results;
    }

    static List<String> summaries(HealthCheckTaskResultSet results) {
        List<String> lines = new ArrayList<>();
        for (HealthCheckResult result : results.getResults()) {
            lines.add(result.wasOK() + " " + result.getSubTaskSummary());
        }
        return lines;
    }

    @Test
    void webCheckReportsThePageAndSendsBasicCredentials() throws Exception {
        // The expected lines show the info value lower-cased, so "Build 118" becomes "build 118",
        // and each passing step ends in "... OK".
        HealthCheckTaskResultSet results = check(new WebServerCheckTask(1000, "Minex", "l", base + "/good", "admin", "secret"));
        assertEquals(List.of("true Query " + base + "/good ... OK", "true Title: Minex debug ... OK",
                "true Info: build 118 ... OK", "true First text: Minex is running ... OK",
                "true Checking body for errors  ... OK"), summaries(results));
        // This is the header built from the given user and password. The next check passes no
        // credentials and must send no header.
        assertEquals("Basic YWRtaW46c2VjcmV0", authorization);
        check(new WebServerCheckTask(1000, "Minex", "l", base + "/good", null, null));
        assertNull(authorization);
    }

    @Test
    void webCheckFailsOnErrorTextAndMissingInfo() throws Exception {
        HealthCheckTaskResultSet error = check(new WebServerCheckTask(1000, "E", "l", base + "/error", null, null));
        assertFalse(error.wasOk());
        assertTrue(summaries(error).contains("false Checking body for errors  ... Fatal Error in page"), summaries(error).toString());
        HealthCheckTaskResultSet noInfo = check(new WebServerCheckTask(1000, "N", "l", base + "/noinfo", null, null));
        assertTrue(summaries(noInfo).contains("false Info: missing"));
        assertFalse(noInfo.wasOk());
    }

    @Test
    void errorStatusFailsTheRunWithItsMessage() {
        WebServerCheckTask task = new WebServerCheckTask(1000, "B", "l", base + "/broken", null, null);
        // run records the failure in the task instead of throwing, giving one error, no completed
        // schedule and a last exception text that names status 500.
        task.run();
        assertFalse(task.wasOk());
        assertTrue(task.getLastException().contains("500"), task.getLastException());
        assertEquals(1, task.getErrorCount());
        assertEquals(0, task.getDoneSchedules());
    }

    @Test
    void strikeCheckReportsMonitorPropertiesAndTargetObjects() throws Exception {
        // The monitor check adds one line for each expected property and target object after the
        // query line.
        HealthCheckTaskResultSet results = check(new StrikeServerCheckTask(1000, "S", "l", base + "/xmlmon", "admin", "admin"));
        assertEquals(List.of("true Query " + base + "/xmlmon ... OK", "true Server started today ... OK",
                "true Session count 3 ... OK", "true Free memory 512 ... OK", "true Catch service ... OK"), summaries(results));
        assertEquals("Basic YWRtaW46YWRtaW4=", authorization);
    }

    @Test
    void strikeMainPrintsTheResultLines() throws Exception {
        // A second server on port 1112 serves the monitor document for main, which is given no
        // arguments.
        HttpServer local = HttpServer.create(new InetSocketAddress("localhost", 1112), 0);
        local.createContext("/xmlmon", exchange -> {
            byte[] bytes = XMLMON.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        local.start();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // System.out is swapped to capture what main prints, and the finally block restores it
            // even when main fails.
            System.setOut(new PrintStream(printed, true));
            StrikeServerCheckTask.main(new String[0]);
        } finally {
            System.setOut(console);
            local.stop(0);
        }
        assertTrue(printed.toString().contains("Session count 3 ... OK\nFree memory 512 ... OK\nCatch service ... OK"), printed.toString());
    }

    static String statusPage(HealthCheckTask task) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frontend is given a null request here and writes the page straight into the buffer
        // through Response.
        new HealthCheckHtmlFrontend(List.of(task)).handle(null, new Response(out));
        return out.toString("UTF-8");
    }

    @Test
    void statusPageShowsPassingTasksGreenAndFailingTasksRedWithTheError() throws Exception {
        WebServerCheckTask good = new WebServerCheckTask(1000, "Good site", "http://good/", base + "/good", null, null);
        good.run();
        String page = statusPage(good);
        assertTrue(page.contains("<b>Good site</b><br><i><a href=http://good/>"), page);
        // A task whose last run passed is drawn green, a failing one red with its error text, and
        // one still waiting yellow.
        assertTrue(page.contains("bgcolor=#a0ffa0"), page);
        assertTrue(page.contains("Title: Minex debug ... OK"), page);
        assertTrue(page.contains("Check counts, done:1 missed:0 fails:0"), page);
        WebServerCheckTask bad = new WebServerCheckTask(1000, "Bad site", "http://bad/", base + "/broken", null, null);
        bad.run();
        page = statusPage(bad);
        assertTrue(page.contains("bgcolor=#ffa0a0"), page);
        assertTrue(page.contains("Error: Server returned HTTP response code: 500"), page);
        assertTrue(page.contains("done:0 missed:0 fails:1"), page);
    }

    @Test
    void launchCheckWaitsUntilDueAndCountsMissesWhileRunning() throws Exception {
        // The period is 60,000 ms, and the slow handler never answers during the test, so a
        // started check stays waiting.
        StrikeServerCheckTask task = new StrikeServerCheckTask(60000, "Slow", "l", base + "/slow", null, null);
        // The first launch at 1000 starts a check, sets the last schedule to 1000 and the next to
        // 1000 + 60,000 = 61,000.
        task.launchCheck(1000);
        assertEquals(1000, task.getLastSchedule());
        assertEquals(61000, task.getNextSchedule());
        // At 2000 the task is not yet due, so nothing changes and no miss is counted.
        task.launchCheck(2000);
        assertEquals(1000, task.getLastSchedule());
        assertEquals(0, task.getMissedSchedules());
        assertTrue(task.isWaiting());
        assertTrue(statusPage(task).contains("bgcolor=#ffffa0"));
        // Both the launch at 61,000 and the one at 62,000 come while the first check is still
        // waiting. Each counts as a miss, and the last schedule stays 1000.
        task.launchCheck(61000);
        task.launchCheck(62000);
        assertEquals(2, task.getMissedSchedules());
        assertEquals(1000, task.getLastSchedule());
    }

    @Test
    void schedulerServesTheStatusPage() throws Exception {
        // main keeps serving until the program ends, so it runs on a daemon thread that does not
        // keep the JVM alive.
        Thread main = new Thread(() -> HealthCheckScheduler.main(new String[0]));
        main.setDaemon(true);
        main.start();
        String page = null;
        // Retries up to 50 × 100 ms = 5 s while the scheduler's server comes up on port 4242.
        for (int i = 0; i < 50 && page == null; i++) {
            try {
                page = new String(new URL("http://localhost:4242/").openStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(page);
        // The status page lists the tasks the scheduler sets up, by their names.
        assertTrue(page.contains("<b>Minex Strike server CSS</b>"), page);
        assertTrue(page.contains("<b>Devforum</b>"), page);
    }
}
