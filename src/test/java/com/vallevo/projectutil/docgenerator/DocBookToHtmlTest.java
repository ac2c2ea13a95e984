/*
 * Converts a small DocBook book with instruction files and checks the HTML produced. The
 * instruction text shows the format under test. Each block selects elements by name, optionally by
 * chapter level and enclosing element, and adds before and after text, table-of-contents records
 * and variables read from attributes. A block can also suppress content, and an extend line pulls
 * in a second file. One test runs main, which writes into the working directory, a second drives
 * the generator step by step into a folder, and a third checks that an undefined variable stops
 * the transform.
 */
package com.vallevo.projectutil.docgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocBookToHtmlTest {

    @TempDir
    static Path dir;

    static final String BOOK = "<book><title>Guide</title>\n"
            + "<chapter id=\"c1\"><title>Intro <acronym>X</acronym></title><para>Hello &lt;world&gt;</para>\n"
            + "<section><title>Sub &lt;one&gt; &amp; two</title><para>Text</para></section></chapter>\n"
            + "<chapter id=\"c2\"><title>Second</title><para>More</para><remark>hidden</remark></chapter>\n"
            + "<appendix><para>App</para><chapter><title>Nested</title></chapter></appendix>\n</book>";

    /**
     * The level-1 chapter block records title and subtitle in the table of contents, leaving out
     * acronyms. It also wraps each chapter in a div whose id comes from the element's id attribute
     * through the id variable.
     */
    static final String INSTRUCTIONS = "begin instruction\n at chapter level 1\n tocrecord 1 title subtitle -acronym\n"
            + " var id=@id\n before <div id=\"%&{id}\">\n after </div>\nend instruction\n"
            + "begin instruction\nat section within chapter\ntocrecord 2 title\nend instruction\n\n"
            + "begin instruction\nat para\nbefore <p>\nafter </p>\nend instruction\n"
            + "extend file more.txt\n";

    /**
     * Read through the extend line. The expected output shows the appendix paragraph rule applied
     * to App in place of the plain para rule, and the remark rule emptying the remark.
     */
    static final String MORE = "begin instruction\nat para within appendix\nbefore <p class=\"app\">\nafter </p>\nend instruction\n"
            + "begin instruction\nat remark\nignorecontent yes\nbefore [\nafter ]\nend instruction\n";

    @BeforeAll
    static void writeSources() throws Exception {
        Files.writeString(dir.resolve("book.xml"), BOOK);
        Files.writeString(dir.resolve("instructions.txt"), INSTRUCTIONS);
        Files.writeString(dir.resolve("more.txt"), MORE);
    }

    static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    @Test
    void mainWritesTheManualIntoTheWorkingFolder() throws Exception {
        // main gets the source, the top page name and the instructions, and writes every output
        // file into the current working directory.
        DocBookToHtml.main(new String[] {dir.resolve("book.xml").toString(), "manual.html", dir.resolve("instructions.txt").toString()});
        File top = new File("manual.html");
        // The top page matches the frameset written by writeTopFile, with the parts and contents
        // names formed by prefixing parts_ and contents_ to the top name.
        assertEquals("<html><head><title>Vallevo manual</title></head><frameset cols=\"20%,20%,*\">"
                + "<frame src=\"parts_manual.html\" name=\"mainParts\"><frame src=\"blank.html\" name=\"chapterList\">"
                + "<frame src=\"contents_manual.html\" name=\"manualContent\"></frameset></html>", read(top));
        assertTrue(new File("blank.html").isFile());
        // The escaped text from the source comes out escaped exactly once.
        assertTrue(read(new File("contents_manual.html")).contains("<p>Hello &lt;world&gt;</p>"));
        String parts = read(new File("parts_manual.html"));
        // Chapter pages get generated names of n plus digits. The link text is the
        // table-of-contents text, so Intro appears without its acronym.
        Matcher chapters = Pattern.compile("<a href=\"(n\\d+\\.html)\" target=\"chapterList\">([^<]*)</a>").matcher(parts);
        assertTrue(chapters.find());
        assertEquals("Intro ", chapters.group(2));
        String chapter = read(new File(chapters.group(1)));
        // The chapter page lists its level-2 section, escaped once, and links it to an anchor in
        // the contents page.
        assertTrue(chapter.matches(".*<h2>Intro </h2><a href=\"contents_manual.html#n\\d+\" target=\"manualContent\">Sub &lt;one&gt; &amp; two</a>.*"), chapter);
        assertTrue(chapters.find());
        assertEquals("Second", chapters.group(2));
        assertTrue(new File(chapters.group(1)).isFile());
    }

    @Test
    void instructionsApplyByElementLevelAncestorAndReadingOrder() throws Exception {
        File out = dir.resolve("out").toFile();
        out.mkdirs();
        // With a null top name, the output files are named contents.html, parts.html and
        // index.html inside the given folder.
        DocBookToHtml generator = new DocBookToHtml(dir.resolve("book.xml").toString(), null, dir.resolve("instructions.txt").toString(), out.getPath());
        // Instructions are read before transform and the result is saved after it.
        generator.readInstructions();
        generator.transform();
        generator.saveResult();
        // Anchor names are generated, so every n followed by digits is replaced by one placeholder
        // before comparing.
        String contents = read(new File(out, "contents.html")).replaceAll("n\\d+", "nX");
        // Text with no matching rule is copied as it is, the book title included. The chapter
        // nested in the appendix is not at level 1, so it gets no div. The remark keeps its
        // brackets but loses its text.
        assertEquals("Guide\n<a name=\"nX\" ></a><div id=\"c1\">Intro X<p>Hello &lt;world&gt;</p>\n"
                + "<a name=\"nX\" ></a>Sub &lt;one&gt; &amp; two<p>Text</p></div>\n"
                + "<a name=\"nX\" ></a><div id=\"c2\">Second<p>More</p>[]</div>\n"
                + "<p class=\"app\">App</p>Nested\n", contents);
        assertTrue(new File(out, "index.html").isFile());
        assertTrue(read(new File(out, "parts.html")).contains(">Second</a>"));
    }

    @Test
    void undefinedVariableStopsTheTransform() throws Exception {
        // Only id is defined, so the reference to missing cannot be resolved.
        Files.writeString(dir.resolve("bad.txt"), "begin instruction\nat chapter\nvar id=@id\nbefore %&{missing}\nend instruction\n");
        DocBookToHtml generator = new DocBookToHtml(dir.resolve("book.xml").toString(), null, dir.resolve("bad.txt").toString(), dir.toString());
        generator.readInstructions();
        IllegalArgumentException e = org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class, generator::transform);
        // The message is the variable name followed by ":Not found".
        assertEquals("missing:Not found", e.getMessage());
    }
}
