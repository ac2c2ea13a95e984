/*
 * Renders the tasks in its collection as one HTML status page for the HTTP server. handle lays the
 * tasks out two per row in an outer table. For each task, appendTask writes a header with its
 * label, link, timing and counters, then a colored cell holding either a waiting note or the
 * newest result summaries. Task state is read live through the task getters on every request, so
 * the page reflects whichever run is current.
 */
package com.vallevo.projectutil.healthchecker;

import com.vallevo.projectutil.http.Request;
import com.vallevo.projectutil.http.RequestHandler;
import com.vallevo.projectutil.http.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

public class HealthCheckHtmlFrontend implements RequestHandler {
	
	private final Collection<HealthCheckTask> tasks;

	public HealthCheckHtmlFrontend(Collection<HealthCheckTask> tasks) {
		this.tasks=tasks;		
	}

	/* @see com.vallevo.projectutil.http.RequestHandler#handlesRequest(com.vallevo.projectutil.http.Request)
	 */
	@Override
	public boolean handlesRequest(Request request) {
		// Claims every request, so this handler serves the same page for any path.
		return true;
	}

	/* @see com.vallevo.projectutil.http.RequestHandler#handle(com.vallevo.projectutil.http.Request, com.vallevo.projectutil.http.Response)
	 */
	@Override
	public void handle(Request request, Response response) throws IOException {
		response.setRequest(request);
		response.addContent("<table><tr>");
		int i=0;
		for (HealthCheckTask task:tasks) {
			// Even indexes open a new row, giving two cells per row: tasks 0 and 2 start rows,
			// while tasks 1 and 3 fill their second cells.
			boolean newRow=(i&1)==0;
			if(newRow)
				response.addContent("</tr><tr>");
			response.addContent("<td>");
			appendTask(response, task);
			response.addContent("</td>");
			i++;
		}
		response.addContent("</tr></table>");
		response.flushInternalContents();
	}
	
	private void appendTask(Response response, HealthCheckTask task) {
		response.addContent("<table border=1>");
		appendHeaderRow(response, task);
		Collection<HealthCheckResult> lastResults = task.getLastResults();
		response.addContent("<tr>");
		String color;
		// Yellow means a running check, green means the newest set passed, and red covers
		// everything else. Waiting is tested first because the newest set is empty, and so reads
		// as OK, while a check runs.
		if(task.isWaiting())
			color="#ffffa0";
		else if(task.wasOk())
			color="#a0ffa0";
		else
			color="#ffa0a0";
		response.addContent("<td colspan=2 bgcolor="+color+"><pre><code><font size=-2>");
		String lastException = task.getLastException();
		if(lastException != null)
			response.addContent("Error: " + escapeHtml(lastException));
		if(task.isWaiting())
			response.addContent("Waiting for response");
		else
			appendResults(lastResults, response);
		response.addContent("</code></pre></tr>");
		response.addContent("</table>");
	}	
	
	private void appendHeaderRow(Response response, HealthCheckTask task) {
		response.addContent("<tr>");
		response.addContent("<td><b>");
		response.addContent(task.getLabel());
		response.addContent("</b><br><i><a href="+task.getLink()+">"+task.getLink());
		response.addContent("</a></i></td>");
		response.addContent("<td><pre><code><font size=-2>Response time:");
		response.addContent(String.valueOf(task.getLastResponseTime()));
		response.addContent("\nTime since check:");
		// Whole minutes since the last launch, rounded down: 150000 ms shows as 2 min.
		response.addContent((System.currentTimeMillis()-task.getLastSchedule())/60000+" min");
		response.addContent("\nNext check:");
		response.addContent(new Date(task.getNextSchedule()).toString());		
		response.addContent("\nCheck counts, done:");
		response.addContent(String.valueOf(task.getDoneSchedules()));
		response.addContent(" missed:");
		response.addContent(String.valueOf(task.getMissedSchedules()));
		response.addContent(" fails:");
		response.addContent(String.valueOf(task.getErrorCount()));
		response.addContent("</code></pre></td>");
		response.addContent("</tr>");
	}
	
	private void appendResults(Collection<HealthCheckResult> lastResults, Response response) {
		boolean first=true;
		// Summaries are joined by newlines inside the preformatted cell, with no trailing newline.
		for (HealthCheckResult result:lastResults) {
			if(first)
				first=false;
			else
				response.addContent("\n");
			response.addContent(escapeHtml(result.getSubTaskSummary()));
		}		
	}	

	// Text taken from the checked servers is escaped before it goes into the page
	private static String escapeHtml(String text) {
		// Null passes through unchanged. The ampersand is replaced first so the entities added
		// afterwards are not escaped twice.
		if(text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/* @see com.vallevo.projectutil.http.RequestHandler#getLinkPath()
	 */
	@Override
	public String getLinkPath() {		
		return null;
	}
	
	/* @see com.vallevo.projectutil.http.RequestHandler#getLabel()
	 */
	@Override
	public String getLabel() {		
		return null;
	}
	
}
