package com.raldemex.transport.management;

import com.raldemex.transport.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP/1.1 client for the management requests a component serves on its own port.
 * The whole answer is read before a request returns.
 */
public class HTTPClientConnector
{
	/** The request methods the management protocol uses. */
	public enum Method
	{
		GET, PUT
	}

	/** Default connect and read timeout, in milliseconds. */
	public static final int TIMEOUT_DEFAULT = 30000;

	private final String host;
	private final int port;

	/**
	 * Creates a connector for the component at host:port. Nothing is opened until a request is made.
	 */
	public HTTPClientConnector(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Sends a GET for path with the default timeout.
	 */
	public RaldemexResponse requestResponse(String path) throws TransportException
	{
		return requestResponse(path, Method.GET, null, TIMEOUT_DEFAULT);
	}

	/**
	 * Sends a request and returns the answer when its status is 2xx. A failed connection throws
	 * with the IOException as cause; any other status throws with the answer's body (or
	 * "HTTP code reason" when it is empty) as message.
	 *
	 * @param path the absolute path, already URL-encoded, optionally with a query string
	 * @param body the request body, sent with PUT only (null sends an empty body)
	 * @param timeoutMillis the connect timeout and the read timeout
	 */
	public RaldemexResponse requestResponse(String path, Method method, byte[] body, int timeoutMillis) throws TransportException
	{
		HttpURLConnection connection = null;
		try {
			// The path is appended unchanged after host:port, so it must start with a slash and be
			// encoded already.
			connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setRequestMethod(method.name());
			if (method == Method.PUT) {
				// Opening the output stream sends the headers, and closing it ends the body, so a
				// null body still sends an empty PUT.
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					if (body != null)
						out.write(body);
				}
			}
			int code = connection.getResponseCode();
			if (code >= 200 && code <= 299)
				return new RaldemexResponse(readAll(connection.getInputStream()));
			// Any other status is read from the error stream. That stream is null when the server
			// sent no body, and readAll turns it into an empty array.
			String text = new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8);
			// This TransportException is not an IOException, so the catch below does not wrap it.
			throw new TransportException(text.isEmpty() ? "HTTP " + code + " " + connection.getResponseMessage() : text);
		} catch (IOException e) {
			throw new TransportException(messageOf(e), e);
		} finally {
			// The body has been read in full by now, so the returned response never depends on
			// this connection.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
			return new byte[0];
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	/**
	 * The message of an I/O failure, or its class name when it has none.
	 */
	static String messageOf(IOException e)
	{
		// toString always includes the class name, so the message is never null.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
