/*
 * Writes HTTP replies to one output stream. sendStaticResource streams a file resolved from the
 * request URI under a fixed base directory. The add methods build an HTML page in a buffer that is
 * created on first use, and flushInternalContents closes that page and writes it as UTF-8.
 * setRequest must be called before sendStaticResource, because that method reads the request's
 * URI.
 */
package com.vallevo.projectutil.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Response
{
	private static final int BUFFER_SIZE = 1024;
	Request request;
	OutputStream output;
	/**
	 * Stays null until the first add call, so if nothing is added, flushInternalContents writes
	 * nothing.
	 */
	private StringBuilder builder = null;

	public Response(OutputStream output)
	{
		this.output = output;
	}

	public void setRequest(Request request)
	{
		this.request = request;
	}

	public void sendStaticResource() throws IOException
	{
		// Writes a 200 status line and a blank line, then copies the file in 1024-byte chunks as
		// read.
		byte[] buffer = new byte[BUFFER_SIZE];
		FileInputStream fis = null;
		try
		{
			// Both paths are made canonical so that ".." segments and symbolic links are resolved
			// before the prefix check, and a URI that resolves outside the base goes to the 404
			// branch.
			File base = new File("/home").getCanonicalFile();
			File file = new File(base, request.getUri()).getCanonicalFile();
			if (file.toPath().startsWith(base.toPath()) && file.exists())
			{
				fis = new FileInputStream(file);
				output.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				int ch = fis.read(buffer, 0, BUFFER_SIZE);
				while (ch != -1)
				{
					output.write(buffer, 0, ch);
					ch = fis.read(buffer, 0, BUFFER_SIZE);
				}
			}
			else
			{
				// file not found
				String errorMessage =
					"HTTP/1.1 404 File Not Found\r\n" + "Content-Type: text/html\r\n" + "Content-Length: 23\r\n"
						+ "\r\n" + "<h1>File Not Found</h1>";
				output.write(errorMessage.getBytes());
			}
		}
		catch (Exception e)
		{
			// Every exception, including one from an unset request, is only printed, and the
			// finally block still closes the file stream.
			System.out.println(e.toString());
		}
		finally
		{
			if (fis != null)
			{
				fis.close();
			}
		}
	}

	public void addLink(String label, String url)
	{
		initBuilder();
		builder.append("<A HREF=\"" + url + "\">[" + label + "]</A> ");
	}

	private void initBuilder()
	{
		if (builder == null)
		{
			builder = new StringBuilder("<HTML><BODY>");
		}
	}

	public void addLine(String text)
	{
		initBuilder();
		builder.append("<BR>" + text + " ");
	}

	public void addSection(String text)
	{
		initBuilder();
		builder.append("<P>" + text + " ");
	}

	public void addContent(String content)
	{
		initBuilder();
		builder.append(content);
	}

	public void flushInternalContents() throws IOException
	{
		if (builder == null)
		{
			return;
		}
		if (output == null)
		{
			return;
		}
		builder.append("</BODY></HTML>");
		output.write(builder.toString().getBytes("UTF-8"));
	}
}
