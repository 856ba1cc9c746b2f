package com.jalleria.comms.dda;

import java.io.IOException;

/**
 * A DDA request that failed or was refused.
 */
public class DDAException extends IOException {

	public DDAException(String message) {
		super(message);
	}

	public DDAException(int code, String message) {
		super("DDA error " + code + ": " + message);
	}
}
