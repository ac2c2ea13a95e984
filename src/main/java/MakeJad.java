import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Produces a build-numbered JAR and JAD from <input>.jar, plus client/index.html linking to both.
 */
public class MakeJad {
    /**
     * Base URL where output files will reside
     */
    String output = null;
    /**
     * The "base" jar file to copy and modify
     */
    String input = null;
    String uniqNamePart = null;
    int totalLen = 0;

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    private static final String OUTPUT_DIR = "client/";

    private void perform() {
        makeUniqNamePart();
        try {
            JarProcessor jp = new JarProcessor();
            jp.setSrcJar(new File(input + ".jar"));
            jp.setTargetDir(new File(OUTPUT_DIR));
            // JarProcessor keeps only the JAD's file name, so the JAD lands in client/. The JAR is
            // written beside it, where index.html and the JAD's URL point.
            jp.setTargetJar(new File(getJarOutputName()));
            jp.setTargetJad(new File(input + '_' + uniqNamePart + ".jad"));
            jp.setJarUrl(output + getJarOutputName());

            jp.patchJar();
            totalLen = (int) new File(getJarOutputName()).length();

            makeHtml();

            System.out.println("Total JAR file length: " + totalLen);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void makeHtml() throws IOException {
        System.out.println("Writing index.html");
        Writer w = new FileWriter("client/index.html");
        w.write("<html><head><title>Catch</title></head><body>");

        w.write("<p>Install:</p>");
        w.write("<i>" + new Date().toString() + "</i>");
        // output is prefixed verbatim, so it needs its own trailing separator before "client/".
        w.write("<p><a href=\"" + output + getJadOutputName() + "\"> Catch JAD (build " + uniqNamePart + ")</a></p>");
        w.write("<p><a href=\"" + output + getJarOutputName() + "\"> Catch JAR (build " + uniqNamePart + ")</a></p>");

        w.write("</body></html>");
        w.close();
    }

    private String getJadOutputName() {
        return OUTPUT_DIR + this.input + '_' + uniqNamePart + ".jad";
    }

    private void extractJad() throws IOException {
        String inputJarName = input + ".jar";

        ZipFile zf = new ZipFile(inputJarName);
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (!e.isDirectory() && "META-INF/MANIFEST.MF".equals(e.getName())) {
                InputStream in = zf.getInputStream(e);
                makeJadFile(in);
                break;
            }
        }
        zf.close();
    }

    /**
     * Extract MANIFEST.MF from the JAR file and use it to write a .jad file, modifying
     * the MIDlet-Jar-URL and MIDlet-Jar-Size values accordingly.
     *
     * @param in input stream of MANIFEST.MF file
     * @throws IOException i/o error related to jar and jad files
     */
    private void makeJadFile(InputStream in) throws IOException {
        // Size and URL come first. Every manifest line is then preceded by a newline, so the file
        // has no trailing newline. A continuation line loses its leading space and joins the
        // previous line.
        BufferedReader r = new BufferedReader(new InputStreamReader(in));

        String newJadFileName = getJadOutputName();
        String newJarFileName = getJarOutputName();

        System.out.println("Writing JAD file: " + newJadFileName);

        Writer w = new FileWriter(newJadFileName);

        w.write("MIDlet-Jar-Size: " + totalLen);
        w.write('\n');
        w.write("MIDlet-Jar-URL: " + output + newJarFileName);

        while (true) {
            String line = r.readLine();
            if (line == null) {
                break;
            }

            // Continuation lines start with a space and needs to be concatenated
            if (line.startsWith(" ")) {
                w.write(line.substring(1));
            }
            else {
                w.write('\n');
                w.write(line);
            }
        }
        in.close();
        w.close();
    }

    private String getJarOutputName() {
        return OUTPUT_DIR + this.input + "_" + uniqNamePart + ".jar";
    }

    private void makeUniqNamePart() {
        // Each value spans 120,000 ms, e.g. a difference of 360,000 ms gives "3". Runs inside the
        // same two-minute window reuse the name and overwrite earlier output.
        uniqNamePart = Long.toString((System.currentTimeMillis() - 1124383842986L) / (1000 * 60 * 2));
    }

    private void copyJar() throws IOException {
        String inputJarName = input + ".jar";
        // The client/ directory must already exist, since FileOutputStream does not create
        // directories.
        String newJarFileName = getJarOutputName();

        System.out.println("Reading JAR: " + inputJarName);
        System.out.println("Writing JAR: " + newJarFileName);

        InputStream in = null;
        OutputStream out = null;
        try {
            out = new FileOutputStream(newJarFileName);
            in = new FileInputStream(inputJarName);
            byte[] buf = new byte[1024];
            while (true) {
                int l = in.read(buf);
                if (l < 0) {
                    break;
                }
                out.write(buf, 0, l);
                // totalLen becomes the JAD's MIDlet-Jar-Size, so copyJar must run before
                // makeJadFile.
                totalLen += l;
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    public static void main(String[] args) {
        // The output base comes first and the input name second. A usage error still exits with
        // status 0.
        if (args.length != 2) {
            System.out.println("Usage: java MakeJad <output> <input>");
            System.exit(0);
        }

        MakeJad mj = new MakeJad();
        mj.setInput(args[1]);
        mj.setOutput(args[0]);
        mj.perform();
    }
}
