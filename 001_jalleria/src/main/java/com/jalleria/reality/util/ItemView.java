package com.jalleria.reality.util;

import com.jalleria.util.Util;

/**
 * A view of a dynamic array: attributes are separated by 0xFE, values by 0xFD.
 */
public class ItemView {

	private String[] attributes;

	public ItemView(byte[] item) {
		String s = Util.toString(item);
		attributes = s.length() == 0 ? new String[0] : s.split("\u00FE", -1);
	}

	public int numAttributes() {
		return attributes.length;
	}

	/**
	 * @return value of attribute attr, both counted from 1, or "" when absent
	 */
	public String get(int attr, int value) {
		if (attr < 1 || attr > attributes.length)
			return "";
		String[] values = attributes[attr - 1].split("\u00FD", -1);
		return value >= 1 && value <= values.length ? values[value - 1] : "";
	}
}
