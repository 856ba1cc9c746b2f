package com.jalleria.reality.rsc;

import com.jalleria.util.Util;

/**
 * One parameter of an {@link RSC} call.
 */
public class RSCParam {

	private byte[] value = new byte[0];

	public void setValue(String s) {
		value = Util.getBytes(s);
	}

	/**
	 * @param v the bytes; null means empty
	 */
	public void setValue(byte[] v) {
		value = v == null ? new byte[0] : v;
	}

	public String getString() {
		return Util.toString(value);
	}

	public byte[] getValue() {
		return value;
	}
}
