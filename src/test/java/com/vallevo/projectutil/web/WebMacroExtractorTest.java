package com.vallevo.projectutil.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebMacroExtractorTest {

    private static final String BASE = "/home/user/webprojects/content/www.sitehost.example/webgen/src/";
    private static final String OUT = "/home/user/tmp/macrofied/src/";
    private final String part = "macrotest" + System.nanoTime();

    @AfterEach
    void cleanUp() {
        delete(new File(BASE, part));
        delete(new File(OUT, part));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }

    private File extract(String name, String page) throws Exception {
        File source = new File(BASE, part + "/" + name);
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), page);
        WebMacroExtractor.main(new String[0]);
        return new File(OUT, part + "/" + name);
    }

    private String trailer(String name) {
        return "\n\n---next,textile\n\nNext, read the \\0\\ " + part + "/" + name + " \\\\ section.\n\n#MACRO_DEFS\n#DEF \\0\\\n"
                + "<a href=\"{relocatable: /" + part + "/" + name + "}\">\n\n</a>\n\n";
    }

    @Test
    void anchorsBecomeNumberedMacrosWithTheirDefinitions() throws Exception {
        File out = extract("docs/a.page", "---\ntitle: a\n---\nSee <a href=\"{relocatable: /docs/}\">the docs</a> or"
                + " <a href=\"/shop\">\n!http://www.sitehost.example/assets/images/logo.gif!\n</a> now.");
        assertEquals("---\ntitle: a\n---\nSee \\0\\ the docs \\\\  or \\1\\ now."
                + "\n\n#MACRO_DEFS\n#DEF \\0\\\n<a href=\"{relocatable: /docs/}\">\n\n</a>\n\n"
                + "#DEF \\1\\\n<a href=\"/shop\">\n!http://www.sitehost.example/assets/images/logo.gif!\n</a>\n\n"
                + trailer("docs/a.page"), Files.readString(out.toPath()));
    }

    @Test
    void pageWithoutAnchorsGetsOnlyTheTrailer() throws Exception {
        File out = extract("plain.page", "Just text.");
        assertEquals("Just text." + trailer("plain.page"), Files.readString(out.toPath()));
    }

    @Test
    void anchorWithoutEndTagStopsTheRunAndWritesNothing() throws Exception {
        assertFalse(extract("broken.page", "See <a href=\"/x\">the docs").exists());
    }
}
