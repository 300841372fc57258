/*
 * Starts real Thrift servers on loopback ports and calls them through Greeter.Iface proxies from
 * ThriftDynamicProxy.getService. The tests check connection reuse, framed transport, multiplexed
 * service names, timeouts, pool limits and failure paths. Each started server is recorded in
 * servers and stopped after each test by stopServers, so server threads do not outlive a test.
 * GreeterExample supplies listen, serve, port and the PROCESSOR whose answer is computed from the
 * name.
 */
package com.ralvalor.platform.thrift.client;

import static com.ralvalor.platform.thrift.client.example.GreeterExample.HOST;
import static com.ralvalor.platform.thrift.client.example.GreeterExample.PROCESSOR;
import static com.ralvalor.platform.thrift.client.example.GreeterExample.SERVICE_NAME;
import static com.ralvalor.platform.thrift.client.example.GreeterExample.TIMEOUT;
import static com.ralvalor.platform.thrift.client.example.GreeterExample.listen;
import static com.ralvalor.platform.thrift.client.example.GreeterExample.port;
import static com.ralvalor.platform.thrift.client.example.GreeterExample.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvalor.platform.thrift.client.example.Greeter;
import com.ralvalor.platform.thrift.client.exception.ThriftClientInitException;
import com.ralvalor.platform.thrift.client.pool.core.ThriftPoolConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.thrift.TException;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.After;
import org.junit.Test;

/**
 * 通过ThriftProxy和ThriftDynamicProxy调用本机Greeter服务的测试
 *
 */
public class ThriftProxyTest {
	/**
	 * 无Client类的服务接口
	 */
	interface NoClient {
	}

	/**
	 * Servers started by the current test; JUnit makes a new instance for each test, so the list
	 * starts empty.
	 */
	private final List<TServer> servers = new ArrayList<>();

	@After
	public void stopServers() {
		servers.forEach(TServer::stop);
	}

	/**
	 * 启动服务，返回其端口
	 */
	private int start(TServerSocket serverSocket, TProcessor processor, TTransportFactory transportFactory) {
		// serve returns at once while the server runs on a daemon thread; the socket is already
		// bound, so the port can be used right away.
		servers.add(serve(serverSocket, processor, transportFactory));
		return port(serverSocket);
	}

	private int start(TProcessor processor, TTransportFactory transportFactory) throws TTransportException {
		// Port 0 lets the system choose a free port, which is read back by port().
		return start(listen(0), processor, transportFactory);
	}

	@Test
	public void generalCallsReuseOnePooledConnection() throws Exception {
		// A concurrent set, because getTransport runs on the server's worker threads.
		Set<TTransport> connections = ConcurrentHashMap.newKeySet();
		int port = start(PROCESSOR, new TTransportFactory() {
			@Override
			public TTransport getTransport(TTransport trans) {
				// The server calls the factory once for each accepted socket, so the set size
				// counts client connections.
				connections.add(trans);
				return trans;
			}
		});
		Greeter.Iface greeter = ThriftDynamicProxy.getService(Greeter.Iface.class, ThriftProxy.general(HOST, port, TIMEOUT));
		assertEquals("Hello, Ada!", greeter.greet("Ada"));
		assertEquals("Hello, Grace!", greeter.greet("Grace"));
		// Both calls went over a single accepted socket, so the second call reused the pooled
		// connection.
		assertEquals(1, connections.size());
	}

	@Test
	public void tframeCallsFramedServer() throws Exception {
		// A framed server cannot read unframed requests, so only the tframe proxy can reach it.
		int port = start(PROCESSOR, new TFramedTransport.Factory());
		Greeter.Iface greeter = ThriftDynamicProxy.getService(Greeter.Iface.class, ThriftProxy.tframe(HOST, port, TIMEOUT));
		assertEquals("Hello, Ada!", greeter.greet("Ada"));
	}

	@Test
	public void serviceNameReachesRegisteredService() throws Exception {
		TMultiplexedProcessor multiplexed = new TMultiplexedProcessor();
		multiplexed.registerProcessor(SERVICE_NAME, PROCESSOR);
		int port = start(multiplexed, new TTransportFactory());
		Greeter.Iface greeter = ThriftDynamicProxy.getService(Greeter.Iface.class, SERVICE_NAME, ThriftProxy.general(HOST, port, TIMEOUT));
		assertEquals("Hello, Ada!", greeter.greet("Ada"));
		// The failure of a call reaches the caller as the TException that the interface declares.
		Greeter.Iface unknown = ThriftDynamicProxy.getService(Greeter.Iface.class, "unknown", ThriftProxy.general(HOST, port, TIMEOUT));
		// No processor is registered under "unknown", so this call fails even though the server is
		// up.
		assertThrows(TException.class, () -> unknown.greet("Ada"));
	}

