package com.jalleria.comms.dda;

/**
 * Password encoding of the DDA connect block. Each character is combined with the key
 * and its position; ASCII text stays below 0x80, so the result never holds the block's
 * delimiters 0xFE and 0xFF. Encoding the result again with the same key gives the text back.
 */
public class Roquet {

	public static String Encrypt(byte key, String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
			sb.append((char) (text.charAt(i) ^ ((key + i) & 0x7F)));
		return sb.toString();
	}
}
