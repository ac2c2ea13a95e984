/*
 * Walks a fixed source directory and rewrites each .page file into a parallel output tree,
 * replacing each anchor element with a numbered macro and appending the macro definitions. For
 * each file, the three-argument processPageFile reads the text and the builder overload does the
 * replacement. It then appends a closing section that links to the file's own relative path
 * through macro \0\, followed by a definition block for that macro. Macro numbering and the macros
 * map are reset per file, so each file's macros start at \0\.
 */
package com.vallevo.projectutil.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class WebMacroExtractor {

    /**
     * Maps each macro name to the text it stands for: both tags of a text link, or the whole
     * anchor of an image link. TreeMap orders by string, so \10\ is written before \2\.
     */
    Map<String,Collection<String>> macros = new TreeMap<String,Collection<String>>();

    public static void main(String[] args) {
        WebMacroExtractor extractor = new WebMacroExtractor();
        try {
            extractor.process();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void process(File file) throws IOException {
        if  ( file.isDirectory() ) {
            System.out.println("Processing base dir "+file);
            File[] files = file.listFiles();
            for ( int i=0; i<files.length; ++i )
                process(files[i]);
        }
        else {
            if ( file.getName().endsWith(".page") )
                processPageFile(file);
        }
    }

    /**
     * Process a .page file using macros.
     * Complicated HTML is saved as macros.
     * Macro use is inserted in its place.
     */
    private void processPageFile(File inputFile, File outputFile, String relPath) throws IOException {
        System.out.println("Processing "+inputFile+" into "+outputFile);
        StringBuilder builder = new StringBuilder();
        Reader fileReader = new InputStreamReader(new FileInputStream(inputFile), "UTF-8");
        char[] chars = new char[8192];
        int len;
        while ( true ) {
            len = fileReader.read(chars);
            if ( len < 0 )
                break;
            builder.append(chars, 0, len);
        }
        fileReader.close();
        // The builder is rewritten in place before the closing section is appended.
        processPageFile(builder);

        builder.append("\n\n---next,textile\n\n");
        // The relative path sits between a macro name and the \\ closing marker, the same shape
        // that the text-link replacement produces.
        builder.append("Next, read the \\0\\ ");
        builder.append(relPath);
        builder.append(" \\\\ section.");

        builder.append("\n\n#MACRO_DEFS\n");
        builder.append("#DEF \\0\\\n");
        builder.append("<a href=\"{relocatable: /");
        builder.append(relPath);
        builder.append("}\">\n");
        builder.append("\n");
        builder.append("</a>");
        
        builder.append("\n\n");

        outputFile.getParentFile().mkdirs();
        Writer fileWriter = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");
        fileWriter.write(builder.toString());
        fileWriter.close();
    }

    /**
     * Process a .page file using macros.
     * Complicated HTML is saved as macros.
     * Macro use is inserted in its place.
     */
    private void processPageFile(StringBuilder builder) throws IOException {
        macroIndex = 0;
        macros.clear();
        int startTagStart;
        int startTagEnd;
        int endTagStart;

        while ( true ) {

            // Each pass removes the tags of the first remaining anchor, so the loop ends once no
            // "<a href" is left. Link text that is put back into the builder is searched again.
            startTagStart = builder.indexOf("<a href");
            if ( startTagStart < 0 )
                break;

            // Adding 1 puts startTagEnd just after the '>'.
            startTagEnd = builder.indexOf(">", startTagStart) + 1;
            if ( startTagEnd < 0 || startTagEnd < startTagStart )
                throw new IOException("Start tag error:"+builder);

            endTagStart = builder.indexOf("</a>", startTagEnd);
            if ( endTagStart < 0  || endTagStart < startTagEnd )
                throw new IOException("End tag error");
            int endTagEnd = endTagStart + 4;

            String fullTag = builder.substring(startTagStart, endTagEnd);
            String startTag = builder.substring(startTagStart, startTagEnd);
            String endTag = builder.substring(endTagStart, endTagEnd);
            String content = builder.substring(startTagEnd, endTagStart);

            builder.delete(startTagStart, endTagEnd);

            String trimmedContent = content.trim();
            // Link content wrapped in '!' marks an image, the form PageParser writes for images.
            // The whole anchor then becomes the macro and goes into its definition.
            if ( trimmedContent.startsWith("!") && trimmedContent.endsWith("!") ) {
                String macroName = makeImageMacro(fullTag);
                builder.insert(startTagStart, macroName);
            }
            else {
                String macroName = makeTextMacro(startTag, endTag);
                // For the text see <a href="x">docs</a>. the anchor starts at 4 and the character
                // before it is a space. The result is see \0\ docs \\ . and the two tags are
                // stored under \0\.
                String initSpace = builder.charAt(startTagStart-1) == ' ' ? "" : " ";
                builder.insert(startTagStart, initSpace+macroName+" "+content+" \\\\ ");
            }
        }
        // A file without anchors gets no definition block from this method.
        if ( macros.isEmpty() )
            return;
        // Save macro definitions.
        builder.append("\n\n#MACRO_DEFS\n");
        Set<Entry<String,Collection<String>>> entries = macros.entrySet();
        for ( Iterator<Entry<String,Collection<String>>> iterator = entries.iterator(); iterator.hasNext(); ) {
            Entry<String, Collection<String>> entry = iterator.next();
            builder.append("#DEF ");
            builder.append(entry.getKey());
            builder.append("\n");
            Collection<String> strings = entry.getValue();
            // Each stored string is followed by a blank line, so a text macro's definition is its
            // start tag and its end tag separated by one blank line.
            for ( Iterator<String> iterator1 = strings.iterator(); iterator1.hasNext(); ) {
                String string = iterator1.next();
                builder.append(string);
                builder.append("\n\n");
            }
        }
    }

    int macroIndex = 0;

    private String makeTextMacro(String startTag, String endTag) {
        String macroName = "\\" + macroIndex++ + "\\";
        ArrayList<String> strings = new ArrayList<String>();
        strings.add( startTag );
        strings.add( endTag );
        macros.put( macroName, strings );
        return macroName;
    }

    private String makeImageMacro(String fullTag) {
        String macroName = "\\" + macroIndex++ + "\\";
        ArrayList<String> strings = new ArrayList<String>();
        strings.add( fullTag );
        macros.put( macroName, strings );
        return macroName;
    }

    /**
     * The relative path is the input path with the base directory prefix removed, and it names the
     * output file under the output root.
     */
    private void processPageFile(File inputFile) throws IOException {
        String inputPath = inputFile.getPath();
        String relPath = inputPath.substring( basePath.length() );
        File outputFile = new File("/home/user/tmp/macrofied/src", relPath);
        processPageFile(inputFile, outputFile, relPath);
    }

    private String basePath;

    /**
     * basePath must be set before the walk starts, because processPageFile(File) derives relative
     * paths from it.
     */
    private void process() throws IOException {
        basePath = "/home/user/webprojects/content/www.sitehost.example/webgen/src/";
        process(new File(basePath));
    }

}