	@Test
	public void timedOutConnectionIsNotLentAgain() throws Exception {
		// Only the name "slow" makes the server sleep 600 ms before answering.
		int port = start(new Greeter.Processor<>(name -> {
			try {
				Thread.sleep("slow".equals(name) ? 600 : 0);
			} catch (InterruptedException e) {
				throw new TException(e);
			}
			return "Hello, " + name + "!";
		}), new TTransportFactory());
		// The 400 ms client timeout is shorter than the 600 ms sleep, so the "slow" read times
		// out.
		Greeter.Iface greeter = ThriftDynamicProxy.getService(Greeter.Iface.class, ThriftProxy.general(HOST, port, 400));
		assertThrows(TTransportException.class, () -> greeter.greet("slow"));
		// The late answer to the timed-out call must not reach the next call.
		assertEquals("Hello, Ada!", greeter.greet("Ada"));
	}

	@Test
	public void poolConfigLimitsConnections() throws Exception {
		ThriftPoolConfig poolConfig = new ThriftPoolConfig();
		// One connection in total and a 100 ms wait make a second borrower fail quickly instead of
		// blocking.
		poolConfig.setMaxTotal(1);
		poolConfig.setMaxWait(Duration.ofMillis(100));
		ThriftProxy proxy = ThriftProxy.general(poolConfig, HOST, start(PROCESSOR, new TTransportFactory()), TIMEOUT);
		Greeter.Iface greeter = ThriftDynamicProxy.getService(Greeter.Iface.class, proxy);
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The test relies on connect keeping the only pooled connection for this thread until
			// disconnect.
			proxy.connect(Greeter.Client.class);
			// The call runs on another thread, which cannot use the test thread's connection, so
			// it waits 100 ms and fails.
			ExecutionException e = assertThrows(ExecutionException.class, () -> other.submit(() -> greeter.greet("Ada")).get());
			// GenericObjectPool throws NoSuchElementException when nothing frees up within the max
			// wait; here it is two causes deep.
			assertTrue(e.getCause().getCause() instanceof NoSuchElementException);
			// After disconnect(false) the connection is free again, so the same call from the
			// other thread succeeds.
			proxy.disconnect(false);
			assertEquals("Hello, Ada!", other.submit(() -> greeter.greet("Ada")).get());
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void getServiceWithoutClientFails() {
		// NoClient has no nested Client class, so getService itself fails before any call is made.
		assertThrows(ThriftClientInitException.class, () -> ThriftDynamicProxy.getService(NoClient.class, ThriftProxy.general(HOST, 1, TIMEOUT)));
	}

	@Test
	public void emptyServiceNameCallsWithoutMultiplexing() throws Exception {
		int port = start(PROCESSOR, new TTransportFactory());
		// An empty name means no multiplexing, so the plain PROCESSOR server, which expects no
		// name prefix, answers.
		Greeter.Iface greeter = ThriftDynamicProxy.getService(Greeter.Iface.class, "", ThriftProxy.general(HOST, port, TIMEOUT));
		assertEquals("Hello, Ada!", greeter.greet("Ada"));
	}

	@Test
	public void callWithoutServerFailsAndHoldsNoConnection() throws Exception {
		// Binding and then closing the socket leaves a known port with no listener.
		TServerSocket serverSocket = listen(0);
		int port = port(serverSocket);
		serverSocket.close();
		Greeter.Iface greeter = ThriftDynamicProxy.getService(Greeter.Iface.class, ThriftProxy.general(HOST, port, TIMEOUT));
		// The connect failure reaches the caller as a RuntimeException whose cause is the
		// TTransportException.
		RuntimeException e = assertThrows(RuntimeException.class, () -> greeter.greet("Ada"));
		assertTrue(e.getCause() instanceof TTransportException);
		// A server on the same port now answers, which shows the failed call left no broken
		// connection in the pool.
		start(listen(port), PROCESSOR, new TTransportFactory());
		assertEquals("Hello, Ada!", greeter.greet("Ada"));
	}
}
