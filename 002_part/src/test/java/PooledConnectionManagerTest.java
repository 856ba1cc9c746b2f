/*
 * Exercises the shared connection pools against the StandIn server. A freed connection is handed
 * out again instead of a new one being opened. A server name missing from the StandIn server's
 * list is refused with an AuthenticationException. A limit of one connection makes a second
 * request return null, and a request made while the connection is busy gets it once it is freed.
 * The status text lists pools under host|database, with each connection's busy flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalleria.comms.dda.DDATcp;
import com.jalleria.comms.pooledconnections.AuthenticationException;
import com.jalleria.comms.pooledconnections.PooledConnectionManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class PooledConnectionManagerTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Every connection uses the same user, password and account; only the database and the
	 * requested server name vary.
	 */
	private DDATcp get(PooledConnectionManager pool, String database, String server) throws Exception {
		return pool.getPooledDDAConnection(StandIn.HOST, StandIn.port, database, "webuser,webpass", "DEMO", server);
	}

	@Test
	public void getFreeAndReuse() throws Exception {
		PooledConnectionManager pool = PooledConnectionManager.GetPoolManager();
		// The count is read first because the pools are shared, so earlier tests may already have
		// added connections.
		int count = pool.pooledConnectionCount();
		DDATcp con = get(pool, "RDB", "RWSRVR");
		new PooledConnectionManager();		// shares the pools
		// Exactly one more connection shows that the get opened one and that constructing another
		// manager changed neither pool.
		assertEquals(count + 1, pool.pooledConnectionCount());
		assertTrue(pool.getPooledConnectionsStatus().contains("localhost|RDB\n  busy=true"));
		assertEquals("RealityServer stand-in 1.0", pool.getServerVersion("localhost|RDB"));
		pool.freePooledConnection(con);
		assertTrue(pool.getPooledConnectionsStatus().contains("localhost|RDB\n  busy=false"));
		// Reuse is checked by identity: the same object comes back, and the count stays at count +
		// 1.
		assertSame(con, get(pool, "RDB", "RWSRVR"));
		assertEquals(count + 1, pool.pooledConnectionCount());
	}

	@Test
	public void unknownServer() throws Exception {
		try {
			get(PooledConnectionManager.GetPoolManager(), "OTHER", "NOSUCH");
			fail("connection to an unknown server");
		} catch (AuthenticationException e) {
			// Only the end of the message is checked; that end is the refusal text the server
			// gives in its answer to the authenticate request.
			assertTrue(e.getMessage(), e.getMessage().endsWith("Server NOSUCH is not known"));
		}
	}

	@Test
	public void connectionLimit() throws Exception {
		PooledConnectionManager pool = PooledConnectionManager.GetPoolManager();
		// The limit is set before any LIMITED connection exists, so the LIMITED pool may hold only
		// one.
		pool.setDatabasePooledConnectionLimit(1);
		DDATcp con = get(PooledConnectionManager.GetPoolManager(), "LIMITED", "RWSRVR");	// keeps the limit
		pool.freePooledConnection(con);
		assertSame(con, get(pool, "LIMITED", "RWSRVR"));
		// With the only allowed connection busy, this request gets null rather than a new
		// connection.
		assertNull(get(pool, "LIMITED", "RWSRVR"));
		// freed while a request waits for it
		CompletableFuture.runAsync(() -> pool.freePooledConnection(con), CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
		// This get receives con once the task scheduled 300 ms later frees it.
		assertSame(con, get(pool, "LIMITED", "RWSRVR"));
	}
}
