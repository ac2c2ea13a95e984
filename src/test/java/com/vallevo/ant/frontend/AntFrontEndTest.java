/*
 * Exercises the Ant front end. Target maps are parsed from a build file, and the panel groups
 * targets into sections and queues a target when its link is activated. The launcher runs queued
 * targets until polling stops, and the change monitor window lists the files a run added or
 * modified. A last test checks that collecting targets from a folder of build files writes wrapper
 * targets and a list of names defined in several files. These tests write to fixed folders under
 * the home tree and to build.xml in the working directory, not only to temporary folders.
 */
package com.vallevo.ant.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntFrontEndTest {

    private static final File MONITORED = new File("/home/user/projects2");

    /**
     * Returns the pane text of the visible frame titled "Change monitor", or an empty string while
     * no such frame is shown, so the polling loop can call it repeatedly.
     */
    private static String monitorText() {
        for (Frame frame : Frame.getFrames()) {
            if ("Change monitor".equals(frame.getTitle()) && frame.isVisible()) {
                return findPane(frame).getText();
            }
        }
        return "";
    }

    /**
     * Searches nested containers depth-first and returns the first editor pane found, or null if
     * there is none.
     */
    private static JEditorPane findPane(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JEditorPane) {
                return (JEditorPane) component;
            }
            if (component instanceof Container) {
                JEditorPane pane = findPane((Container) component);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    @Test
    void targetQueuedInThePanelRunsAndTheMonitorListsChangedFiles() throws Exception {
        // The nanoTime suffix gives the file a new name on every run, so the file does not exist
        // yet and counts as added rather than modified.
        String added = "web/added-" + System.nanoTime() + ".txt";
        File kept = new File(MONITORED, "kept.txt");
        new File(MONITORED, "src").mkdirs();
        Files.writeString(kept.toPath(), "old");
        // Backdating the file makes the later touch change its time, so kept.txt is reported as
        // modified.
        kept.setLastModified(1000000000000L);
        // The target touches three files: a new one under web, kept.txt, and one under src that
        // the monitor is expected to leave out.
        Files.writeString(Path.of("build.xml"), "<project name=\"t\">\n"
                + "<target name=\"build_web\" description=\"Builds the web part\">\n"
                + "<touch file=\"" + MONITORED + "/" + added + "\" mkdirs=\"true\"/><touch file=\"" + kept + "\"/>\n"
                + "<touch file=\"" + MONITORED + "/src/ignored.txt\"/></target>\n</project>");
        Project project = new Project();
        project.init();
        Project parsed = new Project();
        // The parsed project takes its setup from the initialised one through initSubProject, and
        // the build file's targets are read into it.
        project.initSubProject(parsed);
        Map<String, Target> targets = AntUtilities.getTargetMap(parsed, new File("build.xml"));
        TargetLauncher launcher = new TargetLauncher();
        launcher.setProject(project);
        launcher.setProgressListener(new FileTreeSnapshot());
        TargetSelectorPanel panel = new TargetSelectorPanel(launcher, targets);
        // Simulates activating the build_web link in the panel. The URL's last path part is the
        // target name, and the target is queued before start begins.
        panel.hyperlinkUpdate(new HyperlinkEvent(panel.targetListPane, HyperlinkEvent.EventType.ACTIVATED, new URL("http://host/build_web")));
        // start keeps polling until stopPolling is called, so it runs on its own thread.
        Thread queue = new Thread(launcher::start);
        queue.start();
        // Waits at most 100 × 100 ms = 10 s for the monitor to show its Modified heading.
        for (int i = 0; i < 100 && !monitorText().contains("Modified"); i++) {
            Thread.sleep(100);
        }
        launcher.stopPolling();
        queue.join(5000);
        String text = monitorText();
        int modified = text.indexOf("Modified");
        // The added path must fall after the "Added files" heading and before "Modified", and
        // kept.txt must fall after "Modified".
        assertTrue(text.indexOf(added) > text.indexOf("Added files"), text);
        assertTrue(text.indexOf(added) < modified, text);
        assertTrue(text.indexOf("kept.txt") > modified, text);
        assertFalse(text.contains("ignored.txt"), text);
    }

    @Test
    void panelWritesOneHeaderPerRunOfNamesInTheSameSection() {
        Map<String, Target> targets = new TreeMap<>();
        // The names include two prefixes, each in an underscore form and a camel-case form, plus
        // an upper-case name and a name with a leading underscore. The TreeMap orders them by char
        // value, so "Zed" sorts before "_hidden", which sorts before the lower-case names.
        for (String name : new String[] {"buildAll", "build_web", "clean", "deployWeb", "deploy_x", "Zed", "_hidden", ""}) {
            Target target = new Target();
            target.setDescription("About " + name);
            targets.put(name, target);
        }
        // A null launcher is enough here because only the generated HTML is read.
        String text = new TargetSelectorPanel(null, targets).targetListPane.getText();
        List<String> headers = new ArrayList<>();
        Matcher matcher = Pattern.compile("<h2>\\s*(\\S*)\\s*</h2>").matcher(text);
        while (matcher.find()) {
            headers.add(matcher.group(1));
        }
        // The headers follow the map order. buildAll and build_web share one "build" header, and
        // deployWeb and deploy_x share one "deploy" header.
        assertEquals(List.of("Zed", "_hidden", "build", "clean", "deploy"), headers);
        // Each target is a link whose URL ends in its name, followed by its description.
        assertTrue(text.matches("(?s).*<a href=\"http://host/build_web\">build_web</a>\\s+About build_web.*"), text);
    }

    @Test
    void stopPollingEndsStart() throws Exception {
        TargetLauncher launcher = new TargetLauncher();
        Thread queue = new Thread(launcher::start);
        queue.start();
        // stopPolling must make start return. The 3 s join keeps a hang from stalling the suite,
        // and the assertion then fails.
        launcher.stopPolling();
        queue.join(3000);
        assertFalse(queue.isAlive());
    }

    @Test
    void collectTargetsWritesWrappersAndNamesDefinedInSeveralFiles(@TempDir Path dir) throws Exception {
        File top = dir.resolve("scripts").toFile();
        new File(top, "sub").mkdirs();
        // run and init are each defined in more than one file, while clean and solo each appear in
        // one file only.
        Files.writeString(new File(top, "a.xml").toPath(), "<project><target name=\"init\"/><target name=\"run\"/><target name=\"clean\"/></project>");
        Files.writeString(new File(top, "sub/b.test.xml").toPath(), "<project><target name=\"run\"/><target name=\"init\"/></project>");
        Files.writeString(new File(top, "build.xml").toPath(), "<project><target name=\"run\"/><target name=\"solo\"/></project>");
        // broken.xml is cut off mid-tag, so it cannot be parsed. The expected name lists do not
        // include it.
        Files.writeString(new File(top, "broken.xml").toPath(), "<project><target");
        new File("/home/user/trash").mkdirs();
        // The result is written to alltargets.txt in the trash folder created above, not into the
        // scanned tree.
        AntUtilities.collectTargets(top);
        String written = Files.readString(Path.of("/home/user/trash/alltargets.txt"));
        // For a.xml the wrapper is a_run, which depends on init and runs in the scripts folder.
        // Its description is built from the same parts.
        assertTrue(written.contains("    <target name=\"a_run\" description=\"Do a run\" depends=\"init\">\n"
                + "        <ant antfile=\"${PROJECTBASELIB}/scripts/a.xml\" dir=\"${PROJECTBASELIB}/scripts\" target=\"run\"/>\n"
                + "    </target>\n\n"), written);
        // For sub/b.test.xml the wrapper is sub_b_run, with dir build/b. The name and dir use the
        // file name only up to its first dot, while antfile keeps the full path.
        assertTrue(written.contains("    <target name=\"sub_b_run\" description=\"Do sub b run\" depends=\"init\">\n"
                + "        <ant antfile=\"${PROJECTBASELIB}/scripts/sub/b.test.xml\" dir=\"${PROJECTBASELIB}/build/b\" target=\"run\"/>\n"), written);
        // init is expected to get no wrapper, clean has a single definition, and solo comes only
        // from build.xml. None of these is expected in the output.
        assertFalse(written.contains("_init\"") || written.contains("_clean\"") || written.contains("solo"), written);
        // The output ends with each name defined in several files and the files defining it, in
        // name order. build.xml is not among the files listed for run.
        assertTrue(written.endsWith("\n\ninit:[" + top + "/a.xml, " + top + "/sub/b.test.xml]\n\n"
                + "run:[" + top + "/a.xml, " + top + "/sub/b.test.xml]\n\n\n\n"), written);
    }
}
