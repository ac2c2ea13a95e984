/*
 * Checks the documentation process runner against a fake FTP server with one account, a writable
 * upload folder and a read-only folder. A control file holds begin process / end process blocks.
 * Each block names a title, DocBook source, instructions, build folder, and picture and style
 * folders, optionally with FTP target lines, and the file may extend into further files. The tests
 * cover a full run over every block, verification of a single block, FTP checks and uploads, and
 * reading version and service properties from jars.
 */
package com.vallevo.projectutil.docgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

class DocumentationProcessorTest {

    @TempDir
    static Path dir;
    static FakeFtpServer ftpServer;
    static FileSystem ftpFiles;

    @BeforeAll
    static void startFtp() {
        ftpServer = new FakeFtpServer();
        // FtpUtil is only ever given a host name, so the fake server listens on the standard FTP
        // control port, 21.
        ftpServer.setServerControlPort(21);
        ftpServer.addUserAccount(new UserAccount("docs", "secret", "/"));
        ftpFiles = new UnixFakeFileSystem();
        ftpFiles.add(new DirectoryEntry("/upload"));
        DirectoryEntry readOnly = new DirectoryEntry("/readonly");
        // Without a write bit, storing into this folder fails, which lets the store-refused error
        // be tested.
        readOnly.setPermissionsFromString("r-xr-xr-x");
        ftpFiles.add(readOnly);
        ftpServer.setFileSystem(ftpFiles);
        ftpServer.start();
    }

    @AfterAll
    static void stopFtp() {
        ftpServer.stop();
    }

