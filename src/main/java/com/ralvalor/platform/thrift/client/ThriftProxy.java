package com.ralvalor.platform.thrift.client;

import com.ralvalor.platform.thrift.client.exception.ThriftClientInitException;
import com.ralvalor.platform.thrift.client.pool.core.Thrift;
import com.ralvalor.platform.thrift.client.pool.core.ThriftPool;
import com.ralvalor.platform.thrift.client.pool.core.ThriftPoolConfig;
import com.ralvalor.platform.thrift.client.pool.general.GeneralThriftPooledObjectFactory;
import com.ralvalor.platform.thrift.client.pool.tframe.TFrameThriftPooledObjectFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;

/**
 * thrift请求客户端
 *
 */
public class ThriftProxy {
	
	/**
	 * 采用general的传输层创建ThriftProxy
	 * @param ip thrift服务ip地址
	 * @param port thrift服务端口
	 * @param timeout 请求超时时间
	 * @return 请求客户端
	 */
	public static ThriftProxy general(String ip, int port, int timeout) {
		// Uses ThriftPoolConfig, so idle connections are checked and evicted by a timer.
		ThriftProxy self = new ThriftProxy();
		self.pool = new ThriftPool(new ThriftPoolConfig(), new GeneralThriftPooledObjectFactory(ip, port, timeout));
		return self;
	}
	
	/**
	 * 采用general的传输层创建ThriftProxy
	 * @param poolConfig 连接池配置
	 * @param ip thrift服务ip地址
	 * @param port thrift服务端口
	 * @param timeout 请求超时时间
	 * @return 请求客户端
	 */
	public static ThriftProxy general(ThriftPoolConfig poolConfig, String ip, int port, int timeout) {
		ThriftProxy self = new ThriftProxy();
		self.pool = new ThriftPool(poolConfig, new GeneralThriftPooledObjectFactory(ip, port, timeout));
		return self;
	}
	
	/**
	 * 采用tframe的传输层创建ThriftProxy
	 * @param ip thrift服务ip地址
	 * @param port thrift服务端口
	 * @param timeout 请求超时时间
	 * @return 请求客户端
	 */
	public static ThriftProxy tframe(String ip, int port, int timeout) {
		ThriftProxy self = new ThriftProxy();
		self.pool = new ThriftPool(new ThriftPoolConfig(), new TFrameThriftPooledObjectFactory(ip, port, timeout));
		return self;
	}
	
	/**
	 * 采用tframe的传输层创建ThriftProxy
	 * @param poolConfig 连接池配置
	 * @param ip thrift服务ip地址
	 * @param port thrift服务端口
	 * @param timeout 请求超时时间
	 * @return 请求客户端
	 */
	public static ThriftProxy tframe(ThriftPoolConfig poolConfig, String ip, int port, int timeout) {
		ThriftProxy self = new ThriftProxy();
		self.pool = new ThriftPool(poolConfig, new TFrameThriftPooledObjectFactory(ip, port, timeout));
		return self;
	}

	private ThriftPool pool;
	/**
	 * Each thread holds at most one borrowed connection between connect and disconnect. Every
	 * connect must be followed by disconnect on the same thread, or the connection is never handed
	 * back.
	 */
	private ThreadLocal<Thrift> threadLocal = new ThreadLocal<>();
	
	private ThriftProxy() {
	}
	
	/**
	 * 连接thrift服务
	 * @param clazz thrift请求客户端类的Class
	 * @param <T> thrift请求客户端类型
	 * @return thrift请求客户端
	 */
	protected <T> T connect(Class<T> clazz) throws ThriftClientInitException {
		TProtocol protocol = new TBinaryProtocol(getThrift().getSocket());
		return createClient(clazz, protocol);
	}
	
	/**
	 * 连接使用TMultiplexedProtocol进行封装的thrift服务
	 * @param clazz thrift请求客户端类的Class
	 * @param serviceName thrift服务名
	 * @return thrift请求客户端
	 */
	protected <T> T connect(Class<T> clazz, String serviceName) throws ThriftClientInitException {
		// TMultiplexedProtocol prefixes each call name with serviceName. The name must match the
		// one registered on the server, or it cannot route the call.
		TProtocol protocol = new TMultiplexedProtocol(new TBinaryProtocol(getThrift().getSocket()), serviceName);
		return createClient(clazz, protocol);
	}
	
	/**
	 * 断开与thrift服务的连接
	 * @param forceClose 是否强制断开连接
	 */
	protected void disconnect(boolean forceClose) {
		// When this thread holds no connection this does nothing, so a second call is harmless.
		// Removing the entry makes the next connect borrow a fresh connection.
		Thrift thrift = threadLocal.get();
		if (null != thrift) {
			thrift.close(forceClose);
			threadLocal.remove();
		}
	}
	
	/**
	 * 从ThriftPool的连接池中获取连接
	 * @return 连接
	 */
	private Thrift getThrift() {
		// A second connect before disconnect reuses this thread's connection instead of borrowing
		// another.
		Thrift thrift = threadLocal.get();
		if (null == thrift) {
			thrift = pool.getResource();
			threadLocal.set(thrift);
		}
		return thrift;
	}
	
	/**
	 * 创建 thrift请求客户端
	 * @param clazz thrift请求客户端的Class
	 * @param protocol 协议
	 * @return thrift请求客户端
	 * @throws ThriftClientInitException 
	 */
	private <T> T createClient(Class<T> clazz, TProtocol protocol) throws ThriftClientInitException {
		Constructor<T> constructor = null;
		try {
			// Generated Thrift clients take a single TProtocol, which serves both input and
			// output.
			constructor = clazz.getConstructor(TProtocol.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new ThriftClientInitException("thrift client初始化异常", e);
		}
		if (null != constructor) {
			try {
				return constructor.newInstance(protocol);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				throw new ThriftClientInitException("thrift client初始化异常", e);
			}
		}
		throw new ThriftClientInitException(String.format("类{}无参数为TProtocol的构造函数", clazz.getSimpleName()));
	}
}
