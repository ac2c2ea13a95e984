package com.vallevo.projectutil.versiontracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackListenerTest {

    @TempDir
    static Path dir;
    static File root;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        root = dir.resolve("root").toFile();
        write(new File(root, "a/version.properties"), "major=1\nminor=08\n");
        write(new File(root, "c/version.properties"), "build=41\n");
        write(new File(root, "a/b/version.properties"), "deep=5\n");
        write(new File(root, "a/other.properties"), "minor=08\n");
        write(dir.resolve("version.properties").toFile(), "minor=08\n");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Thread server = new Thread(() -> TrackListener.main(
                new String[] {"version.properties", root.getPath(), "2", String.valueOf(port)}));
        server.setDaemon(true);
        server.start();
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static String get(String path) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = s.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String change(String command, File file, String property) throws Exception {
        return get(command + java.net.URLEncoder.encode(file.getPath() + ":" + property, "UTF-8"));
    }

    static String minor(File file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            p.load(in);
        }
        return p.getProperty("minor");
    }

    @Test
    void indexLinksToTheEditor() throws Exception {
        String page = get("/");
        assertTrue(page.startsWith("HTTP/1.1 200 OK\r\n"), page);
        assertTrue(page.contains("Content-Type: text/html"), page);
        assertTrue(page.contains("<A HREF=\"/editVersions\">[Edit versions]</A>"), page);
    }

    @Test
    void editorListsTargetFilesDownToTheGivenDepth() throws Exception {
        String page = get("/editVersions");
        assertTrue(page.contains("a/version.properties"), page);
        assertTrue(page.contains("build = 41"), page);
        assertTrue(page.contains("/increase" + java.net.URLEncoder.encode(root.getPath() + "/c/version.properties:build", "UTF-8")), page);
        assertFalse(page.contains("deep"), page);
        assertFalse(page.contains("other.properties"), page);
    }

    @Test
    void increaseAndDecreaseChangeTheFileAndShowTheList() throws Exception {
        File file = new File(root, "a/version.properties");
        String page = change("/increase", file, "minor");
        assertEquals("09", minor(file));
        assertTrue(page.contains("minor = 09"), page);
        change("/decrease", file, "minor");
        assertEquals("08", minor(file));
        File zero = new File(root, "z/version.properties");
        write(zero, "minor=00\n");
        change("/decrease", zero, "minor");
        assertEquals("-1", minor(zero));
        change("/increase", zero, "minor");
        assertEquals("00", minor(zero));
    }

    @Test
    void filesOutsideTheRootOrOfAnotherNameStayUnchanged() throws Exception {
        File outside = dir.resolve("version.properties").toFile();
        File otherName = new File(root, "a/other.properties");
        String page = change("/increase", outside, "minor");
        change("/increase", new File(root, "../version.properties"), "minor");
        change("/increase", otherName, "minor");
        assertEquals("08", minor(outside));
        assertEquals("08", minor(otherName));
        assertTrue(page.contains("build = 41"), page);
    }

    @Test
    void otherPathsAreAnsweredWithTheFileUnderHomeOrNotFound() throws Exception {
        assertTrue(get("/no-such-file-here").startsWith("HTTP/1.1 404 File Not Found"));
        Path home = Files.createTempDirectory(Path.of("/home"), "tracklistener");
        try {
            Files.writeString(home.resolve("s.html"), "<p>static page</p>");
            String reply = get("/" + home.getFileName() + "/s.html");
            assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"), reply);
            assertTrue(reply.endsWith("\r\n\r\n<p>static page</p>"), reply);
        } finally {
            Files.delete(home.resolve("s.html"));
            Files.delete(home);
        }
    }
}
