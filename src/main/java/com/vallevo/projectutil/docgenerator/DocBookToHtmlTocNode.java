/*
 * Builds a table-of-contents tree while a DocBook document is walked, then writes navigation HTML
 * pages from it. Callers pair beginTocEntry and endTocEntry calls with a level, and the root
 * passes each call down through currentEntry one level at a time, so level 1 acts on the root's
 * own children. beginTocEntry also writes an anchor into the target buffer, and the pages written
 * later link to that anchor by the same node id. Node ids come from one static counter that every
 * instance shares.
 */
package com.vallevo.projectutil.docgenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class DocBookToHtmlTocNode {
	
	/**
	 * Never reset, so ids keep increasing across every tree built in the same run.
	 */
	private static int nextNodeOrdinal = 0;
	
	/**
	 * Set at construction: the first node made gets 1 and the id "n1".
	 */
	private int nodeOrdinal = ++nextNodeOrdinal;
	
	private final Collection<DocBookToHtmlTocNode> subNodes = new ArrayList<DocBookToHtmlTocNode>();

	/**
	 * The entry still open one level down; it is null after endTocEntry closes it and before the
	 * next beginTocEntry.
	 */
	private DocBookToHtmlTocNode currentEntry = null;

	private String title = null;
	private String subTitle = null;	
	
	private String contextName = null;
	
	public DocBookToHtmlTocNode() {
	}
	
	/**
	 * Only direct child elements are checked, and if several match, the last one wins; a missing
	 * title stays null, and writeNodeToFile then uses its default title.
	 */
	public DocBookToHtmlTocNode(String titleElement, String subTitleElement, 
			Element context, Collection<String> ignoreElements) {
		
		this.contextName = context.getNodeName();
		
		// Get title and subtitle, ignore elements such as <acronym>
		NodeList list = context.getChildNodes();
		int len = list.getLength();
		for (int i=0;i<len;i++) {
			Node node = list.item(i);
			if (node instanceof Element) {
				if (node.getNodeName().equals(titleElement)) {
					this.title = getTextContent(node, ignoreElements);
				} else if (node.getNodeName().equals(subTitleElement)) {
					this.subTitle = getTextContent(node, ignoreElements);
				}
			}
		}
	}
	
	private String getTextContent(Node node, Collection<String> ignoreElements) {
		StringBuilder builder = new StringBuilder();
		getTextContent(node, builder, ignoreElements);
		return builder.toString();
	}
	
	/**
	 * An ignored element drops its whole subtree. A null collection ignores nothing. Node types
	 * other than text and element add nothing. Text is escaped, since titles are written into HTML.
	 */
	private void getTextContent(Node node, StringBuilder target, Collection<String> ignoreElements) {	
		if (node instanceof Text) {
			target.append(HtmlUtil.escape(node.getNodeValue()));
		} else if (node instanceof Element) {
			if (ignoreElements != null && ignoreElements.contains(node.getNodeName())) {
				return;
			}
			NodeList childNodes = node.getChildNodes();
			int len = childNodes.getLength();
			for (int i=0;i<len;i++) {
				getTextContent(childNodes.item(i), target, ignoreElements);
			}
		}		
	}
	
	/**
	 * Each level above 1 steps one node deeper: from the root, level 3 descends into currentEntry,
	 * then into its currentEntry, and builds the titled node there. A missing intermediate entry
	 * is made empty, with no title or context name. At level 1 the new node replaces currentEntry,
	 * so an earlier entry is kept only if endTocEntry already moved it into subNodes.
	 */
	void beginTocEntry(int level, String titleElement, String subTitleElement,
			Element context, DocBookToHtmlTargetBuffer targetBuffer, 
			Collection<String> ignoreElements) {
		
		if ((level-1)>0) {
			if (this.currentEntry==null) {
				this.currentEntry = new DocBookToHtmlTocNode();
			}	
			this.currentEntry.beginTocEntry(level-1, titleElement, subTitleElement, context, targetBuffer, ignoreElements);
		} else {
			this.currentEntry = new DocBookToHtmlTocNode(titleElement, subTitleElement, context, ignoreElements);	
			// The anchor name is the node id that writeNodeToFile later uses as the link fragment.
			targetBuffer.append("<a name=\"" + currentEntry.getNodeId() + "\" ></a>");
		}
	} 
	
	public String getNodeId() {
		return "n"+nodeOrdinal;
	}
	
	/**
	 * Mirrors beginTocEntry's descent; at level 1 the open entry joins subNodes, so a child shows
	 * in the tree only once it has been ended. An end with no open entry does nothing.
	 */
	public void endTocEntry(int level) {
		if ((level-1)>0) {
			if (this.currentEntry!=null) {
				this.currentEntry.endTocEntry(level-1);
			}	
		} else {
			if (this.currentEntry!=null) {
				this.subNodes.add(this.currentEntry);
				this.currentEntry = null;
			}
		}
	}
	
	/**
	 * Debug dump of the tree, indented two extra spaces per depth.
	 */
	public String toString(String indent) {		
		StringBuilder builder = new StringBuilder();
		builder.append(indent + contextName + ':' + title);
		builder.append('\n');
		for (DocBookToHtmlTocNode subNode:subNodes) {
			builder.append(subNode.toString(indent+"  "));
		}
		return builder.toString();
	}
	
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Writes one page per top-level child, named after its id (for example "n5.html"), listing
	 * that child's own children as links into the content file.
	 */
	public void writeSubNodesToFiles(String contentFileName, 
			String contentTarget, File buildDir) throws IOException {
		
		for (DocBookToHtmlTocNode subNode:subNodes) {			
			subNode.writeNodeToFile(subNode.getNodeId() + ".html", 
					null, contentFileName, contentTarget, "Main parts", buildDir);
		}		
	}
	
	/**
	 * With secondListTarget set, each link opens the child's own page in that frame; without it,
	 * each link points at the child's anchor in contentFileName, opened in contentTarget.
	 */
	public void writeNodeToFile(String fileName, String secondListTarget, 
			String contentFileName, String contentTarget, String defaultTitle, File buildDir) 
			throws IOException {
		
		StringBuilder builder = new StringBuilder();
		
		String nodeTitle = getTitle();
		if (nodeTitle == null) {
			nodeTitle = defaultTitle;
		}
	
		builder.append("<html><head>");
		builder.append("<link href=\"styles/NewVallevoStyleForDocBook.css\" rel=\"stylesheet\" type=\"text/css\">");
		builder.append("</head>");
		
		builder.append("<body>");
		if (secondListTarget != null) {
			builder.append("<div class=\"chapernav\">");
		} else {
			builder.append("<div id=\"parts\">");
		}
		builder.append("<h2>");
		builder.append(nodeTitle);
		builder.append("</h2>");
		

		for (DocBookToHtmlTocNode subNode:subNodes) {
			if (secondListTarget != null) {
				builder.append("<a href=\"");
				builder.append(subNode.getNodeId());
				builder.append(".html\" target=\"");
				builder.append(secondListTarget);
				builder.append("\">");
				builder.append(subNode.getTitle());
				builder.append("</a><br>");		
			} else {	
				// The check runs only when a subnode exists, so a childless node is written even
				// with no target.
				if (contentTarget == null || contentFileName == null) {
					throw new IllegalArgumentException("No target");
				}				
				builder.append("<a href=\"");
				builder.append(contentFileName);
				builder.append("#");
				builder.append(subNode.getNodeId());
				builder.append("\" target=\"");
				builder.append(contentTarget);
				builder.append("\">");
				builder.append(subNode.getTitle());
				builder.append("</a><br>");
			}
		}
		
		builder.append("</div>");
		builder.append("</body>");
		builder.append("</html>");
			
		Writer writer = null;
		try {
			// The page goes directly into buildDir and is encoded as UTF-8.
			writer = new OutputStreamWriter(new FileOutputStream(new File(buildDir, fileName)), "UTF-8");
			writer.write(builder.toString());
		} finally {
			if (writer!=null) {
				writer.close();
			}		
		}
	}
}
