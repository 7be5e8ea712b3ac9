package com.ixdaria.afc.bfs.rps;

import java.io.UnsupportedEncodingException;

/**
 * A packet sent over an RPS connection
 */
final class RpsPacket
{
	// RPS protocol ID
	byte id;

	// data array to be transmitted
	byte[] data;

	// start offset
	int offset;

	// data length
	int length;

	public RpsPacket() // default: no packet specified
	{
		// A 2048-byte empty buffer with ID -1.
		this(
			(byte) -1, new byte[2048], 0, 2048);
	}

	public RpsPacket(byte myId, byte[] myData)
	{
		this(
			myId, myData, 0, myData.length);
	}

	// one-value option
	public RpsPacket(byte myId, byte oneValue)
	{
		// The ID argument is ignored; one-value options are always sent with ID 16.
		id = 16;
		data = new byte[1];
		data[0] = oneValue;
		offset = 0;
		length = 1;
	}

	public RpsPacket(byte myId, boolean myBool)
	{
		// The ID argument is ignored; boolean packets always use ID 4 and encode true as 1.
		id = 4;
		data = new byte[1];
		data[0] = myBool ? (byte)1 : (byte)0;
		offset=0;
		length=1;
	}

	public  RpsPacket(byte myId, String str)
	{
		id = myId;
		try
		{
			data = str.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform charset if UTF8 is not supported.
			data = str.getBytes();
		}

		offset = 0;
		length = data.length;
	}

	private RpsPacket(byte myId, byte[] myData, int myOffset, int myLength)
	{
		id = myId;
		data = myData;
		// The given offset is ignored and always stored as 0.
		offset = 0;
		length = myLength;
	}
	
}
