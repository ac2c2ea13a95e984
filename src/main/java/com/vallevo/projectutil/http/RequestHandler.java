/*
 * Contract for a request handler: it says whether it accepts a request, writes that request's
 * response, and supplies a link path and label.
 */
package com.vallevo.projectutil.http;

import java.io.IOException;

public interface RequestHandler
{
	boolean handlesRequest(Request request);

	void handle(Request request, Response response) throws IOException;

	String getLinkPath();

	String getLabel();
}
