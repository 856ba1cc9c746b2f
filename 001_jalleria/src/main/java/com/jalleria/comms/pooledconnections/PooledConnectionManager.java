package com.jalleria.comms.pooledconnections;

import com.jalleria.comms.dda.DDAException;
import com.jalleria.comms.dda.DDAMsg;
import com.jalleria.comms.dda.DDATcp;
import com.jalleria.jreal.VersionInfo;
import com.jalleria.util.Diag;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
  * We implement the Runnable interface here to allow us to set a timer thread to
  * keep tabs on the number of pooled connections.
  *
  */
public class PooledConnectionManager implements Runnable {
   public static final String SM = "ÿ";        // DM_SM
   public static final String AM = "þ";        // DM_AM
   public static final String VM = "ý";        // DM_VM


   // code added to support DatabaseObject connect pools
   // Using a hashtable means we can clear down whole system
   // and individual database connections
   private static  Hashtable        DatabaseConnectionPools;

   private static  PooledConnectionManager manager;
   private static  int    defaultPooledconnectionExpireTime = 30;
   private static  int    defaultDatabasePooledConnectionLimit = 0;
   private static  boolean debug = false;
   private static  boolean verboseDump = false;
   private static  boolean HousekeepingDebug = false;
   private static  boolean connectionDebug = false;
   private static  int    GlobalConnectionTimeout = 0;
   private static  Object connectionPoolLock = new String("PoolLock");
   private static  boolean active = true;
   private static  Thread timer;

   private static final int TICK = 10;		// Housekeeping cycle time in seconds
   private static int MaxRetryCount = 10;
   private static String ServerVersion;
   private static final int RSC_AUTHENTICATE    = 0x00008046;
   private static final int RSC_ERR_BADCOMMAND  = 0x000006EE;

   public void setDefaultExpirySecs(int expirySecs) {
      defaultPooledconnectionExpireTime = expirySecs;
   }

   public void setDatabasePooledConnectionLimit(int maxConnections) {
      if (maxConnections > 0 ) {
         defaultDatabasePooledConnectionLimit = maxConnections;
      }
   }

   public void setDebug(boolean state) {
      debug = state;
      DDATcp.debug(state);
   }

   public void setConnectionDebug(boolean state) {
      connectionDebug = state;
   }

   public void destroy() {
      if(debug) {System.err.println("PooledConnectionManager.destroy() called active=" + active);}
      if(timer != null) {
         active = false;
         timer.interrupt();
		 try {
		 	timer.join();
		 } catch (InterruptedException ex) {}
         timer = null;
         discardExpiredConnections(true);
         manager = null;
      }
   }

   public void run() {
      if(debug) {System.err.println("HK::House keeping thread started active=" + active);}
      while(active) {
         try {
            if (debug) {System.err.println("HK::House keeping thread sleeping for 10 seconds");}
            Thread.sleep(TICK * 1000);
         } catch (InterruptedException e) {};
          synchronized (connectionPoolLock) {
             if(debug) {System.err.println("HK::House keeping thread woken up");}
             if(debug) {System.err.println("HK::");}
             if(debug) {System.err.println("HK::******************  start Housekeeping");}
             if(debug) {System.err.println("HK::");}
             discardExpiredConnections(false);
             if(debug) {System.err.println("HK::******************  End Housekeeping");}
             if(pooledConnectionCount() == 0) {
             if(debug) {System.err.println("HK::No pooled connections left, manager stopping");}
                active = false;
                manager = null;
                timer = null;
             }
          }
       }
    }

