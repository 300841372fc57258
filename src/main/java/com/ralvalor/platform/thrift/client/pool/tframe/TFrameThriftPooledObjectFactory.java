/*
 * Produces TFrameThrift connections for pools made by ThriftProxy.tframe, all aimed at one host
 * and port with a shared timeout. create reads the current target from an AtomicReference, and
 * validate compares each pooled connection's host and port with that target. An open connection
 * with a mismatched address is still rejected.
 */
package com.ralvalor.platform.thrift.client.pool.tframe;

import com.ralvalor.platform.thrift.client.pool.core.HostAndPort;
import com.ralvalor.platform.thrift.client.pool.core.ThriftPooledObjectFactory;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 连接工厂
 *
 */
public class TFrameThriftPooledObjectFactory extends ThriftPooledObjectFactory<TFrameThrift> {
	private final AtomicReference<HostAndPort> hostAndPort = new AtomicReference<>();
	private int timeout;
	
	public TFrameThriftPooledObjectFactory(String host, int port, int timeout) {
		hostAndPort.set(new HostAndPort(host, port));
		this.timeout = timeout;
	}
	
	@Override
	public TFrameThrift create() throws Exception {
		try {
			HostAndPort hostAndPort = this.hostAndPort.get();
			// Any failure opening the connection is logged and passed on to the pool.
			return new TFrameThrift(hostAndPort.getHost(), hostAndPort.getPort(), timeout);
		} catch (Exception e) {
			logger.error("create thrift error", e);
			throw e;
		}
	}

	/**
	 * 判断原有的IP地址和连接的IP地址是否为同一地址，如果不同就销毁连接重建
	 */
	@Override
	public boolean validate(TFrameThrift thrift) {
		HostAndPort hostAndPort = this.hostAndPort.get();
		String connectionHost = thrift.getHost();
		int connectionPort = thrift.getPort();
		// String equals makes host matching exact, so a hostname and its IP address count as
		// different hosts.
		return hostAndPort.getHost().equals(connectionHost) && hostAndPort.getPort() == connectionPort
				&& thrift.isOpen();
	}
}
