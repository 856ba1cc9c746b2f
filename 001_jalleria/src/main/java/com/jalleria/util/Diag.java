package com.jalleria.util;

/**
 * Diagnostic dumps of byte buffers to System.err.
 */
public class Diag {

	private static final int BPL = 16;			// bytes per line
	private static final int SHORT_DUMP = 64;	// bytes dumped when not verbose

	private static boolean verbose = false;

	/**
	 * When off, dumps stop after the first 64 bytes.
	 */
	public static void verboseDebug(boolean on) {
		verbose = on;
	}

	/**
	 * Dumps len bytes of buf from start as hex and ASCII, 16 bytes a line.
	 */
	public static void Dumper(byte[] buf, int start, int len) {
		int shown = verbose ? len : Math.min(len, SHORT_DUMP);
		for (int line = 0; line < shown; line += BPL) {
			StringBuffer hex = new StringBuffer();
			StringBuffer asc = new StringBuffer();
			for (int i = line; i < line + BPL; i++) {
				if (i < shown) {
					byte b = buf[start + i];
					hex.append(Util.toHex(b) + " ");
					asc.append(b >= 32 && b < 127 ? (char) b : '.');
				} else
					hex.append("   ");
			}
			System.err.println(hex + " " + asc);
		}
		if (shown < len)
			System.err.println("... " + (len - shown) + " more bytes");
	}
}
