/*
 * A pooled Thrift connection over a plain TSocket built from the given host, port and timeout.
 * Host and port are kept so callers can tell which server the connection belongs to.
 */
package com.ralvalor.platform.thrift.client.pool.general;

import com.ralvalor.platform.thrift.client.exception.ThriftClientInitException;
import com.ralvalor.platform.thrift.client.pool.core.Thrift;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * 采用TSocket传输层的thrift连接
 *
 */
public class GeneralThrift extends Thrift {
	private final String host;
	private final int port;
	
	/**
	 * 创建并打开连接
	 * @param host thrift服务ip地址
	 * @param port thrift服务端口
	 * @param timeout 请求超时时间
	 */
	public GeneralThrift(String host, int port, int timeout) throws TTransportException, ThriftClientInitException {
		// TSocket uses the timeout for connecting and reading, so a slow answer ends the call with
		// a TTransportException.
		super(new TSocket(host, port, timeout));
		this.host = host;
		this.port = port;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
}
