/*
 * Runs two installer scripts by name through ScriptRunner after faking the operating system, user
 * name and home directory in the system properties, then checks the Boolean each script returns
 * and the installation directory it leaves in the context. Every test changes JVM-wide system
 * properties, so a copy taken before the test is put back after it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.ScriptRunner;

class InstallerScriptsTest {

    /**
     * Cloned when the test instance is built, before any property is changed. JUnit makes a new
     * instance for each test by default, so each test restores the properties as they were at its
     * own start.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private final File defaultDir = new File("/opt/mobileinteractionsuite");

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    /**
     * Each script run must return TRUE. A null home removes user.home entirely rather than setting
     * it to some value.
     */
    private InstallerContext runOnLinux(String script, String user, String home) throws Exception {
        System.setProperty("os.name", "Linux");
        System.setProperty("user.name", user);
        if (home == null) {
            System.clearProperty("user.home");
        } else {
            System.setProperty("user.home", home);
        }
        InstallerContext context = new InstallerContext(defaultDir);
        assertEquals(Boolean.TRUE, ScriptRunner.run(script, context));
        return context;
    }

    @Test
    void homeDirectoryScriptMovesOnlyANonAdminInstallation() throws Exception {
        assertEquals(new File("/home/jdoe/mobileinteractionsuite"),
                runOnLinux("I4jScript_Internal_3", "jdoe", "/home/jdoe").getInstallationDirectory());
        assertEquals(defaultDir, runOnLinux("I4jScript_Internal_3", "root", "/root").getInstallationDirectory());
        // Without a home directory, the script is expected to leave the default directory
        // unchanged even for a non-root user.
        assertEquals(defaultDir, runOnLinux("I4jScript_Internal_3", "jdoe", null).getInstallationDirectory());
    }

    @Test
    void platformScriptIsFalseOnUnixLikeSystemsOnly() throws Exception {
        // One context is reused for all three runs, because only the returned Boolean is checked,
        // not the directory.
        InstallerContext context = new InstallerContext(defaultDir);
        System.setProperty("os.name", "Linux");
        assertEquals(Boolean.FALSE, ScriptRunner.run("I4jScript_Internal_4", context));
        System.setProperty("os.name", "SunOS");
        assertEquals(Boolean.FALSE, ScriptRunner.run("I4jScript_Internal_4", context));
        System.setProperty("os.name", "Windows 10");
        assertEquals(Boolean.TRUE, ScriptRunner.run("I4jScript_Internal_4", context));
    }
}
