/*
 * Represents one rule read from an instruction file: append is fed the lines between the begin and
 * end markers, and each recognised command fills part of the rule. matches decides whether the
 * rule applies to a DOM element from its name, its depth and optionally an ancestor name.
 * getInsertBefore and getInsertAfter return the surrounding text with variable references replaced
 * from the element's attributes. The tocrecord settings are only stored here and read back through
 * getters by the table of contents code.
 */
package com.vallevo.projectutil.docgenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DocBookToHtmlInstruction {
    private String insertBefore = "";

    private String insertAfter = "";

    private String elementName = null;

    private Map<String,String> varDefs=new HashMap<>();

    private int level = -1;

    private static final String ESCAPE_START_TOKEN = "%&{";
    private static final String ESCAPE_END_TOKEN = "}";

    private String withinElement = null;

    private int tocRecordLevel=0;
    private String tocTitleElement=null;
    private String tocSubTitleElement=null;
    private boolean ignoreContent;

    private Collection<String> ignoreTocElements=null;

    /**
     * Splits at the first space only, so before and after text keep their inner spaces; lines
     * without a space and unknown commands are ignored.
     */
    public void append(String line) {
        int firstSpace=line.indexOf(' ');
        if (firstSpace<0) {
            return;
        }
        String cmd=line.substring(0,firstSpace);
        String param=line.substring(firstSpace+1);

        if ("at".equals(cmd)) {
            setCondition(param);
        } else if ("var".equals(cmd)) {
            setVarDef(param);
        } else if ("before".equals(cmd)) {
            setBeforeText(param);
        } else if ("after".equals(cmd)) {
            setAfterText(param);
        } else if ("ignorecontent".equals(cmd)) {
            setIgnoreContent(param);
        } else if ("tocrecord".equals(cmd)) {
            setTocRecord(param);
        }
    }

    private void setIgnoreContent(String b) {
        ignoreContent="yes".equalsIgnoreCase(b);
    }

    public boolean shouldIgnoreContent() {
        return ignoreContent;
    }

    /**
     * Tokens are level, title element, subtitle element, then names prefixed with '-': 'tocrecord
     * 1 title subtitle -footnote' gives level 1 and ignores footnote. A level that is not a number
     * becomes 0, which traverse treats as no entry. '-' names are read only once both element
     * names are present, and other extra tokens are skipped.
     */
    private void setTocRecord(String params) {
        StringTokenizer t=new StringTokenizer(params);
        if (!t.hasMoreTokens()) {
            return;
        }
        try {
            tocRecordLevel=Integer.parseInt(t.nextToken());
        } catch (NumberFormatException e) {
            tocRecordLevel=0;
        }
        if (!t.hasMoreTokens()) {
            return;
        }
        tocTitleElement=t.nextToken();
        if (!t.hasMoreTokens()) {
            return;
        }
        tocSubTitleElement=t.nextToken();

        while (t.hasMoreTokens()) {
            String s=t.nextToken();
            if (s.startsWith("-")) {
                addIgnoreTocElement(s.substring(1));
            }
        }
    }

    private void addIgnoreTocElement(String name) {
        if (ignoreTocElements==null) {
            ignoreTocElements=new HashSet<>();
        }

        ignoreTocElements.add(name);
    }

    private void setVarDef(String param) {
        // The limit of 2 keeps later '=' signs in the value: 'ref=a=b' stores 'a=b' under 'ref'.
        // The name is not trimmed, so 'ref = @id' stores the key 'ref '.
        String[] nameAndRef=param.split("=",2);
        if (nameAndRef.length!=2) {
            System.out.println("Incomplete var declaration:"+param);
            return;
        }
        varDefs.put(nameAndRef[0],nameAndRef[1]);
    }

    private void setAfterText(String param) {
        insertAfter = param;
    }

    private void setBeforeText(String param) {
        insertBefore = param;
    }

    /**
     * Establishes the matching attributes of this instruction.
     */
    private void setCondition(String param) {
        // The first token is the element name, then tokens pair up as key and value: 'sect1 level
        // 2 within chapter' sets level 2 and within chapter. Unknown keys are skipped, and a level
        // that is not a number is reset to -1, meaning any depth.
        String cmdSpecName=null;
        int i=0;
        StringTokenizer tokenizer = new StringTokenizer(param);
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            if (i == 0) {
                elementName = s;
            } else if ((i&1)==1) {
                cmdSpecName=s;
            } else if ("level".equals(cmdSpecName)){
                try {
                    level = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    level = -1;
                }
            } else if ("within".equals(cmdSpecName)) {
                withinElement=s;
           }
            i++;
        }
    }

    public String toString() {
        return new StringBuilder().append("Instruction{").append("insertBefore='").append( insertBefore ).append('\'').append( ", insertAfter='" ).append( insertAfter ).append( '\'' )
                .append( ", elementName='" ).append( elementName ).append( '\'' ).append( ", level=" ).append( level ).append( ", within=" ).append( withinElement )
                .append( ", varDefs=" ).append( varDefs ).append( ", tocRecord=" ).append( tocRecordLevel ).append('/').append( tocTitleElement ).append( '/' ).append( tocSubTitleElement )
                .append( '}' ).toString();
    }

    public String getCondition() {
        if (level<0) {
            return elementName;
        }
        return elementName+'/'+level;
    }

    public String getInsertBefore(Element environment) {
        return insertVars(insertBefore,environment);
    }

    public String getInsertAfter(Element environment) {
        return insertVars(insertAfter,environment);
    }

    private String insertVars(String text,Element environment) {
        // With no var lines the text is returned as is, even if it contains %&{...} references.
        if (varDefs.size()==0) {
            return text;
        }

        // Only the first reference is replaced here, and the text after its closing brace is
        // handled recursively, so inserted values are never scanned again. With var id=@id and an
        // element whose id attribute is 'intro', 'x%&{id}y' becomes 'xintroy'.
        int escStartIndex=text.indexOf(ESCAPE_START_TOKEN,0);
        if (escStartIndex>=0) {
            int escEndIndex=text.indexOf(ESCAPE_END_TOKEN,escStartIndex);
            if (escEndIndex>escStartIndex) {
                String name = text.substring(escStartIndex + ESCAPE_START_TOKEN.length(),escEndIndex);
                String  var = varDefs.get(name);
                if (var==null) {
                    throw new IllegalArgumentException(name+":Not found");
                }
                return   text.substring(0,escStartIndex)+
                        DocBookToHtml.evaluate(var,environment)+
                        insertVars(text.substring(escEndIndex+ESCAPE_END_TOKEN.length()),environment);
            } else {
                throw new IllegalArgumentException("Escape start with no matching end");
            }
        }  else {
            return text;
        }


    }

    /**
     * indent is the depth passed by traverse, 0 for the root element. Each instruction needs an
     * 'at' line before it is matched, since elementName is compared without a null check.
     */
    public boolean matches(Element element,int indent) {
        if ( withinElement!=null) {
           if (!isWithin(element)) {
               return false;
           }
        }

        if (level>=0 && level!=indent) {
            return false;
        }


        return elementName.equals(element.getNodeName());
    }

    private boolean isWithin(Element element) {
        // Walks up through every ancestor, not just the direct parent, and returns false once it
        // reaches the document node.
        Node node=element.getParentNode();
        if (!(node instanceof Element)) {
            return false;
        }
        Element parentElement=(Element)node;
        return (withinElement.equals(parentElement.getNodeName())) ||
                isWithin(parentElement);
    }

    public int getTocRecordLevel() {
        return tocRecordLevel;
    }

    public String getTocTitleElement() {
        return tocTitleElement;
    }

    public String getTocSubTitleElement() {
        return tocSubTitleElement;
    }

    public Collection<String> getIgnoreTocElements() {
        return ignoreTocElements;
    }
}
