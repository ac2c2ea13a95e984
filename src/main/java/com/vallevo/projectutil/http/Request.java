package com.vallevo.projectutil.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The request line of one connection. The URI is kept exactly as sent, still URL-encoded.
 */
public class Request
{
	private String uri = null;

	/**
	 * Reads the request line and skips the header lines up to the empty one, so no unread request
	 * data is left when the connection is closed. A connection that sends nothing gets a null URI.
	 */
	public Request(InputStream input) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));
		String requestLine = reader.readLine();
		if (requestLine == null)
		{
			return;
		}
		// For example "GET /editVersions HTTP/1.1" gives "/editVersions".
		String[] parts = requestLine.split(" ");
		if (parts.length > 1)
		{
			uri = parts[1];
		}
		String header = reader.readLine();
		while (header != null && header.length() > 0)
		{
			header = reader.readLine();
		}
	}

	public String getUri()
	{
		return uri;
	}
}
