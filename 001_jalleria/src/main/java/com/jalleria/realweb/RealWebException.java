package com.jalleria.realweb;

import java.io.IOException;

/**
 * A RealWeb request that cannot be served.
 */
public class RealWebException extends IOException {

	public RealWebException(String message) {
		super(message);
	}
}
