import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Patch a MIDlet JAR to contain information resulting in a complete alternate JAD.
 */
public class JarProcessor {

    final private static char MANIFEST_DELIM = ':';

    final private static char PROPERTY_DELIM = '=';



    /**
     * Target URL of MIDlet JAR.
     */
    private String jarUrl = "http://java.sun.com/j2me/docs/alt-html/WTK104_UG/Ap_Attributes.html";

    /**
     * Manifest values.
     */
    private Attributes manifestValues = new Attributes();

    /**
     * Source MIDlet JAR.
     */
    private File srcJar = new File("/home/builder/projects2/build/catch/bin/mcatch.jar");

    /**
     * Target directory for JAD.
     */
    private File targetDir = new File("/home/builder/projects2/build/catch/bin/");

    private File targetJad = null;

    private File targetJar = null;

    public static void main(String[] args) {



        long l = System.currentTimeMillis();

        // Goes back 5 × 365 days: 86400 × 365 × 1000 × 5 = 157,680,000,000 ms. Leap days are not
        // counted.
        l -= 86400L * 365L * 1000L * 5L;

        System.out.println("l = " + l);

        Date dt = new Date(l);

        System.out.println("date = " + dt);

        System.exit(0);

        try {
            JarProcessor jp = new JarProcessor();

            jp.setTargetJad(new File(jp.targetDir, "test.jad"));
            jp.setTargetJar(new File(jp.targetDir, "test.jar"));
            jp.patchJar();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setJarUrl(String jarUrl) {
        this.jarUrl = jarUrl;
    }

    public void setSrcJar(File srcJar) {
        this.srcJar = srcJar;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    /**
     * Copies every entry of srcJar into targetJar, merging manifestValues into the manifest and
     * rewriting catch.config, then writes the JAD. targetJar and targetJad must be set before
     * calling.
     */
    public void patchJar() throws IOException {
        // Updated manifest
        Manifest manifest = null;

        byte[] buf = new byte[8192];
        try (FileOutputStream out = new FileOutputStream(targetJar);
             ZipOutputStream zo = new ZipOutputStream(out);
             ZipFile zipFile = new ZipFile(srcJar)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if ("META-INF/MANIFEST.MF".equals(e.getName())) {
                        manifest = new Manifest(zipFile.getInputStream(e));
                        Attributes att = manifest.getMainAttributes();
                        att.putAll(this.manifestValues);
                        // A fresh entry is needed because the source entry carries the old size and
                        // CRC, which the rewritten manifest no longer matches.
                        zo.putNextEntry(new ZipEntry(e.getName()));
                        manifest.write(zo);
                    }
                    else if ("catch.config".equals(e.getName())) {
                        System.out.println("Found file: " + e.getName());
                            Map<String, String> m = getProperties(zipFile, e, PROPERTY_DELIM);
                            System.out.println(" properties = " + m);
                            putProperties(zo, e, m, PROPERTY_DELIM);
                    }
                    else {
                    // Other entries are copied byte for byte, so the source entry's metadata still
                    // applies.
                    zo.putNextEntry(e);
                    InputStream in = zipFile.getInputStream(e);
                    while (true) {
                        int l = in.read(buf);
                        if (l < 0) {
                            break;
                        }
                        zo.write(buf, 0, l);
                    }
                }
            }
        }

        // The length is read only after zo is closed, so MIDlet-Jar-Size matches the finished
        // file.
        writeJad(manifest, targetDir, targetJar.length());
    }

    private void writeJad(Manifest manifest, File targetDir, long jarLength) throws IOException {
        // A source JAR without a manifest produces no JAD.
        if (manifest != null) {
            // Only targetJad's file name is used. The JAD always goes into targetDir.
            OutputStream out = new FileOutputStream(new File(targetDir, targetJad.getName()));
            Attributes att = manifest.getMainAttributes();
            // These two values replace any same-named attributes taken from the manifest.
            att.putValue("MIDlet-Jar-Size", String.valueOf(jarLength));
            att.putValue("MIDlet-Jar-URL", jarUrl);
            Set mfKeys = att.keySet();

            for (Object key : mfKeys) {
                Object value = att.get(key);
                if (key == null || value == null) {
                    continue;
                }
                // Each attribute becomes "Name: value" on one line, with no wrapping of long
                // values.
                String row = key.toString() + MANIFEST_DELIM + ' ' + value.toString() + '\n';
                out.write(row.getBytes("UTF-8"));
            }

            out.close();
        }
    }

    private static void putProperties(ZipOutputStream zo, ZipEntry e, Map<String, String> m, char delim)
            throws IOException {
        zo.putNextEntry(new ZipEntry(e.getName()));

        putProperties(m, delim, zo);
    }

    /**
     * Rows are written as "key= value" in sorted key order, because the map comes from a TreeMap.
     */
    private static void putProperties(Map<String, String> m, char delim, ZipOutputStream zo) throws IOException {
        Set<Map.Entry<String, String>> props = m.entrySet();
        for (Map.Entry<String, String> prop : props) {
            String row = prop.getKey() + delim + ' ' + prop.getValue() + '\n';
            zo.write(row.getBytes("UTF-8"));
        }
    }

    /**
     * Lines with no delimiter, or one at position 0, are skipped. A pair is stored only once its
     * value is non-empty, and a later duplicate key wins. A space-led line extends only a
     * still-empty value: "a=" then " x" gives a→"x", but after "a=b" the line " c" is parsed as a
     * new row.
     */
    private static Map<String, String> getProperties(ZipFile zipFile, ZipEntry e, char delim) throws IOException {
        Map<String, String> m = new TreeMap<String, String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(zipFile.getInputStream(e)));
        String key = null;
        StringBuffer theValue = new StringBuffer();
        while (true) {
            if (key != null && theValue.length() > 0) {
                m.put(key, theValue.toString());
                key = null;
            }

            String row = r.readLine();
            if (row == null) {
                break;
            }

            if (key != null && row.length() > 0 && row.charAt(0) == ' ') {
                theValue.append(row.trim());
            }
            else {
                int p = row.indexOf(delim);
                if (p <= 0) {
                    continue;
                }
                key = row.substring(0, p).trim();
                theValue.setLength(0);
                theValue.append(row.substring(p + 1).trim());
            }
        }
        r.close();
        return m;
    }

    public void setTargetJar(File targetJar) {
        this.targetJar = targetJar;
    }

    public void setTargetJad(File targetJad) {
        this.targetJad = targetJad;
    }
}
