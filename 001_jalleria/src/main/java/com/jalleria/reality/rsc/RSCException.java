package com.jalleria.reality.rsc;

import java.io.IOException;

/**
 * A subroutine call that the server refused; the message is the server's error text.
 */
public class RSCException extends IOException {

	public RSCException(String message) {
		super(message);
	}
}
