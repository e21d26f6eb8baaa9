package com.raldemex.transport.management;

import com.raldemex.transport.TransportException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The successful answer to a management request: its body, read as UTF-8 text. The connection
 * is already closed; closing the response closes its reader.
 */
public class RaldemexResponse
{
	private final Reader reader;

	/**
	 * The body is already in memory, so reading this response never blocks on the network.
	 */
	RaldemexResponse(byte[] body)
	{
		this.reader = new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8);
	}

	/**
	 * The response body as UTF-8 text. Every call returns the same reader.
	 */
	public Reader getReader()
	{
		return reader;
	}

	/**
	 * Closes the reader; it cannot be read afterwards.
	 *
	 * @throws TransportException if closing the reader fails
	 */
	public void close() throws TransportException
	{
		try {
			reader.close();
		} catch (IOException e) {
			// Uses the connector's rule, so a failure without a message still names its class.
			throw new TransportException(HTTPClientConnector.messageOf(e), e);
		}
	}
}
