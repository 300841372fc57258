/*
 * Exposes a generated Thrift service interface as a JDK dynamic proxy, so that each call borrows a
 * pooled connection, builds a new generated client on it and invokes the same method there.
 * getService finds the nested Client class and binds it to a ThriftProxy and an optional multiplex
 * name. invoke then runs connect, the reflective call and disconnect in that order, and
 * ThriftProxy keeps the connection in a thread-local between these steps.
 */
package com.ralvalor.platform.thrift.client;

import com.ralvalor.platform.thrift.client.exception.ThriftClientInitException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.thrift.transport.TTransportException;

/**
 * thrift服务的动态代理类
 *
 */
public class ThriftDynamicProxy implements InvocationHandler {
	/**
	 * thrift请求客户端
	 */
	private final ThriftProxy thriftProxy;
	/**
	 * thrift服务名称，为null则不使用TMultiplexedProtocol进行封装
	 */
	private final String serviceName;
	/**
	 * thrift请求客户端类
	 */
	private final Class<?> clientClazz;
	
	/**
	 * 获取thrift服务的代理类，不使用TMultiplexedProtocol进行封装
	 * @param interfaceClazz thrift服务类
	 * @param <T> thrift服务类类型
	 * @return thrift服务的代理类
	 */
	public static <T> T getService(Class<T> interfaceClazz, ThriftProxy thriftProxy) throws ThriftClientInitException {
		return getService(interfaceClazz, null, thriftProxy);
	}
	
	/**
	 * 获取thrift服务的代理类，使用TMultiplexedProtocol进行封装
	 * @param interfaceClazz thrift服务类
	 * @param serviceName thrift服务名称
	 * @param <T> thrift服务类类型
	 * @return thrift服务的代理类
	 */
	public static <T> T getService(Class<T> interfaceClazz, String serviceName, ThriftProxy thriftProxy) throws ThriftClientInitException {
		String interfaceName = interfaceClazz.getName();
		Class<?> clientClazz;
		try {
			// For an interface named com.x.Calc$Iface this loads com.x.Calc$Client; a name with no
			// $ makes substring throw before the catch is reached.
			clientClazz = Class.forName(interfaceName.substring(0, interfaceName.lastIndexOf("$")) + "$Client");
		} catch (ClassNotFoundException e) {
			throw new ThriftClientInitException("获取thrift服务接口失败", e);
		}
		ThriftDynamicProxy dynamicProxy = new ThriftDynamicProxy(thriftProxy, clientClazz, serviceName);
		return (T) Proxy.newProxyInstance(interfaceClazz.getClassLoader(), new Class[]{interfaceClazz}, dynamicProxy);
	}

	private ThriftDynamicProxy(ThriftProxy proxy, Class<?> clientClazz, String serviceName) {
		this.thriftProxy = proxy;
		this.serviceName = serviceName;
		this.clientClazz = clientClazz;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result;
		try {
			Object client = null;
			if (null != serviceName && serviceName.length() > 0) {
				client = thriftProxy.connect(clientClazz, serviceName);
			} else {
				client = thriftProxy.connect(clientClazz);
			}
			try {
				result = method.invoke(client, args);
			} catch(InvocationTargetException e) {
				// 传输层出错(如socket写错误、读超时)时连接已不可用,需要强制关闭
				String message = e.getCause().getMessage();
				// Only a transport failure or a socket write error message forces the connection
				// to be reported as broken; other exceptions, such as service-declared errors,
				// leave it returnable.
				if (e.getCause() instanceof TTransportException || (null != message && message.contains("socket write error"))) {
					thriftProxy.disconnect(true);
				}
				throw e.getCause();
			}
		} finally {
			// Runs on every path; after a forced close the thread-local is already cleared, so
			// this does nothing, otherwise it returns the connection for reuse.
			thriftProxy.disconnect(false);
		}
		return result;
	}
}
