/*
 * Checked exception thrown when a Thrift client, proxy or connection cannot be built, with an
 * optional cause.
 */
package com.ralvalor.platform.thrift.client.exception;

/**
 * thrift client 创建异常
 *
 */
public class ThriftClientInitException extends Exception {
	private static final long serialVersionUID = 1L;

	public ThriftClientInitException(String message) {
		super(message);
	}

	public ThriftClientInitException(String message, Throwable cause) {
		super(message, cause);
	}

}
