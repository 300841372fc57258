/*
 * Immutable host and port pair for a Thrift server; both fields are final and set only by the
 * constructor.
 */
package com.ralvalor.platform.thrift.client.pool.core;

/**
 * thrift服务地址和端口
 *
 */
public class HostAndPort {
	private final String host;
	private final int port;
	
	public HostAndPort(String host, int port) {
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
