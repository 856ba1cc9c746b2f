package com.jalleria.comms.pooledconnections;

import java.io.IOException;

/**
 * The server refused the connection's authentication.
 */
public class AuthenticationException extends IOException {

	public AuthenticationException(String message) {
		super(message);
	}
}
