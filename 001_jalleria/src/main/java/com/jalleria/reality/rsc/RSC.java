package com.jalleria.reality.rsc;

import com.jalleria.comms.dda.DDAMsg;
import com.jalleria.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A call of a cataloged subroutine on the server. The parameters are sent as a
 * count followed by each one's length and bytes; a successful reply carries them
 * back in the same form.
 */
public class RSC {

	private static final int RSC_CALL = 0x8041;

	private RSCConnection con;
	private String name;
	private Vector params = new Vector();

	public RSC(RSCConnection con, String name) {
		this.con = con;
		this.name = name;
	}

	/**
	 * @param n parameter number, from 1; created empty on first use
	 */
	public RSCParam getParam(int n) {
		while (params.size() < n)
			params.add(new RSCParam());
		return (RSCParam) params.get(n - 1);
	}

	/**
	 * Calls the subroutine and replaces the parameters with those it returns.
	 * @throws RSCException when the server answers an error
	 */
	public void execute() throws RSCException, IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeInt(params.size());
		for (int i = 1; i <= params.size(); i++) {
			byte[] value = getParam(i).getValue();
			out.writeInt(value.length);
			out.write(value);
		}
		con.send(new DDAMsg(RSC_CALL, 0, Util.getBytes(name), buf.toByteArray()));
		DDAMsg reply = con.receive();
		if (reply.getFunction() != 0)
			throw new RSCException(Util.toString(reply.getData()));

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.getData()));
		params.clear();
		for (int n = in.readInt(); n > 0; n--) {
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			getParam(params.size() + 1).setValue(value);
		}
	}
}
