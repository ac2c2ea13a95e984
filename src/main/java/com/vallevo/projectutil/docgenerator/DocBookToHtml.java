package com.vallevo.projectutil.docgenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Generates html from a Docbook doc.
 *
 * Instructions are read from a text file of lines that are trimmed; empty lines are ignored.
 * An instruction is a block between a "begin instruction" line and an "end instruction" line and may contain:
 *  - at [element name] [level n] [within element name] : the element the instruction applies to, optionally
 *    restricted to a nesting depth and to elements that have the named element as an ancestor.
 *  - before [text] and after [text] : text added before and after the element text.
 *  - var [name]=[value] : a variable that can be used in before and after text with the syntax %&{name}.
 *    A value with the @ prefix is evaluated as an attribute of the current element, otherwise it is a constant.
 *  - ignorecontent yes : the content of the element is not written.
 *  - tocrecord [level] [title element] [subtitle element] [-ignored element ...] : records a table of contents
 *    entry for the element.
 * A line "extend file [name]" reads further instructions from a file located relative to the current one.
 * When several instructions match an element, the one read last is applied.
 */

public class DocBookToHtml {
   Set<String> elementNames = new TreeSet<>();
   /**
    * Stays null until readInstructions runs, and findInstruction iterates it, so readInstructions
    * must come before transform.
    */
   private List<DocBookToHtmlInstruction> instructions = null;
   private DocBookToHtmlTargetBuffer contentBuffer;
   private String srcDocBookFile;
   private String targetHtmlFile;
   private String instructionsFile;
   private final DocBookToHtmlTocNode topTocNode = new DocBookToHtmlTocNode();
   private File buildDir;

   /**
    * Only the build dir is resolved here. The source, target and instruction paths are kept as
    * given.
    */
   public DocBookToHtml(String src, String target, String instructions, String buildDir) {
      srcDocBookFile = src;
      targetHtmlFile = target;
      instructionsFile = instructions;
      this.buildDir = new File(buildDir);
   }

   public static void main(String args[]) {
      if (args.length != 3) {
         System.out.println("Usage: DocBookToHtml <input XML file> <output HTML file> <instructions file>");
         System.exit(0);
      }
      process(args);
   }

