package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * A fragment of code to inject (monitor script text, a Java jar or a CDP), with its fragment
 * number, whether it is the last one, and the file name it came from.
 */
public class InjectFragment
{
	private final long sequenceNum;
	private final int fragmentNum;
	private final boolean last;
	private final byte[] data;
	private String filename;

	public InjectFragment(long sequenceNum, int fragmentNum, boolean last, byte[] data, int offset, int length)
	{
		this.sequenceNum = sequenceNum;
		this.fragmentNum = fragmentNum;
		this.last = last;
		// Only the given range is copied, so later changes to the caller's array are not seen.
		this.data = Arrays.copyOfRange(data, offset, offset + length);
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/** The file name, or null. */
	public String getFilename()
	{
		return filename;
	}

	public byte[] getData()
	{
		// The internal array itself, not a copy.
		return data;
	}

	void write(OutputStream out) throws IOException
	{
		out.putUInt64(sequenceNum);
		out.putInt32(fragmentNum);
		out.putBool(last);
		// The file name comes before the data, with a 4-byte length prefix.
		out.putNullTerminatedStringWithLenPrefix(4, filename);
		out.putUInt32(data.length);
		out.putBytes(data);
	}

	static InjectFragment read(InputStream in) throws IOException
	{
		// The field order must match write(): sequence, fragment number, last flag, file name,
		// length, bytes.
		long sequenceNum = in.getUInt64();
		int fragmentNum = in.getInt32();
		boolean last = in.getBool();
		String filename = in.getNullTerminatedStringWithLenPrefix(4);
		byte[] data = in.getBytes((int) in.getUInt32());
		InjectFragment fragment = new InjectFragment(sequenceNum, fragmentNum, last, data, 0, data.length);
		fragment.setFilename(filename);
		return fragment;
	}
}
