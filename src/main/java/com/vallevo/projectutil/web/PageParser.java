/*
 * Converts one HTML file into a page file: a front-matter header titled with the source file name,
 * followed by a lightweight markup body built from the HTML. parsepage skips the input up to the
 * second '>', passes the rest to the Swing HTML parser, and the nested callback class builds the
 * body as parse events arrive. parsepage then writes the header and the body as UTF-8. Start tags
 * and simple tags share one handler, which also scans every attribute value for image references.
 */
package com.vallevo.projectutil.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class PageParser {

    public static void main(String[] args) throws Exception {
        if ( args.length != 2 ) {
            System.out.println("Usage: PageParser <source HTML file> <target page file>");
            System.exit(0);
        }
        new PageParser().parsepage(new File(args[0]), new File(args[1]));
    }

    void parsepage(File srcFile, File targetFile) throws IOException,
            ParserConfigurationException, SAXException,
            XPathExpressionException, NoSuchAlgorithmException,
            KeyManagementException {
        System.out.println("PageParser.parsepage");
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            HtmlEventHandler handler = new HtmlEventHandler();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "iso-8859-1");
            // Consumes characters up to and including the second '>' before parsing, so the parser
            // starts partway into the stream. Input with fewer than two '>' is consumed to its end
            // here.
            int endoftagCount = 0;
            do {
                int c = inputStreamReader.read();
                if ( c < 0 )
                    break;
                if ( c == '>' )
                    ++endoftagCount;
            } while ( endoftagCount < 2 );
            // The final true makes the parser ignore any charset declaration in the document, so
            // the ISO-8859-1 decoding of the reader stays in force.
            new ParserDelegator().parse(inputStreamReader, handler,
                    true);
            System.out.println(" srcFile = "+srcFile);
            System.out.println(" targetFile = "+targetFile);
            outputStream = new FileOutputStream(targetFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            String body = handler.getBody();
            StringBuilder builder = new StringBuilder();
            builder.append( "---\ntitle: ");
            builder.append(srcFile.getName());
            builder.append("\ninMenu: true\norderInfo: 0\n---\n");
            outputStreamWriter.write(builder.toString());
            System.out.println( "body = " + body );
            outputStreamWriter.write( body );
            outputStreamWriter.flush();
        }
        finally {
            if ( inputStream != null )
                inputStream.close();
            if ( outputStream != null )
                outputStream.close();
        }
    }

    /**
     * Parse state is kept in flags. Body text is collected only after a body start tag, and the
     * title is taken only from the first text chunk after a title tag. bold records that a closing
     * asterisk is still owed.
     */
    private static class HtmlEventHandler extends HTMLEditorKit.ParserCallback
    {
        private boolean gettingTitle = false;
        private String title = null;
        private boolean gettingBody = false;
        private StringBuilder body = new StringBuilder();
        /**
         * Set by a b tag or a heading and cleared by the next text chunk, which receives the
         * closing asterisk. So "<b>Hi</b> there" becomes "*Hi* there", wherever the end tag falls.
         */
        private boolean bold = false;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body.toString();
        }
        @Override
        public void handleText(char[] data,
                               int pos)
        {
            String s = new String(data);
            s = s.replace('>', ' ');
            if ( gettingTitle ) {
                title = s;
                gettingTitle = false;
            }
            else if ( gettingBody ) {
                body.append(s);
                if ( bold ) {
                    body.append('*');
                    bold = false;
                }
            }
        }

        @Override
        public void handleSimpleTag(Tag t,
                                    MutableAttributeSet a,
                                    int pos)
        {
            // Sending simple tags through the start-tag handler lets empty elements such as br and
            // img add breaks and have their attributes scanned for images.
            handleStartTag(t, a, pos);
        }

        @Override
        public void handleEndTag(Tag t,
                                 int pos)
        {
            // Only anchors get an end marker. Other end tags add nothing, and the bold asterisk is
            // closed in handleText instead.
            String tagName = t.toString().toLowerCase();
            if ( "a".equals(tagName) )
                body.append("</a>");
        }

        @Override
        public void handleStartTag(Tag t,
                                   MutableAttributeSet a,
                                   int pos)
        {
            // The TreeMap sorts attributes by lower-cased name, so a rebuilt anchor lists them
            // alphabetically.
            Map<String, String> attrs = new TreeMap<String, String>();
            Enumeration<?> names = a.getAttributeNames();
            while ( names.hasMoreElements() ) {
                Object name = names.nextElement();
                if ( name == null )
                    continue;
                Object value = a.getAttribute(name);
                if ( value == null )
                    continue;
                String valueText = value.toString();
                String nameText = name.toString().toLowerCase();
                attrs.put(nameText, valueText);
                // Attribute values of every tag are checked, including tags before the body, so
                // image references can appear ahead of the body text.
                collectImageRef( valueText );
            }
            String tagName = t.toString().toLowerCase();
            // gettingBody is never cleared, so everything after the body start tag is collected.
            if ( "title".equals(tagName) )
                gettingTitle = true;
            else if ( "body".equals(tagName) )
                gettingBody = true;
            else if ( gettingBody ) {
                if ( "p".equals(tagName) ) {
                    body.append("\n\n");
                }
                else if ( "br".equals(tagName) ) {
                    body.append("\n\n");
                }
                else if ( "b".equals(tagName) ) {
                    // A nested b adds no second asterisk while one is still open.
                    if ( ! bold ) {
                        body.append('*');
                        bold = true;
                    }
                }
                else if ( "a".equals(tagName) ) {
                    // For example, <a href="x.html" class="c"> becomes <a class="c"
                    // href="{relocatable: x.html}">.
                    body.append( "<a" );
                    Set<Entry<String,String>> entries = attrs.entrySet();
                    for ( Entry<String,String> entry : entries ) {
                        boolean href = "href".equals(entry.getKey());
                        body.append(" ");
                        body.append( entry.getKey() );
                        body.append( "=\"" );
                        if ( href )
                            body.append("{relocatable: ");
                        body.append( entry.getValue() );
                        if ( href )
                            body.append("}");
                        body.append( "\"" );
                    }
		    body.append( ">" );
                }
                else if ( tagName.length() == 2 && tagName.startsWith("h") && Character.isDigit(tagName.charAt(1)) ) {
                    body.append("\n\n*");
                    bold = true;
                }
            }
        }

        private void collectImageRef(String text) {
            // Values that contain any of these words, in any letter case, are skipped before the
            // image search.
            if ( text.toLowerCase().indexOf("clearpixel") >= 0 )
                return;
            if ( text.toLowerCase().indexOf("clicker") >= 0 )
                return;
            if ( text.toLowerCase().indexOf("opac") >= 0 )
                return;
            // Example: "../assets/images/logo.gif" gives a start of 3 and an end of 21, so the
            // substring from 17 to 25, "logo.gif", is appended. A .jpg end is searched for only
            // when no .gif occurs, and a reference is added only if the extension lies after the
            // prefix.
            int imageRefStart = text.indexOf("assets/images/");
            int imageRefEnd = text.indexOf(".gif");
            if ( imageRefEnd < 0 )
                imageRefEnd = text.indexOf(".jpg");
            if ( imageRefEnd < 0 || imageRefEnd <= imageRefStart )
                return;
            if ( imageRefStart >= 0 ) {
                body.append("\n\n");
                body.append("!http://www.sitehost.example/assets/images/");
                body.append(text.substring(imageRefStart + "assets/images/".length(), imageRefEnd+4));
                body.append("!");
            }
        }
    }

}
