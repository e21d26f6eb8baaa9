package com.raldemex.transport.rpc;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the big-endian binary encoding of the messaging protocol and counts the bytes consumed.
 * A string is a length prefix (the byte count including a terminating zero byte, 0 for a null
 * string) followed by its UTF-8 bytes and the zero byte.
 */
public class InputStream
{
	private final java.io.InputStream in;
	/**
	 * getBytes adds its count only once the whole array has arrived.
	 */
	private long processCount;

	public InputStream(java.io.InputStream in)
	{
		this.in = in;
	}

	/**
	 * The number of bytes consumed so far.
	 */
	public long getProcessCount()
	{
		return processCount;
	}

	private int next() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("Connection closed by the remote end");
		processCount++;
		return b;
	}

	private long getUnsigned(int bytes) throws IOException
	{
		long value = 0;
		for (int i = 0; i < bytes; i++)
			value = (value << 8) | next();
		return value;
	}

	public short getInt8() throws IOException
	{
		// The cast sign-extends, so a byte of 0xFF reads as -1, and any value above 127 reads as
		// negative.
		return (byte) next();
	}

	public boolean getBool() throws IOException
	{
		return next() != 0;
	}

	public int getInt32() throws IOException
	{
		// A value above 2^31-1 becomes negative after the cast.
		return (int) getUnsigned(4);
	}

	public long getUInt32() throws IOException
	{
		return getUnsigned(4);
	}

	public long getUInt64() throws IOException
	{
		return getUnsigned(8);
	}

	public double getFloat64() throws IOException
	{
		return Double.longBitsToDouble(getUnsigned(8));
	}

	public byte[] getBytes(int length) throws IOException
	{
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n < 0)
				throw new EOFException("Connection closed by the remote end");
			read += n;
		}
		processCount += length;
		return data;
	}

	/**
	 * Reads a string whose length prefix is prefixBytes long; returns null for a null string.
	 */
	public String getNullTerminatedStringWithLenPrefix(int prefixBytes) throws IOException
	{
		// The count includes the zero byte: "ab" has prefix 3, and a prefix of 1 is the empty
		// string.
		int length = (int) getUnsigned(prefixBytes);
		if (length == 0)
			return null;
		byte[] data = getBytes(length);
		// The terminating zero is consumed but left out of the string.
		return new String(data, 0, length - 1, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a count followed by that many strings.
	 */
	public String[] getStrings() throws IOException
	{
		String[] strings = new String[(int) getUInt32()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = getNullTerminatedStringWithLenPrefix(4);
		return strings;
	}
}
