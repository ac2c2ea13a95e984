/*
 * Runs the MakeJad and JarProcessor programs in a separate JVM with this test's class path and the
 * temporary folder as working directory. It then checks what they print and write. The first test
 * builds a MIDlet jar holding a manifest, a config entry and a class entry and runs MakeJad on it.
 * It expects one renamed jar, its descriptor and an index page in the client folder, with the
 * config entries rewritten. The second test checks the usage text and the timestamp that
 * JarProcessor prints.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeJadTest {

    @TempDir
    Path dir;

    /**
     * Error output is merged into standard output, so one string holds both. The stream is read to
     * its end before waitFor, so the child never blocks on a full pipe.
     */
    private String run(String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(java.util.List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        process.waitFor();
        return output;
    }

    @Test
    void makeJadWritesJarJadAndIndexIntoClient() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", "Catch");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(dir.resolve("catch.jar").toFile()), manifest)) {
            out.putNextEntry(new ZipEntry("catch.config"));
            // The config text mixes several cases: an indented continuation line, a line with no
            // '=', a line with an empty key and a repeated key. The assertion on the packed jar
            // expects alpha, beta and zeta in sorted order, alpha joined with " two", beta holding
            // its last value, and the other two lines dropped.
            out.write("zeta=1\nalpha=\n  two\nnodelim\n=skipped\nbeta=x\nbeta=y\n".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("A.class"));
            out.write(new byte[] {1, 2, 3});
        }
        // MakeJad writes its output into this client folder, so the folder must exist before the
        // run.
        Files.createDirectories(dir.resolve("client"));

        String output = run("MakeJad", "http://dl.example/", "catch");

        // The test does not fix the jar's output name, so the jar is found by its suffix. The
        // descriptor and index link names are derived from it.
        File[] jars = dir.resolve("client").toFile().listFiles((d, name) -> name.endsWith(".jar"));
        assertEquals(1, jars.length, output);
        File jar = jars[0];
        String jarName = jar.getName();
        assertTrue(output.contains("Total JAR file length: " + jar.length()), output);
        String jad = Files.readString(dir.resolve("client").resolve(jarName.replace(".jar", ".jad")));
        assertTrue(jad.contains("MIDlet-Name: Catch\n"), jad);
        assertTrue(jad.contains("MIDlet-Jar-Size: " + jar.length() + "\n"), jad);
        assertTrue(jad.contains("MIDlet-Jar-URL: http://dl.example/client/" + jarName + "\n"), jad);
        String index = Files.readString(dir.resolve("client/index.html"));
        assertTrue(index.contains("href=\"http://dl.example/client/" + jarName + "\""), index);
        assertTrue(index.contains("href=\"http://dl.example/client/" + jarName.replace(".jar", ".jad") + "\""), index);
        try (ZipFile zip = new ZipFile(jar)) {
            // The class entry's three bytes must come through unchanged, while only the config
            // entry is rewritten.
            assertEquals("alpha= two\nbeta= y\nzeta= 1\n", new String(zip.getInputStream(zip.getEntry("catch.config")).readAllBytes(), "UTF-8"));
            assertEquals(3, zip.getInputStream(zip.getEntry("A.class")).readAllBytes().length);
        }
    }

    @Test
    void wrongArgumentsPrintUsageAndJarProcessorPrintsTheDateFiveYearsBack() throws Exception {
        // With one argument instead of two, MakeJad prints only the usage line.
        assertEquals("Usage: java MakeJad <output> <input>\n", run("MakeJad", "only-one"));
        String output = run("JarProcessor");
        // The first line carries four characters before the number, and the number runs up to the
        // first newline.
        long printed = Long.parseLong(output.substring(4, output.indexOf('\n')));
        // 157,680,000,000 ms is 5 × 365 × 86,400,000, that is 5 × 365 days. The one-minute margin
        // covers the gap between the child's clock reading and this one.
        long expected = System.currentTimeMillis() - 157_680_000_000L;
        assertTrue(Math.abs(printed - expected) < 60_000, output);
        assertTrue(output.contains("date = " + new java.util.Date(printed)), output);
    }
}
