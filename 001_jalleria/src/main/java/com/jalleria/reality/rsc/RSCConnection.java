package com.jalleria.reality.rsc;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.comms.dda.DDATcp;

/**
 * A DDA connection on which cataloged subroutines are called with {@link RSC}.
 * The server is set with setServer before connecting.
 */
public class RSCConnection extends DDATcp {

	public RSCConnection(DDAConnectionSpec spec) {
		super(spec, null);
	}

	/* Constructor for subclasses; Init must be called separately */
	protected RSCConnection() {
	}
}
