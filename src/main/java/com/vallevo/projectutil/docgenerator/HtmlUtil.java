package com.vallevo.projectutil.docgenerator;

import java.io.File;
import java.io.IOException;

/**
 * Writes the manual's frameset page and the blank page that its chapter list shows at first.
 */
class HtmlUtil {

	private static final String BLANK_FILE_NAME = "blank.html";

	/**
	 * Three frames: the parts file, whose links open in "chapterList", the chapter list, whose
	 * links open in "manualContent", and the contents file.
	 */
	static void writeTopFile(String partsFileName, String contentFileName, String topFileName, String title, File buildDir) throws IOException {
		StringBuilder builder = new StringBuilder();
		builder.append("<html><head><title>").append(title).append("</title></head>");
		builder.append("<frameset cols=\"20%,20%,*\">");
		builder.append("<frame src=\"").append(partsFileName).append("\" name=\"mainParts\">");
		builder.append("<frame src=\"" + BLANK_FILE_NAME + "\" name=\"chapterList\">");
		builder.append("<frame src=\"").append(contentFileName).append("\" name=\"manualContent\">");
		builder.append("</frameset></html>");
		FileUtilities.writeHtmlFile(builder, new File(buildDir, topFileName));
	}

	static void writeBlank(File buildDir) throws IOException {
		FileUtilities.writeHtmlFile(new StringBuilder("<html><body></body></html>"), new File(buildDir, BLANK_FILE_NAME));
	}

	/**
	 * "&" is replaced first, so the entities made for "<" and ">" are not escaped again.
	 */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
