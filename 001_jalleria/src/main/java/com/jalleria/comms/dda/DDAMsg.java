package com.jalleria.comms.dda;

import com.jalleria.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One DDA message. On the wire, big-endian: function, flags, qualifier length,
 * qualifier bytes, data length, data bytes.
 */
public class DDAMsg {

	private int function;
	private int flags;
	private byte[] qualifier = new byte[0];
	byte[] dataBuf = new byte[0];

	public DDAMsg() {
	}

	public DDAMsg(int function, int flags, byte[] data) {
		this(function, flags, new byte[0], data);
	}

	public DDAMsg(int function, int flags, byte[] qualifier, byte[] data) {
		this.function = function;
		this.flags = flags;
		this.qualifier = qualifier;
		this.dataBuf = data;
	}

	/**
	 * Reads one message from the stream.
	 */
	public void build(DataInputStream in) throws IOException {
		function = in.readInt();
		flags = in.readInt();
		qualifier = new byte[in.readInt()];
		in.readFully(qualifier);
		dataBuf = new byte[in.readInt()];
		in.readFully(dataBuf);
	}

	/**
	 * @return the message as it is sent
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try {
			out.writeInt(function);
			out.writeInt(flags);
			out.writeInt(qualifier.length);
			out.write(qualifier);
			out.writeInt(dataBuf.length);
			out.write(dataBuf);
		} catch (IOException e) {
			// writing to memory does not fail
		}
		return buf.toByteArray();
	}

	public int getFunction() {
		return function;
	}

	public byte[] getQualifier() {
		return qualifier;
	}

	public byte[] getData() {
		return dataBuf;
	}

	public String toString() {
		return "function=0x" + Integer.toHexString(function) + " flags=" + flags
				+ " qualifier=" + Util.toString(qualifier) + " length=" + dataBuf.length;
	}
}
