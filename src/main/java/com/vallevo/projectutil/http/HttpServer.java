package com.vallevo.projectutil.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves one connection at a time on the given port. The first handler, in the order added, that
 * handles a request answers it; when none does, the static resource is sent.
 */
public class HttpServer
{
	private static final String HANDLER_REPLY_HEAD =
		"HTTP/1.1 200 OK\r\n" + "Content-Type: text/html; charset=UTF-8\r\n" + "Connection: close\r\n" + "\r\n";

	private final int port;
	private final List<RequestHandler> handlers = new ArrayList<RequestHandler>();

	public HttpServer(int port)
	{
		this.port = port;
	}

	public void addRequestHandler(RequestHandler handler)
	{
		handlers.add(handler);
	}

	/**
	 * Listens on the port and serves connections one after another for as long as the program
	 * runs. A failure in one connection is printed and the next one is served.
	 */
	public void await()
	{
		ServerSocket serverSocket;
		try
		{
			serverSocket = new ServerSocket(port);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		while (true)
		{
			try (Socket socket = serverSocket.accept())
			{
				serve(socket);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void serve(Socket socket) throws IOException
	{
		Request request = new Request(socket.getInputStream());
		if (request.getUri() == null)
		{
			return;
		}
		OutputStream output = socket.getOutputStream();
		Response response = new Response(output);
		response.setRequest(request);
		for (RequestHandler handler : handlers)
		{
			if (handler.handlesRequest(request))
			{
				// The handlers write HTML only, so the status line and content type come first.
				output.write(HANDLER_REPLY_HEAD.getBytes("ISO-8859-1"));
				handler.handle(request, response);
				return;
			}
		}
		response.sendStaticResource();
	}
}
