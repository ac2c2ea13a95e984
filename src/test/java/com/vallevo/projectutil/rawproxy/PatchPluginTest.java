package com.vallevo.projectutil.rawproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class PatchPluginTest {

    @Test
    void mainWritesAGlassfishServerThatIsAlwaysConnected() throws Exception {
        Assumptions.assumeTrue(new File("/opt/idea-6180/plugins/Glassfish/lib/glassfishIntegration.jar").isFile(),
                "the jars are laid by stubs/glassfish/lay-jars.sh");
        File written = new File("/home/jdoe/tmp/gfi/com/fuhrer/idea/glassfish/server/GlassfishServer.class");
        written.delete();
        PatchPlugin.main(new String[0]);
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File("/home/jdoe/tmp/gfi/").toURI().toURL()}, null)) {
            Class<?> server = loader.loadClass("com.fuhrer.idea.glassfish.server.GlassfishServer");
            Object instance = server.getDeclaredConstructor().newInstance();
            assertEquals(Boolean.TRUE, server.getMethod("isConnected").invoke(instance));
        }
    }
}
