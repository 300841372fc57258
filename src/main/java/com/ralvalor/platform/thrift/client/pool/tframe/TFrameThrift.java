/*
 * A pooled Thrift connection whose TSocket is wrapped in TFramedTransport, so every message
 * carries a length prefix. It can only talk to servers that also use framed transport, such as one
 * built with TFramedTransport.Factory.
 */
package com.ralvalor.platform.thrift.client.pool.tframe;

import com.ralvalor.platform.thrift.client.exception.ThriftClientInitException;
import com.ralvalor.platform.thrift.client.pool.core.Thrift;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * 采用TFramedTransport传输层的thrift连接
 *
 */
public class TFrameThrift extends Thrift {
	private final String host;
	private final int port;
	
	/**
	 * 创建并打开连接
	 * @param host thrift服务ip地址
	 * @param port thrift服务端口
	 * @param timeout 请求超时时间
	 */
	public TFrameThrift(String host, int port, int timeout) throws TTransportException, ThriftClientInitException {
		// Only the outer framed transport is passed up; the TSocket inside carries the timeout.
		super(new TFramedTransport(new TSocket(host, port, timeout)));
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
