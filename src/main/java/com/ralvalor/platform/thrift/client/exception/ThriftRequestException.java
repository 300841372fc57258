/*
 * Checked exception for a failed Thrift request, carrying a message and optionally the underlying
 * cause.
 */
package com.ralvalor.platform.thrift.client.exception;

/**
 * thrift 请求异常
 *
 */
public class ThriftRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public ThriftRequestException(String message) {
		super(message);
	}

	public ThriftRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
