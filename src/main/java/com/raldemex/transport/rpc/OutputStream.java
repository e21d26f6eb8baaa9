package com.raldemex.transport.rpc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the big-endian binary encoding that InputStream reads, and counts the bytes written.
 */
public class OutputStream
{
	private final java.io.OutputStream out;
	private long bytesWritten;

	public OutputStream(java.io.OutputStream out)
	{
		this.out = out;
	}

	/**
	 * The number of bytes written so far.
	 */
	public long getBytesWritten()
	{
		return bytesWritten;
	}

	/**
	 * Writes the low bytes of value, most significant first, and drops higher bits; out.write
	 * keeps only the low 8 bits of each shift. With value 0x0102 and bytes 2 it writes 0x01 then
	 * 0x02, and putInt32(-1) writes four 0xFF bytes.
	 */
	private void putUnsigned(long value, int bytes) throws IOException
	{
		for (int i = bytes - 1; i >= 0; i--)
			out.write((int) (value >>> (8 * i)));
		bytesWritten += bytes;
	}

	public void putInt8(short value) throws IOException
	{
		putUnsigned(value, 1);
	}

	public void putBool(boolean value) throws IOException
	{
		putUnsigned(value ? 1 : 0, 1);
	}

	public void putInt32(int value) throws IOException
	{
		putUnsigned(value, 4);
	}

	public void putUInt32(long value) throws IOException
	{
		putUnsigned(value, 4);
	}

	public void putUInt64(long value) throws IOException
	{
		putUnsigned(value, 8);
	}

	public void putFloat64(double value) throws IOException
	{
		putUnsigned(Double.doubleToLongBits(value), 8);
	}

	public void putBytes(byte[] data) throws IOException
	{
		out.write(data);
		bytesWritten += data.length;
	}

	/**
	 * Writes a string with a length prefix of prefixBytes; a null string has the prefix 0.
	 */
	public void putNullTerminatedStringWithLenPrefix(int prefixBytes, String value) throws IOException
	{
		if (value == null) {
			putUnsigned(0, prefixBytes);
			return;
		}
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		// The prefix counts the terminating zero byte written below, so "ab" gets prefix 3 and a
		// null string gets prefix 0.
		putUnsigned(data.length + 1, prefixBytes);
		putBytes(data);
		putUnsigned(0, 1);
	}

	/**
	 * Writes a count followed by the strings; null is written as no strings.
	 */
	public void putStrings(String[] strings) throws IOException
	{
		int count = strings == null ? 0 : strings.length;
		putUInt32(count);
		for (int i = 0; i < count; i++)
			putNullTerminatedStringWithLenPrefix(4, strings[i]);
	}

	public void flush() throws IOException
	{
		out.flush();
	}
}