   public static PooledConnectionManager GetPoolManager() {
      int iDebugOptions;
      /* We need to look for system properties for the following things:
       * JREAL_POOLING_DEBUG_OPTIONS
       * JREAL_POOLING_CONNECTION_LIMIT
       * JREAL_POOLING_GLOBAL_TIMEOUT
       */
      iDebugOptions = Integer.parseInt(System.getProperty("JREAL_POOLING_DEBUG_OPTIONS", "0"));

      /* This number, if set at all specifies the maximum number of  connections that
       * may be created at one time, unless the application has set a limit already.
       */
      if (defaultDatabasePooledConnectionLimit == 0)
         defaultDatabasePooledConnectionLimit =
            Integer.parseInt(System.getProperty("JREAL_POOLING_CONNECTION_LIMIT", "0"));

      synchronized (connectionPoolLock) {
         if (manager == null) {

            /* Global connection timeout, if set at all.
             */
            GlobalConnectionTimeout =
               Integer.parseInt(System.getProperty("JREAL_POOLING_GLOBAL_TIMEOUT", "0"));

            if (iDebugOptions > 0)
            {
            	System.err.println("Debug options value is " + iDebugOptions);
               if ((iDebugOptions & 0x01) != 0)
                  PooledConnectionManager.connectionDebug = true;
               if ((iDebugOptions & 0x02) != 0)
                  PooledConnectionManager.debug = true;
               if ((iDebugOptions & 0x04) != 0)
                  PooledConnectionManager.HousekeepingDebug = true;
               if ((iDebugOptions & 0x08) != 0)
                  PooledConnectionManager.verboseDump = true;
               DDATcp.debug(connectionDebug);
               Diag.verboseDebug(verboseDump);
               System.err.println("Connection debug state is " + PooledConnectionManager.connectionDebug);
               System.err.println("connection Manager state is " + PooledConnectionManager.debug);
               System.err.println("Housekeeping debug state is " + PooledConnectionManager.HousekeepingDebug);
               System.err.println("Verbose Dump state is " + PooledConnectionManager.verboseDump);
            }
             manager = new PooledConnectionManager();
             timer = new Thread(new PooledConnectionManager());
             active = true;
             timer.start();
          }
      }
      return manager;
   }

   /**
     * Creates the manager, and the set of database connection pools that all managers share
     * if there is none yet.
     */
   public PooledConnectionManager() {
      if (DatabaseConnectionPools == null)
         DatabaseConnectionPools = new Hashtable();
   }

   public DDATcp getPooledDDAConnection(String host, String database, String user, String account, String server) throws IOException, AuthenticationException {
      return getPooledDDAConnection(host, DDATcp.DEFAULT_PORT, database, user, account, server);
   }

