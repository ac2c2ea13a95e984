/*
 * Checks a server that publishes its status as XML. It fetches the target URL with optional Basic
 * authentication, parses the reply with external entities and DTD loading switched off, and turns
 * parts of the document into result lines. A successful fetch and parse first yields a query line,
 * then one line per recognised property and one per targetObject element, all marked OK. Any
 * failure to connect, read or parse propagates as an exception to the base class's run.
 */
package com.vallevo.projectutil.healthchecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StrikeServerCheckTask extends AbstractHealthCheckTask {

	private final String targetServer;

	/**
	 * The link is only shown on the status page; the target is the URL that is actually fetched.
	 */
	public StrikeServerCheckTask(int interval, String label, String link, String target, String userName, String password) {
		setInterval(interval);
		setLabel(label);
		setLink(link);
		this.targetServer = target;
		setUser(userName, password);
	}

	@Override
	void performCheck(ResultCollector collector) throws IOException, ParserConfigurationException, SAXException,
			XPathExpressionException {
		System.out.println("StrikeServerCheckTask.performCheck");
		InputStream inputStream = null;
		try {
			URL url = new URL(this.targetServer);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			setAuthHeader(urlConnection);
			inputStream = urlConnection.getInputStream();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The monitored server's XML is parsed without resolving external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(inputStream);
			// The query line is added only after parsing succeeds, so a malformed reply leaves the
			// set without it.
			collector.addResult(new DefaultHealthCheckResult(true, "Query " + this.targetServer + " ... OK", null));
			extractStrikeServerManagerInfo(document, collector);
			extractStrikeServerDescription(document, collector);
		} finally {
			// Closing in finally runs whether or not parsing throws.
			if (inputStream != null)
				inputStream.close();
		}
	}

	private void extractStrikeServerManagerInfo(Document document, ResultCollector collector)
	{
		// Only properties named Server started, Session count or Free memory become result lines,
		// in document order; all other properties are ignored. A name and value print as, for
		// example, "Session count 3 ... OK".
		NodeList propertyElements = document.getElementsByTagName("property");
		int count = propertyElements.getLength();
		for(int i = 0; i < count; i++)
		{
			Element element = (Element) propertyElements.item(i);
			String name = element.getAttribute("name");
			String value = element.getAttribute("value");
			if("Server started".equals(name))
				collector.addResult( new DefaultHealthCheckResult(true, name + ' ' + value +" ... OK", null) );
			else if("Session count".equals(name))
				collector.addResult( new DefaultHealthCheckResult(true, name + ' ' + value +" ... OK", null) );
			else if("Free memory".equals(name))
				collector.addResult( new DefaultHealthCheckResult(true, name + ' ' + value +" ... OK", null) );
		}
	}


	private void extractStrikeServerDescription(Document document, ResultCollector collector)
	{
		// Every targetObject element adds a line with its name attribute, which is empty text when
		// the attribute is absent.
		NodeList targetObjectElements = document.getElementsByTagName("targetObject");
		int count = targetObjectElements.getLength();
		for(int i = 0; i < count; i++)
		{
			Element element = (Element) targetObjectElements.item(i);
			String name = element.getAttribute("name");
			collector.addResult( new DefaultHealthCheckResult(true, name +" ... OK", null) );
		}
	}

	/**
	 * Standalone trial that runs one check on the calling thread and prints each summary; only
	 * IOException is caught here.
	 */
	public static void main(String[] args) throws ParserConfigurationException, XPathExpressionException, SAXException {
		StrikeServerCheckTask task = new StrikeServerCheckTask(10000, "Strike server", "http://localhost:1111/monitor", "http://localhost:1112/xmlmon", "admin", "admin");
		HealthCheckTaskResultSet results = new HealthCheckTaskResultSet();
		try {
			task.performCheck(results);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (HealthCheckResult result : results.getResults())
			System.out.println(result.getSubTaskSummary());
	}

}