   /**
    * Uses the current directory as the build dir. An exception in any step is printed and the
    * later steps are skipped.
    */
   private static void process(String[] args) {
      DocBookToHtml docBookToHtml = new DocBookToHtml(args[0], args[1], args[2],".");
      try {
         docBookToHtml.readInstructions();
         docBookToHtml.transform();
         docBookToHtml.saveResult();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes the top file, the blank file, the parts file and the contents files into the build directory.
    */
   void saveResult() throws IOException {
      // Nothing is written if transform has not run.
      if (contentBuffer==null) {
         return;
      }

      String topFileName;
      String contentFileName;
      String partsFileName;

      // Names are derived from the target, e.g. "manual.html" gives "contents_manual.html" and
      // "parts_manual.html". All of them are written into buildDir.
      if (targetHtmlFile != null) {
         topFileName = targetHtmlFile;
         contentFileName = "contents_" + targetHtmlFile;
         partsFileName = "parts_" + targetHtmlFile;
      } else {
         topFileName = "index.html";
         contentFileName = "contents.html";
         partsFileName = "parts.html";
      }

      HtmlUtil.writeTopFile(partsFileName, contentFileName, topFileName, "Vallevo manual",buildDir);
      HtmlUtil.writeBlank(buildDir);
      topTocNode.writeNodeToFile(partsFileName, "chapterList", null, null, "Main parts",buildDir);
      topTocNode.writeSubNodesToFiles(contentFileName, "manualContent", buildDir);
      contentBuffer.writeToFile(contentFileName,buildDir);
   }

   /**
    * Display for debugging the extracted instructions.
    */
   private void printInstructions() {
      for (DocBookToHtmlInstruction instruction : instructions) {
         System.out.println(instruction);
      }
   }

   /**
    * Parses the given instruction file and produces the instructions for generation.
    */
   void readInstructions() throws IOException {
      instructions = new ArrayList<>();
      readInstructions(new File(instructionsFile),"");
   }

   /**
    * Parses the given instruction file and , when encountering extend statements, use it to
    * produce the instructions for generation.
    */
   private void readInstructions(File src,String indent) throws IOException {
      System.out.println(indent+"Loading instructions from:"+src);
      FileReader fileReader = new FileReader(src);
      BufferedReader reader = new BufferedReader(fileReader);
      String s;

      try {
         DocBookToHtmlInstruction currentInstruction = null;
         while (true) {
            s = reader.readLine();
            if (s == null) {
               break;
            }
            String line = s.trim();
            if (line.length() == 0) {
               continue;
            }
            // Handled even inside a block. The open block keeps receiving lines after the extended
            // file has been read.
            if (line.startsWith("extend file")) {
               extendInstructions(line,src,indent);
            } else if ("begin instruction".equals(line)) {
               currentInstruction = new DocBookToHtmlInstruction();
               instructions.add(0, currentInstruction);
            } else if ("end instruction".equals(line)) {
               currentInstruction = null;
            } else if (currentInstruction != null) {
               currentInstruction.append(line);
            }
         }
      } finally {
         reader.close();
      }

      System.out.println(indent+instructions.size() + " instructions loaded");
   }

   /**
    * Process the file name after "extend file" and instructs readInstructions to parse the
    * file described by the given line. The file is resolved relative to the parsed file.
    */
   private void extendInstructions(String line,File src,String indent) throws IOException {
      int i=0;
      StringTokenizer t=new StringTokenizer(line);
      while (t.hasMoreTokens()) {
         String token=t.nextToken();
         if (i==2) {
            readInstructions(new File(src.getParentFile(),token),indent+"    ");
         }
         i++;
      }
   }

   /**
    * Uses the generated instruction to generate the target text.
    */
   void transform() throws ParserConfigurationException, IOException, SAXException {
      System.out.println("Parsing documents");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(srcDocBookFile);
      System.out.println("Generating output");
      contentBuffer = new DocBookToHtmlTargetBuffer();
      traverse(document, 0,contentBuffer);
      System.out.println("Book ready");
   }

   /**
    *  Walk the element tree in DOM format for the given document.
    */
   private void traverse(Node node, int indent,DocBookToHtmlTargetBuffer targetBuffer) {
      NodeList list = node.getChildNodes();
      int len = list.getLength();
      for (int i = 0; i < len; i++) {
         Node n = list.item(i);
         if (n instanceof Text) {
            targetBuffer.appendText((Text)n);
         } else if (n instanceof Element) {
            DocBookToHtmlInstruction instruction = findInstruction((Element)n, indent);
            // Stays 0 when no instruction matches, so endTocEntry is only called when a matching
            // beginTocEntry ran.
            int tocRecordLevel=0;
            if (instruction!=null) {
               tocRecordLevel=instruction.getTocRecordLevel();
               // The entry is opened before the element's before text is appended and closed after
               // its after text.
               if (tocRecordLevel>0) {
                  topTocNode.beginTocEntry(tocRecordLevel,
                        instruction.getTocTitleElement(),
                        instruction.getTocSubTitleElement(),
                        (Element) n, targetBuffer,
                        instruction.getIgnoreTocElements());

               }
            }

            targetBuffer.appendBefore(instruction, (Element)n);
            // With ignorecontent the children are skipped, but the before and after text are still
            // written.
            if (instruction==null || !instruction.shouldIgnoreContent()) {
               traverse(n, indent + 1,targetBuffer); // recursive
            }
            targetBuffer.appendAfter(instruction,(Element)n);

            if (tocRecordLevel>0) {
               topTocNode.endTocEntry(tocRecordLevel);
            }
         }
      }
   }

   /**
    * Returns the attribute of the given element when the value has the @ prefix, otherwise the value itself.
    */
    static String evaluate(String var,Element environment) {
      if (var.startsWith("@")) {
         return environment.getAttribute(var.substring(1));
      } else {
         return var;
      }
   }

   /**
    * Searches through the parsed instruction for the one to be applied.
    */
   private DocBookToHtmlInstruction findInstruction(Element element, int indent) {
      for (DocBookToHtmlInstruction instruction:instructions) {
         if (instruction.matches(element,indent)) {
            return instruction;
         }
      }
      return null;
   }
}
