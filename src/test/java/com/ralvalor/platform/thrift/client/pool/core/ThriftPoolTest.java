/*
 * Tests ThriftPool's return, destroy and validation behaviour against two bare loopback
 * ServerSockets that let clients connect but never speak Thrift. That is enough because only
 * connection state is inspected. close(false) on an open connection puts it back as idle, while
 * close(true) or a closed socket leads to destruction. validateObject accepts only an open
 * connection to the factory's own host and port.
 */
package com.ralvalor.platform.thrift.client.pool.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvalor.platform.thrift.client.pool.general.GeneralThriftPooledObjectFactory;
import com.ralvalor.platform.thrift.client.pool.tframe.TFrameThriftPooledObjectFactory;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 连接池归还、销毁与连接检测的测试
 *
 */
public class ThriftPoolTest {
	private static final String HOST = "127.0.0.1";
	private ServerSocket server;
	private ServerSocket otherServer;

	@Before
	public void listen() throws Exception {
		// Backlog 50 lets client connections complete at the system level without ever calling
		// accept.
		server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
		otherServer = new ServerSocket(0, 50, InetAddress.getByName(HOST));
	}

	@After
	public void close() throws Exception {
		server.close();
		otherServer.close();
	}

	@Test
	public void closeReturnsOpenConnectionAndDiscardsBrokenOne() {
		ThriftPool pool = new ThriftPool(new ThriftPoolConfig(), new GeneralThriftPooledObjectFactory(HOST, server.getLocalPort(), 1000));
		Thrift thrift = pool.getResource();
		thrift.close(false);
		// The returned connection sits idle and is lent again as the very same object.
		assertEquals(1, pool.internalPool.getNumIdle());
		assertSame(thrift, pool.getResource());

		// close(true) closes the connection and destroys it instead of keeping it idle, so
		// destroyedCount becomes 1.
		thrift.close(true);
		assertFalse(thrift.isOpen());
		assertEquals(0, pool.internalPool.getNumIdle());
		assertEquals(1, pool.internalPool.getDestroyedCount());

		Thrift closed = pool.getResource();
		assertNotSame(thrift, closed);
		// Closing the socket outside the pool makes even close(false) discard the connection,
		// raising destroyedCount to 2.
		closed.getSocket().close();
		closed.close(false);
		assertEquals(0, pool.internalPool.getNumIdle());
		assertEquals(2, pool.internalPool.getDestroyedCount());
	}

	@Test
	public void validateAcceptsOnlyOpenConnectionToOwnHostAndPort() throws Exception {
		int port = server.getLocalPort();
		int otherPort = otherServer.getLocalPort();
		assertValidates(new GeneralThriftPooledObjectFactory(HOST, port, 1000), new GeneralThriftPooledObjectFactory(HOST, otherPort, 1000));
		assertValidates(new TFrameThriftPooledObjectFactory(HOST, port, 1000), new TFrameThriftPooledObjectFactory(HOST, otherPort, 1000));
	}

	private static void assertValidates(ThriftPooledObjectFactory<?> factory, ThriftPooledObjectFactory<?> otherFactory) throws Exception {
		Thrift thrift = factory.create();
		assertTrue(factory.validateObject(factory.wrap(thrift)));
		// A connection to otherPort fails validation even though it is open.
		assertFalse(factory.validateObject(factory.wrap(otherFactory.create())));
		thrift.getSocket().close();
		// The same connection that passed before fails once its socket is closed.
		assertFalse(factory.validateObject(factory.wrap(thrift)));
	}
}