   public DDATcp getPooledDDAConnection(String host, int port, String database, String user, String account, String server) throws IOException, AuthenticationException {
	  String authenticationResponse;
      DDATcp con = null;
      DatabaseObject dbObj = null;
      Vector connections;
      ConnectionObject obj;
      int ObjExpireTime = defaultPooledconnectionExpireTime;
      String currentConnectionId;
      String connectionId;
      String databaseKey;
      boolean connectionAllocated = false;
      int retryCount = MaxRetryCount;
      if(debug) {System.err.println("Thread="+Thread.currentThread()+": entering getPooledConnection");}

      synchronized (connectionPoolLock) {
         if (timer == null) GetPoolManager();  // housekeeping stopped when the pool was empty
         if(debug) {System.err.println("Thread="+Thread.currentThread()+": in sync getPooledConnection " + DatabaseConnectionPools.size());}
         /* Build up the key to the master database pool.  It is a combination of
          * the host and the system name
          * This is done within the lock to avoid memory inconsistency.
          */
        connectionId = port + "|" + user + "|" + account + "|" + server;
   		databaseKey = host + "|" + database;
        connectionAllocated = false;

        if (DatabaseConnectionPools.containsKey(databaseKey)) {
            // Ok it exists, find the object and grab the vector
            dbObj = (DatabaseObject)DatabaseConnectionPools.get(databaseKey);
            connections = dbObj.getConnections();
            ObjExpireTime = dbObj.getConnectionExpireTime();
         } else {
           // We must build it up and put it in the pool.  Later requests will
           // then find it here.
           connections = new Vector();
           dbObj = new DatabaseObject(connections, databaseKey, defaultPooledconnectionExpireTime, defaultDatabasePooledConnectionLimit);
           ObjExpireTime = defaultPooledconnectionExpireTime;
           DatabaseConnectionPools.put(databaseKey, dbObj);
         }

         if (connections.isEmpty()) {  // There are no connections at all
            if(debug) { System.err.println("Thread="+Thread.currentThread()+": No pooled connections, creating for " + connectionId +" on "+databaseKey);}
            con = new DDATcp(host, port, database, user, account, server);
            try {
               con.connect();
            } catch (DDAException ex1) {
               if(debug) {System.err.println(ex1.toString());}
               throw new IOException( ex1.toString() );
            } catch (IOException ex1) {
               if(debug) {System.err.println(ex1.getMessage());}
               throw ex1;
            }
            if ( (authenticationResponse = authenticateConnection(con, server) ) != null) {
               String errmsg = "Connection to " + database + " on server " + server + " failed. " + authenticationResponse;
               if(debug) {System.err.println(errmsg);}
               throw new AuthenticationException(errmsg);
            }
            // At this point we have passed the authentication check
            if(dbObj.getServerVersion() == null) dbObj.setServerVersion(ServerVersion);
            obj = new ConnectionObject(con, connectionId, ObjExpireTime );
            obj.setBusy(true);
            if(debug) { System.err.println("Thread="+Thread.currentThread()+": Old connections count="+connections.size());}
            connections.add(obj);
            if(debug) { System.err.println("Thread="+Thread.currentThread()+": New connections count="+connections.size());}
         } else {
            // Connections exist, but do we need another one?
            // We set a limit on how many can be open for this system/ip address
            // combination.  This is set for an application by the DatabaseConnectionLimit
            // static field.
            // There is a possible hole in this if connections get closed then more are
            // spawned for a host/system combination.  We need to come up with a way of
            // preventing this.
            // With none free at the limit, the search is tried again after each wait.
            do {
               if(debug) { System.err.println("Thread="+Thread.currentThread()+": Connections found, looking for a free one for " + connectionId+" current count="+connections.size());}
               Iterator i = connections.iterator();
               while (i.hasNext() && !connectionAllocated) {
                  obj = (ConnectionObject)i.next();
                  currentConnectionId = obj.getConnectionId();
                  if(debug) { System.err.println(currentConnectionId);}
                  if (currentConnectionId.equals(connectionId)) {
                     if (!obj.isBusy()) {
                        if ( ! obj.getDDAConnection().isFailedConnection()) {
	                        if(debug) { System.err.println("Thread="+Thread.currentThread()+": Free pooled connection found, allocating");}
    	                    obj.setBusy(true);
        	                connectionAllocated = true;
            	            con = obj.getDDAConnection();
                        }
                     }
                  }
               }
               if (!connectionAllocated && !dbObj.connectionLimitReached()) {
                  if(debug) { System.err.println("Thread="+Thread.currentThread()+": No free connections found, creating for " + connectionId);}
                  con = new DDATcp(host, port, database, user, account, server );
                  try {
                     con.connect();
                  } catch (IOException ex) {
                     String err = "DDA Connection failure: " + ex.getMessage();
                     System.err.print(err);
                     throw new IOException(err);
                  }

                  if ( (authenticationResponse = authenticateConnection(con, server) ) != null) {
                     String errmsg = "Connection to " + database + " on server " + server + " failed. " + authenticationResponse;
                     if(debug) {System.err.println(errmsg);}
                     throw new AuthenticationException(errmsg);
                  }

                  // At this point we have passed the authentication check
                  if(dbObj.getServerVersion() == null) dbObj.setServerVersion(ServerVersion);
                  obj = new ConnectionObject(con, connectionId, ObjExpireTime  );
                  obj.setBusy(true);
                  if(debug) { System.err.println("Thread="+Thread.currentThread()+": Old connections count="+connections.size());}
                  connections.insertElementAt(obj, 0);  // Add new connection to head, oldest will remain at tail
                  if(debug) { System.err.println("Thread="+Thread.currentThread()+": New connections count="+connections.size());}
                } else if (!connectionAllocated) {
               try { connectionPoolLock.wait(100); }
               catch (InterruptedException ex) {};
            }
            } while (con == null && --retryCount > 0);
         }
      }
      if(debug) { System.err.println("Thread="+Thread.currentThread()+": leaving sync getPooledConnection");}
      if(debug) { System.err.println("Thread="+Thread.currentThread()+": leaving getPooledConnection with con="+con);}
      return con;
   }

