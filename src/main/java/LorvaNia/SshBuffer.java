package LorvaNia;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads SSH key data: big-endian 32-bit ints, length-prefixed strings and big integers. Reading
 * past the end gives the store's error.
 */
class SshBuffer
{
	private final byte[] data;
	private int offset = 0;

	SshBuffer(byte[] data)
	{
		this.data = data;
	}

	int readInt()
	{
		byte[] value = take(4);
		return ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
	}

	byte[] readBytes()
	{
		return take(readInt());
	}

	String readString()
	{
		return new String(readBytes(), StandardCharsets.UTF_8);
	}

	BigInteger readMpint()
	{
		return new BigInteger(1, readBytes());
	}

	/** The ssh.com form: the size in bits, then the bytes. */
	BigInteger readBitsInteger()
	{
		return new BigInteger(1, take((readInt() + 7) / 8));
	}

	private byte[] take(int length)
	{
		if ((length < 0) || (length > this.data.length - this.offset))
			throw new MimeException(271, "Cannot open certificate store: unexpected end of key data.");
		this.offset += length;
		return Arrays.copyOfRange(this.data, this.offset - length, this.offset);
	}
}
