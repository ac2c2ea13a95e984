package com.vallevo.projectutil.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageParserTest {

    @TempDir
    Path dir;

    private String parse(String html) throws Exception {
        Files.writeString(dir.resolve("about.html"), html);
        PageParser.main(new String[] {dir.resolve("about.html").toString(), dir.resolve("about.page").toString()});
        return Files.readString(dir.resolve("about.page"));
    }

    @Test
    void mainWritesFrontMatterAndTextileBody() throws Exception {
        String page = parse("<!DOCTYPE html>\n<html><head><title>About us</title></head><body>\n<h1>About</h1><hr>"
                + "<p>We make <b>tools</b> for builds.<br>See <a href=\"/docs/\" name=\"d\">the docs</a> now.</p>"
                + "<img src=\"/assets/images/logo.gif\"></body></html>");
        assertEquals("---\ntitle: about.html\ninMenu: true\norderInfo: 0\n---\n\n\n*About*\n\nWe make *tools* for builds.\n\n"
                + "See <a href=\"{relocatable: /docs/}\" name=\"d\">the docs</a> now.\n\n"
                + "!http://www.sitehost.example/assets/images/logo.gif!", page);
    }

    @Test
    void onlyGifAndJpgUnderAssetsImagesBecomeImageReferences() throws Exception {
        String page = parse("<html>\n<head></head><body>"
                + "<img src=\"assets/images/a/photo.jpg\"><img src=\"/assets/images/ClearPixel.gif\">"
                + "<img src=\"/assets/images/clicker.gif\"><img src=\"/assets/images/opacity.jpg\">"
                + "<img src=\"/img/other.gif\"><img src=\"x.gif/assets/images/late\"><img src=\"/assets/images/pic.png\">"
                + "</body></html>");
        assertEquals("---\ntitle: about.html\ninMenu: true\norderInfo: 0\n---\n\n\n!http://www.sitehost.example/assets/images/a/photo.jpg!", page);
    }
}
