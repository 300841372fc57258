/*
 * Starts three loopback Greeter servers: one plain, one framed, and one multiplexed under
 * SERVICE_NAME. It builds a matching proxy for each, prints each proxy's greeting for every
 * command-line word, and then stops the servers. The static helpers listen, port and serve are
 * shared with the tests, which start their own servers the same way.
 */
package com.ralvalor.platform.thrift.client.example;

import com.ralvalor.platform.thrift.client.ThriftDynamicProxy;
import com.ralvalor.platform.thrift.client.ThriftProxy;

import java.net.InetSocketAddress;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * 示例：在本机启动Greeter服务，并通过ThriftProxy以general、tframe和服务名三种方式调用
 *
 */
public class GreeterExample {
	/**
	 * thrift服务ip地址
	 */
	public static final String HOST = "127.0.0.1";
	/**
	 * TMultiplexedProcessor中注册的服务名称
	 */
	public static final String SERVICE_NAME = "greeter";
	/**
	 * 请求超时时间
	 */
	public static final int TIMEOUT = 3000;
	/**
	 * Greeter服务的处理器，答案由名称计算得出
	 */
	public static final Greeter.Processor<Greeter.Iface> PROCESSOR = new Greeter.Processor<>(name -> "Hello, " + name + "!");

	public static void main(String[] args) throws Exception {
		TMultiplexedProcessor multiplexed = new TMultiplexedProcessor();
		multiplexed.registerProcessor(SERVICE_NAME, PROCESSOR);
		// Port 0 gives each socket its own free port.
		TServerSocket plainSocket = listen(0);
		TServerSocket framedSocket = listen(0);
		TServerSocket namedSocket = listen(0);
		// Each proxy below must match its server's transport: general to plain, tframe to framed,
		// and a named general proxy to the multiplexed server.
		TServer[] servers = {serve(plainSocket, PROCESSOR, new TTransportFactory()),
				serve(framedSocket, PROCESSOR, new TFramedTransport.Factory()),
				serve(namedSocket, multiplexed, new TTransportFactory())};
		Greeter.Iface general = ThriftDynamicProxy.getService(Greeter.Iface.class,
				ThriftProxy.general(HOST, port(plainSocket), TIMEOUT));
		Greeter.Iface tframe = ThriftDynamicProxy.getService(Greeter.Iface.class,
				ThriftProxy.tframe(HOST, port(framedSocket), TIMEOUT));
		Greeter.Iface named = ThriftDynamicProxy.getService(Greeter.Iface.class, SERVICE_NAME,
				ThriftProxy.general(HOST, port(namedSocket), TIMEOUT));
		// With no arguments no call is made, and the servers are just started and stopped.
		for (String word : args) {
			System.out.println("general: " + general.greet(word));
			System.out.println("tframe: " + tframe.greet(word));
			System.out.println("service " + SERVICE_NAME + ": " + named.greet(word));
		}
		for (TServer server : servers) {
			server.stop();
		}
	}

	/**
	 * 在127.0.0.1上监听端口
	 * @param port 端口，为0则使用空闲端口
	 * @return 服务端socket
	 */
	public static TServerSocket listen(int port) throws TTransportException {
		// The TServerSocket constructor binds right away, so the port is known before serve is
		// called.
		return new TServerSocket(new InetSocketAddress(HOST, port));
	}

	/**
	 * 获取服务端socket监听的端口
	 */
	public static int port(TServerSocket serverSocket) {
		// This returns the port actually bound, which is a real port number even when listen was
		// given 0.
		return serverSocket.getServerSocket().getLocalPort();
	}

	/**
	 * 在后台线程中启动TThreadPoolServer
	 * @param serverSocket 服务端socket
	 * @param processor 处理器
	 * @param transportFactory 传输层工厂
	 * @return 已启动的服务
	 */
	public static TServer serve(TServerSocket serverSocket, TProcessor processor, TTransportFactory transportFactory) {
		TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(serverSocket).processor(processor)
				.transportFactory(transportFactory));
		// serve blocks until stop is called, so it runs on its own thread; being a daemon, that
		// thread does not keep the JVM alive after main or a test ends.
		Thread thread = new Thread(server::serve);
		thread.setDaemon(true);
		thread.start();
		return server;
	}
}
