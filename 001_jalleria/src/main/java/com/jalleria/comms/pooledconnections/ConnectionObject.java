/*
 * Wraps one DDATcp connection from the pool with a busy flag and an expiry deadline. The deadline
 * is set to now plus the lifetime when the object is built, and again on each resetExpiry.
 * hasExpired compares the current time against that deadline.
 */
package com.jalleria.comms.pooledconnections;

import com.jalleria.comms.dda.DDATcp;

import java.util.Calendar;

/*
 * This class contains the details of any connections that are currently open.
 */

class ConnectionObject
{
	private DDATcp ddaConnection;
	private boolean busy;
	private int lifetimeSecs;
	private long expiryTimeMillis;
	private String connectionId;
	
	public ConnectionObject(DDATcp con,String _connectionId, int _lifetimeSecs)
	{
		ddaConnection = con;
		lifetimeSecs = _lifetimeSecs;
		connectionId = _connectionId;
		resetExpiry();
	}
	
	public String getConnectionId()
	{
		return connectionId;
	}

	
	public void setBusy(boolean state)
	{
		busy = state;
	}
	
	public boolean isBusy()
	{
		return busy;
	}
	
	public boolean hasExpired()
	{
		Calendar cal = Calendar.getInstance();
		// The connection counts as expired once the current time reaches the deadline, so a
		// lifetime of 0 expires at once.
		if (cal.getTimeInMillis() < expiryTimeMillis)
			return false;
		return true;
	}
	
	public String getExpiryTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(expiryTimeMillis);
		return cal.getTime().toString();
	}
	
	public DDATcp getDDAConnection()
	{
		return ddaConnection;
	}
	
	public void clear()
	{
		// Only the reference is dropped; the socket is not closed here.
		ddaConnection = null;
	}
	
	
	public void resetExpiry()
	{
		Calendar cal = Calendar.getInstance();
		// For example, a lifetime of 300 seconds puts the deadline 300000 ms after the time of the
		// call.
		cal.add(Calendar.MILLISECOND, lifetimeSecs * 1000);
		expiryTimeMillis = cal.getTimeInMillis();
	}
	

	
	

}