   public void freePooledConnection(DDATcp con) {
      if(debug) { System.err.println("Thread="+Thread.currentThread()+": entering freePooledConnection with con="+con);}
      synchronized (connectionPoolLock) {
         if(debug) { System.err.println("Thread="+Thread.currentThread()+": Scanning pooled connections for item to free ");}
         boolean connectionReleased = false;
         ConnectionObject obj;
         DatabaseObject dbo;
         Enumeration e;
         Vector connections;
         Enumeration dbEnum = DatabaseConnectionPools.elements();
         while (dbEnum.hasMoreElements() && (!connectionReleased)) {
            dbo = (DatabaseObject)dbEnum.nextElement();
            connections =  dbo.getConnections();
            for (e = connections.elements(); e.hasMoreElements() && (!connectionReleased);) {
               obj = (ConnectionObject)e.nextElement();
               if(debug) {System.err.println("Found "+ obj.getDDAConnection()+", compare "+con);}
               if (obj.getDDAConnection().equals(con)) {
                  if(debug) { System.err.println("Thread="+Thread.currentThread()+": Freeing pooled connection");}
                  // Reset the expiry time which was set on connect and make
                  // it a candidate for removal if expired
                  obj.resetExpiry();
                  obj.setBusy(false);
                  // Move this to the head of the vector, the oldest stay at the tail
                  connections.remove(obj);
                  connections.insertElementAt(obj,0);
                  // And break out of the loop
                  connectionReleased = true;
                }
             }
          }
      }
   }

   public int pooledConnectionCount() {
      return pooledConnectionCount("", "");
   }

   /**
     * This method returns the number of pooled connections
     */
   public int pooledConnectionCount(String system, String database) {
      int count = 0;
      /* Only return details if no selector has been specified
      */
      if (system.equals("") && database.equals("") ) {
         DatabaseObject dbo;
         Vector connections;
         Enumeration dbEnum = DatabaseConnectionPools.elements();
         while (dbEnum.hasMoreElements()) {
            dbo = (DatabaseObject)dbEnum.nextElement();
            connections =  dbo.getConnections();
            count = count + connections.size();
         }
         return count;
      }
      return 0;
   }


   public String getPooledConnectionsStatus() {
      ConnectionObject obj;
      DatabaseObject dbo;
      Vector connections;
      Enumeration e, dbEnum;
      String result = "Pooled Connections as of "+Calendar.getInstance().getTime().toString();
      if(debug) { System.err.println("Thread="+Thread.currentThread()+": entering listPooledConnections");}
      synchronized (connectionPoolLock) {
         dbEnum = DatabaseConnectionPools.elements();
         while (dbEnum.hasMoreElements()) {
            dbo = (DatabaseObject)dbEnum.nextElement();
            connections =  dbo.getConnections();
            result = result.concat("\nConnections for system|database "+dbo.getDatabaseKey());
            if(debug) { System.err.println("Thread="+Thread.currentThread()+": Scanning pooled connections for items, count="+connections.size());}
            for (e = connections.elements(); e.hasMoreElements();) {
               obj = (ConnectionObject)e.nextElement();
               if(debug) { System.err.println(">>>con= "+ obj.getDDAConnection()+", busy="+obj.isBusy() + ", expired=" + obj.hasExpired());}
               result = result.concat("\n  busy="+obj.isBusy() + ", expiry time=" + obj.getExpiryTime() + ", expired=" + obj.hasExpired());
            }
         }
      }
      if(debug) { System.err.println("Thread="+Thread.currentThread()+": leaving listPooledConnections");}
      return result;
   }

