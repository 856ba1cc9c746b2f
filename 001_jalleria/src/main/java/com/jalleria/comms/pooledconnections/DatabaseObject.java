/*
 * Holds the pool state for one database key: the connection vector, the connection expiry in
 * seconds, a recorded server version and a pooled-connection limit.
 */
package com.jalleria.comms.pooledconnections;

import java.util.Vector;

/*
 * Connection details are held here for each unique database that is used in 
 * connections.
 */

class DatabaseObject
{
	private Vector connections;
	private String databaseKey;
	private int connectionExpireTime;
	private String serverVersion; 
	private int databasePooledConnectionLimit;
	
	public DatabaseObject(Vector con,String key, int expiresecs, int connLimit)
	{
		// The caller's Vector is kept by reference, so later changes to it show up here.
		connections = con;
		connectionExpireTime = expiresecs;
		databasePooledConnectionLimit = connLimit;
		databaseKey = key;
	}
	
	public Vector getConnections()
	{
		return connections;
	}
	public String getServerVersion()
	{
		return serverVersion;
	}
	public void setServerVersion(String version)
	{
		serverVersion = version;
	}
	
	public String getDatabaseKey()
	{
		return databaseKey;
	}
	
	public int getConnectionExpireTime()
	{
		return connectionExpireTime;
	}

	public boolean connectionLimitReached()
	{
		// A limit of 0 means no limit. For example, a limit of 5 is reached once the vector holds
		// 5 entries.
		if (connections.size() >= databasePooledConnectionLimit &&
			databasePooledConnectionLimit != 0)
			return true;
		return false;
	}
	
}
