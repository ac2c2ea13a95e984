/*
 * Collects the generated HTML in memory. Source text arrives through appendText after
 * HtmlUtil.escape, and instruction text arrives through appendBefore and appendAfter, which add
 * nothing when no instruction matched. writeToFile then stores the whole buffer as UTF-8 in the
 * build directory.
 */
package com.vallevo.projectutil.docgenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

class DocBookToHtmlTargetBuffer {
    StringBuilder builder=new StringBuilder();

    public void appendText(Text text) {
        String content=text.getTextContent();
        // "&", "<" and ">" are escaped; quotes are copied as they are.
        builder.append(HtmlUtil.escape(content));
    }

    public void append(String text) {
        builder.append(text);
    }

    public void appendBefore(DocBookToHtmlInstruction instruction, Element environment) {
        if (instruction==null) {
            return;
        }

        builder.append(instruction.getInsertBefore(environment));
    }

    public void appendAfter(DocBookToHtmlInstruction instruction, Element environment) {
        if (instruction==null) {
            return;
        }

        builder.append(instruction.getInsertAfter(environment));
    }

    public void writeToFile(String name, File buildDir) throws IOException {
        Writer writer=null;
        try {
            // An existing file of the same name is overwritten, and the writer is closed even when
            // writing fails.
            writer = new OutputStreamWriter(new FileOutputStream(new File(buildDir,name)), "UTF-8");
            writer.write(builder.toString());
        } finally {
            if (writer!=null) {
                writer.close();
            }
        }
    }
}
