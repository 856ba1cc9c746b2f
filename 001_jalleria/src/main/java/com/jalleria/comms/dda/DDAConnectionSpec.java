package com.jalleria.comms.dda;

/**
 * The details needed to open a DDA connection.
 */
public class DDAConnectionSpec {

	public String host;
	public int port = DDATcp.DEFAULT_PORT;
	public String database;
	public String user;
	public String account;
}