   private void discardExpiredConnections(boolean force) {
      ConnectionObject obj;
      DatabaseObject dbo;
      Vector connections;
      Enumeration dbEnum;
      if(HousekeepingDebug) { System.err.println("HK::Thread="+Thread.currentThread()+": entering discardExpiredConnections force="+force);}
      synchronized (connectionPoolLock) {
         dbEnum = DatabaseConnectionPools.elements();
         while (dbEnum.hasMoreElements()) {
            dbo = (DatabaseObject)dbEnum.nextElement();
            connections =  dbo.getConnections();
            if(HousekeepingDebug) { System.err.println("HK::Thread="+Thread.currentThread()+": Scanning pooled connections for expireditems ("+connections.size()+") " + connectionPoolLock);}
            // Scan the vector from the end as we will remove expired items as we find them,
            // and this simplifies counting.
            for (int i = connections.size()-1; i >= 0; i--) {
               obj = (ConnectionObject)connections.get(i);
               if(HousekeepingDebug) {
                   System.err.println("HK::connection="+ obj.getDDAConnection()+ ", busy="+obj.isBusy() + ", expired=" + obj.hasExpired() + ", failedConnection=" + obj.getDDAConnection().isFailedConnection());
                   System.err.println(); }
               if ((obj.hasExpired() && !obj.isBusy()) || (obj.getDDAConnection().isFailedConnection()) || force) {
                  if(HousekeepingDebug) {
                     if (obj.getDDAConnection().isFailedConnection()) {
                        System.err.println("HK::Removing aborted connection");
	                  } else {
                        System.err.println("HK::Removing expired connection");
                     }
                  }
                  if(HousekeepingDebug) { System.err.println("HK::Closing connection "+ obj.getConnectionId());}
                  obj.getDDAConnection().disconnect();
                  obj.clear();
                  obj = null;
                  connections.remove(i);
               }
            }
         }
      }
      if(HousekeepingDebug) { System.err.println("HK::Thread="+Thread.currentThread()+": leaving discardExpiredConnections");}
   }

   protected void finalize() {
      if(debug) {System.err.println("Running finalise, manager="+manager);}
   }

   private String authenticateConnection(DDATcp con, String server) {
      String result = null;
      String qual;
      String data = server;

      qual = "JReal" + AM + VersionInfo.getVersion();
      DDAMsg m = new DDAMsg(RSC_AUTHENTICATE, 0, qual.getBytes(), data.getBytes());
      try {
         con.send(m);
         m = con.receive();

         switch(m.getFunction()) {
         case 0:
            // The command was accepted.
            ServerVersion = new String(m.getQualifier());
            data = new String(m.getData());
            if(debug) {System.err.println("The authenticate command accepted qual="+qual+", data="+data);}
            if (!data.equals("")) {
               result = data;
            }
         break;

         case RSC_ERR_BADCOMMAND:
            // Bad command is used by servers not supporting this protocol
            // The connection is assumed authenticated.
            if(debug) {System.err.println("The server does not recognise the authenticate command, assuming allowed!");}
         break;

         default:
            // Any other value such as a failure code
            if(debug) {System.err.println("Unknown response "+m.getFunction()+", assuming failed!");}
            result = "Unknown error "+ m.getFunction() + " returned from the server";
         }


      } catch (IOException ex) {
         ex.printStackTrace();
         result = "Authentication request failed: " + ex.getMessage();
      }
      if(result != null) con.disconnect();
      return result;
   }

	public String getServerVersion(String databaseKey){
		String version = null;
      	DatabaseObject dbObj = null;
        if (DatabaseConnectionPools.containsKey(databaseKey)) {
            // Ok it exists, find the object and grab the vector
            dbObj = (DatabaseObject)DatabaseConnectionPools.get(databaseKey);
            version = dbObj.getServerVersion();
         }
      if(version == null) version = "No version available!";
      return version;
	}
}