    static File write(String name, String text) throws IOException {
        File file = dir.resolve(name).toFile();
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Builds one process block. Every block shares the same sources and differs only in title,
     * build folder and FTP lines.
     */
    static String process(String title, String buildDir, String ftpLines) {
        return "begin process\n title " + title + "\n srcfile " + dir.resolve("book.xml") + "\n instructionfile "
                + dir.resolve("instructions.txt") + "\n builddir " + dir.resolve(buildDir) + "\n pictsrc " + dir.resolve("pics")
                + "\n pictdest pics\n csssrc " + dir.resolve("css") + "\n cssdest styles\n" + ftpLines + "end process\n";
    }

    @Test
    void allPassesBuildEveryProcessAndUploadTheZip() throws Exception {
        write("book.xml", "<book><chapter><title>One</title><para>Body</para></chapter></book>");
        write("instructions.txt", "begin instruction\nat chapter\ntocrecord 1 title\nend instruction\n");
        // The style and picture folders mix files expected in the build with ones that are not.
        // Only the .css file is copied, and Thumbs.db and the .svn folder are left out of the
        // pictures.
        write("css/main.css", "p{}");
        write("css/notes.txt", "x");
        write("pics/logo.gif", "gif");
        write("pics/sub/shot.png", "png");
        write("pics/Thumbs.db", "db");
        write("pics/.svn/entries", "svn");
        // Only the first block has FTP lines, and the control file extends into more.txt, which
        // holds two more blocks.
        File control = write("control.txt", process("User guide", "out/guide",
                "targetdir /upload\ntargethost localhost\ntargetuser docs\ntargetpassword secret\n") + "extend file more.txt\n");
        // The third block's build folder is made relative, so it resolves against the working
        // directory and its zip is expected there.
        write("more.txt", process("Second guide", "out/second", "") + process("Relative", "relative", "").replace(dir.resolve("relative").toString(), "relative"));

        // The first argument selects the passes to run. With this value every block is built and
        // zipped, and uploaded where it has FTP lines.
        DocumentationProcessor.main(new String[] {"CPTU", control.getPath()});

        for (String name : new String[] {"guide", "second"}) {
            File build = dir.resolve("out").resolve(name).toFile();
            assertTrue(new File(build, "index.html").isFile(), name);
            assertTrue(Files.readString(new File(build, "contents.html").toPath()).contains("Body"), name);
            assertTrue(new File(build, "styles/main.css").isFile(), name);
            assertFalse(new File(build, "styles/notes.txt").exists(), name);
            assertTrue(new File(build, "pics/sub/shot.png").isFile(), name);
            assertFalse(new File(build, "pics/Thumbs.db").exists(), name);
            assertFalse(new File(build, "pics/.svn").exists(), name);
            // Each zip sits beside its build folder and carries the folder's name.
            assertTrue(dir.resolve("out").resolve(name + ".zip").toFile().isFile(), name);
        }
        assertTrue(ftpFiles.isFile("/upload/guide.zip"));
        // The second block has no FTP lines, so nothing is uploaded for it.
        assertFalse(ftpFiles.exists("/upload/second.zip"));
        assertTrue(new File("relative.zip").isFile());
    }

    @Test
    void verifyStopsOnAMissingSourceOrTitle() throws Exception {
        DocBookProcess process = new DocBookProcess();
        // Each line is trimmed before it is appended, so the blank title becomes a bare "title"
        // with no value.
        for (String line : process("  ", "out/v", "").split("\n")) {
            process.append(line.trim());
        }
        write("book.xml", "<book/>");
        write("instructions.txt", "");
        Files.createDirectories(dir.resolve("pics"));
        Files.createDirectories(dir.resolve("css"));
        // The styles folder exists after the failure, so verification creates the output folders
        // before it rejects the missing title.
        assertEquals("Missing title", assertThrows(IOException.class, process::prepareAndVerify).getMessage());
        assertTrue(dir.resolve("out/v/styles").toFile().isDirectory());
        process.append("title Guide");
        // Appending again sets the title and points the source at a file that does not exist. The
        // error message starts with that path.
        process.append("srcfile " + dir.resolve("absent.xml"));
        assertEquals(dir.resolve("absent.xml") + ":No dockbook src file", assertThrows(IOException.class, process::prepareAndVerify).getMessage());
    }

    @Test
    void ftpVerifyReportsRefusedLoginAndMissingFolder() throws Exception {
        FtpUtil.verify("/upload", "localhost", "secret", "docs");
        // A blank host with no user or password is accepted without an exception.
        FtpUtil.verify("/upload", " ", null, null);
        // A refused login names the user in its message, and an inaccessible folder names the
        // folder.
        assertEquals("docs:FTP user login refused",
                assertThrows(IOException.class, () -> FtpUtil.verify("/upload", "localhost", "wrong", "docs")).getMessage());
        assertEquals("/nowhere:Target dir not accessible",
                assertThrows(IOException.class, () -> FtpUtil.verify("/nowhere", "localhost", "secret", "docs")).getMessage());
        assertEquals("docs:FTP user login refused", assertThrows(IOException.class,
                () -> FtpUtil.upload("/upload", "localhost", "wrong", "docs", write("a.zip", "z"))).getMessage());
        // The store into the read-only folder is refused, and the message names the file.
        assertEquals("a.zip:FTP store refused", assertThrows(IOException.class,
                () -> FtpUtil.upload("/readonly", "localhost", "secret", "docs", write("a.zip", "z"))).getMessage());
    }

    /**
     * Takes an even count of arguments as alternating entry names and texts, and writes them as
     * entries of a new temporary jar.
     */
    static File jar(String... namesAndTexts) throws IOException {
        File file = Files.createTempFile(dir, "info", ".jar").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    @Test
    void versionAndServiceInfoAreReadFromTheJar() throws Exception {
        // When a jar has both, versioninfo.txt at the root is read in preference to
        // info/version.properties.
        File both = jar("versioninfo.txt", "version=2.0", "info/version.properties", "version=1.0", "info/service.properties", "name=catch");
        assertEquals("2.0", FileUtilities.getVersionInfo(both).getProperty("version"));
        assertEquals("catch", FileUtilities.getServiceInfo(both, true).getProperty("name"));
        File fallback = jar("info/version.properties", "version=1.0");
        assertEquals("1.0", FileUtilities.getVersionInfo(fallback).getProperty("version"));
        // With false, a missing service file gives null, and with true it throws. A jar with
        // neither version file throws as well.
        assertNull(FileUtilities.getServiceInfo(fallback, false));
        assertThrows(IOException.class, () -> FileUtilities.getServiceInfo(fallback, true));
        assertThrows(IOException.class, () -> FileUtilities.getVersionInfo(jar("other.txt", "")));
    }
}
