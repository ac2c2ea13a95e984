/*
 * A TCP relay that listens on port 14848 and starts a thread for each accepted client. That thread
 * forwards the client's bytes to localhost port 4848, while a second thread copies the server's
 * bytes back to the client. The server connection and its copy-back thread are created only when
 * the first chunk needs forwarding. A chunk that begins with the root-path request line gets a
 * fixed HTML reply and ends that connection without contacting the server. Each thread closes both
 * sockets when it finishes, which makes the other thread's blocking read fail and end.
 */
package com.vallevo.projectutil.rawproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class RawProxy implements Runnable
{

	private static final boolean DUMP_TO_FILE = false;

	@Override
	public void run()
	{
		System.out.println("RawProxy v 1.01 run");

		ServerSocket serverSocket = null;

		try
		{
			// If the port is already taken, the IOException ends run after printing its trace.
			serverSocket = new ServerSocket(14848);
			boolean reuseAddress = serverSocket.getReuseAddress();
			System.out.println("reuseAddress = " + reuseAddress);
			int mainCount = 0;
			while (true)
			{
				final Socket socket = serverSocket.accept();
				UpstreamThread upstreamThread = new UpstreamThread(socket);
				int threadCount = Thread.activeCount();
				// Starts a new output line every 16 connections, because mainCount & 0xf is zero
				// at 0, 16, 32 and so on.
				if ((mainCount++ & 0xf) == 0)
				{
					System.out.println();
				}
				System.out.print(" " + threadCount);
				// When more than 40 threads are alive, the client socket is closed unserved and
				// the thread object is never started.
				if (threadCount > 40)
				{
					System.out.println("Discarding");
					socket.close();
				}
				else
				{
					upstreamThread.start();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void main(String[] args)
	{
		RawProxy proxy = new RawProxy();
		// run accepts connections in an endless loop, so it is given its own thread and main
		// returns at once.
		new Thread(proxy).start();
	}

	private static class UpstreamThread extends Thread
	{
		byte[] buffer = new byte[8192];
		private final Socket downstreamSocket;

		Socket upstreamSocket = null;

		OutputStream fileOutputStream = null;
		OutputStream upStream = null;

		public UpstreamThread(Socket socket)
		{
			downstreamSocket = socket;
		}

		/**
		 * Starts the copy-back thread before assigning upStream, so the server's replies already
		 * have a reader when the first bytes are forwarded.
		 */
		void initUpStream() throws IOException
		{
			System.out.print("^");
			upstreamSocket = new Socket("localhost", 4848);

			final DownstreamThread downstreamThread = new DownstreamThread(upstreamSocket, downstreamSocket);
			downstreamThread.start();

			upStream = upstreamSocket.getOutputStream();
		}

		@Override
		public void run()
		{
			try
			{
				InputStream inputStream = downstreamSocket.getInputStream();
				while (true)
				{
					int len = inputStream.read(buffer);
					if (len < 0)
					{
						break;
					}
					String req = "GET / HTTP/1.1";
					// Decodes only the first 14 bytes, the length of req, whatever len is. For
					// example, a chunk starting "GET / HTTP/1.1" matches, while one starting "GET
					// /x HTTP/1.1" does not.
					final String incoming = new String(buffer, 0, req.length(), "UTF-8");
					// answer the root page request directly instead of forwarding it
					if (incoming.equals(req))
					{
						OutputStream downStream = downstreamSocket.getOutputStream();
						downStream.write(
								"HTTP/1.1 200 OK\nContent-Type: text/html\nServer: Sun Java System Application Server Platform Edition 9.0_01\n\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n<html>\n<head>\n<title>Sun Java System Application Server</title>\n</head>\n</html>"
										.getBytes("UTF-8"));
						downStream.flush();
						// The break leads to the finally block, which closes the client socket, so
						// the connection ends after this one reply.
						break;
					}
					else
					{
						System.out.print(".");
					}

					if (fileOutputStream != null)
					{
						fileOutputStream.write(buffer, 0, len);
					}
					if (upStream == null)
					{
						initUpStream();
					}

					// Forwards exactly the len bytes just read, without parsing or changing them.
					upStream.write(buffer, 0, len);
				}
			}
			catch (IOException e)
			{
				// connection closed; sockets are released below
			}
			finally
			{
				// Closing the server socket makes the DownstreamThread's read fail, which ends
				// that thread.
				if (upstreamSocket != null)
				{
					try
					{
						upstreamSocket.close();
					}
					catch (IOException e)
					{
					}
				}
				if (fileOutputStream != null)
				{
					try
					{
						fileOutputStream.close();
					}
					catch (IOException e)
					{
					}
				}
				if (downstreamSocket != null)
				{
					try
					{
						// Input, output and socket are each closed in their own try, so a failure
						// in one does not skip the rest.
						downstreamSocket.getInputStream().close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					try
					{
						downstreamSocket.getOutputStream().close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					try
					{
						downstreamSocket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Prints letters and digits as characters and every other byte as bracketed hex, stopping
		 * at len. Negative bytes are sign-extended, so -1 prints as [ffffffff].
		 */
		private void debugprint(byte[] buffer, int len)
		{
			for (int i = 0; i < buffer.length && i < len; i++)
			{
				final byte b = buffer[i];
				if (Character.isLetterOrDigit(b))
				{
					System.out.print((char) b);
				}
				else
				{
					System.out.print("[" + Integer.toHexString(b) + "]");
				}
			}
		}
	}

	/**
	 * Copies the server's replies to the client until the server closes its side or a socket error
	 * occurs.
	 */
	private static class DownstreamThread extends Thread
	{
		byte[] buffer = new byte[8192];
		private final Socket upstreamSocket;

		private final Socket downstreamSocket;

		OutputStream fileOutputStream = null;

		public DownstreamThread(Socket upstreamSocket, Socket downstreamSocket)
		{
			this.downstreamSocket = downstreamSocket;
			this.upstreamSocket = upstreamSocket;
		}

		@Override
		public void run()
		{
			try
			{
				InputStream inputStream = upstreamSocket.getInputStream();
				final OutputStream outputStream = downstreamSocket.getOutputStream();
				while (true)
				{
					// A read of -1 means the server has closed, and the finally block then closes
					// the client socket so the UpstreamThread's read fails too.
					int len = inputStream.read(buffer);
					if (len < 0)
					{
						break;
					}
					if (fileOutputStream != null)
					{
						fileOutputStream.write(buffer, 0, len);
					}
					outputStream.write(buffer, 0, len);
				}
			}
			catch (IOException e)
			{
				// connection closed; sockets are released below
			}
			finally
			{
				if (downstreamSocket != null)
				{
					try
					{
						downstreamSocket.close();
					}
					catch (IOException e)
					{
					}
				}
				if (fileOutputStream != null)
				{
					try
					{
						fileOutputStream.close();
					}
					catch (IOException e)
					{
					}
				}
				if (upstreamSocket != null)
				{
					try
					{
						upstreamSocket.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}


	}
}
