/*
 * Checks a web page by fetching the target URL, with optional Basic authentication, and streaming
 * the HTML through a callback parser. The parser records the first text after the title tag, the
 * first text after the body tag, the last text mentioning "error" and the value of one named
 * hidden input. performCheck turns these into result lines. The query, title and first-text lines
 * always pass, the info line fails when the hidden field was absent, and the error line fails when
 * any text contained the word. Exceptions from connecting or reading reach the base class's run.
 */
package com.vallevo.projectutil.healthchecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class WebServerCheckTask extends AbstractHealthCheckTask {

	private final String targetServer;

	public WebServerCheckTask(int interval, String label, String link, String target, String userName, String password) {
		setInterval(interval);
		setLabel(label);
		setLink(link);
		this.targetServer = target;
		setUser(userName, password);
	}

	@Override
	void performCheck(ResultCollector collector) throws IOException, ParserConfigurationException, SAXException,
			XPathExpressionException, NoSuchAlgorithmException, KeyManagementException {
		System.out.println("WebServerCheckTask.performCheck");
		InputStream inputStream = null;
		try {
			URL url = new URL(this.targetServer);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			setAuthHeader(urlConnection);
			inputStream = urlConnection.getInputStream();
			// The query line is added as soon as the connection yields a stream, before parsing,
			// so a parse failure still leaves it in the set.
			collector.addResult(new DefaultHealthCheckResult(true, "Query " + this.targetServer + " ... OK", null));
			HtmlEventHandler handler = new HtmlEventHandler();
			// The true argument tells the parser to ignore any charset declared in the page;
			// decoding uses the reader's default charset.
			new ParserDelegator().parse(new InputStreamReader(inputStream), handler, true);
			String title = handler.getTitle();
			String info = handler.getWebInfo();
			String body = handler.getBody();
			boolean errorStringPresent = handler.hasErrorString();
			collector.addResult(new DefaultHealthCheckResult(true, "Title: " + title + " ... OK", null));

			if(info != null)
				collector.addResult(new DefaultHealthCheckResult(true, "Info: " + info + " ... OK", null));
			else
				collector.addResult(new DefaultHealthCheckResult(false, "Info: missing", null));

			// Holds at most 40 characters, or the text "null" when no text followed a body tag.
			collector.addResult(new DefaultHealthCheckResult(true, "First text: " + body + " ... OK", null));
			collector.addResult(new DefaultHealthCheckResult(!errorStringPresent,
					"Checking body for errors " + (errorStringPresent ? " ... " + handler.getErrorText() : " ... OK"), null));
		} finally {
			if (inputStream != null)
				inputStream.close();
		}
	}

	/**
	 * Callback state is filled as parse events arrive; each flag set by a start tag is consumed by
	 * the next text event.
	 */
	private static class HtmlEventHandler extends HTMLEditorKit.ParserCallback {

		private boolean gettingTitle = false;
		private String title = null;
		private boolean gettingBody = false;
		private String body = null;
		private String errorString = null;
		private String webInfo = null;

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}

		@Override
		public void handleText(char[] data, int pos) {
			// Matching ignores case, and a later match replaces an earlier one: "Server Error 500"
			// followed by "No errors" leaves "No errors".
			String s = new String(data);
			if( s.toLowerCase().indexOf("error") >= 0)
				this.errorString = s;
			// Only the first text after a title or body tag is kept, because the flag is cleared
			// here.
			if (this.gettingTitle) {
				this.title = s;
				this.gettingTitle = false;
			} else if (this.gettingBody) {
				this.body = s;
				if( this.body.length() > 40)
					this.body = this.body.substring(0, 40);
				this.gettingBody = false;
			}
		}

		@Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
		{
			// Tags without an end tag, such as input, arrive here and get the same handling as
			// start tags.
			handleStartTag(t, a, pos);
		}

		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
		{
			if ("title".equals(t.toString().toLowerCase()))
				this.gettingTitle = true;
			else if ("body".equals(t.toString().toLowerCase()))
				this.gettingBody = true;
			else if ("input".equals(t.toString().toLowerCase()))
			{
				// Attribute names and values are lowercased, so the hidden input matches
				// regardless of case and the stored value is lowercase.
				Map<String,String> atts = new HashMap<String, String>();
				Enumeration<?> attributeNames = a.getAttributeNames();
				while(attributeNames.hasMoreElements()) {
					Object attributeKey = attributeNames.nextElement();
					Object attributeValue = a.getAttribute(attributeKey);
					atts.put(attributeKey.toString().toLowerCase(), attributeValue == null ? null :  attributeValue.toString().toLowerCase());
				}
				String type = atts.get("type");
				// Only a hidden input whose name equals the expected field name supplies webInfo,
				// and a later match overwrites an earlier one.
				if(type != null && "hidden".equalsIgnoreCase(type)) {
					String name = atts.get("name");
					String value = atts.get("value");
					if(name != null && value != null && "vallevo-web-info".equals(name)) {
						this.webInfo = value;
					}
				}
			}
		}

		public boolean hasErrorString() {
			return this.errorString != null;
		}

		public String getErrorText() {
			return this.errorString;
		}

		public String getWebInfo() {
			return this.webInfo;
		}
	}
}
