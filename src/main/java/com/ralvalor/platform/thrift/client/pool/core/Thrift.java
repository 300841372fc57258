/*
 * Holds one Thrift transport, opened as soon as it is built, plus the pool it was borrowed from.
 * close decides its fate: open and not forced goes back to the pool, otherwise the pool is told it
 * is broken, and with no pool the transport is closed directly.
 */
package com.ralvalor.platform.thrift.client.pool.core;

import com.ralvalor.platform.thrift.client.exception.ThriftClientInitException;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Thrift传输接口实现类
 *
 */
public abstract class Thrift {
	/**
	 * Thrift传输底层接口实例
	 */
	private TTransport transport = null;
	/**
	 * thrift连接池
	 */
	protected Pool<Thrift> thriftPool = null;
	
	/**
	 * A null transport fails with ThriftClientInitException, and a transport that cannot open
	 * throws TTransportException, so no instance exists with an unopened transport.
	 */
	protected Thrift(TTransport transport) throws TTransportException, ThriftClientInitException {
		if (null == transport) {
			throw new ThriftClientInitException("");
		}
		this.transport = transport;
		this.transport.open();
	}
	
	/**
	 * 销毁
	 */
	void destory() {
		if (null != transport && transport.isOpen()) {
			transport.close();
		}
	}
	
	/**
	 * 销毁连接
	 * 如果Pooled存在，则放回到连接池或销毁， 没有则直接销毁连接。
	 * @param forceClose 是否强制关闭
	 */
	public void close(boolean forceClose) {
		if (thriftPool != null) {
			// A connection whose transport has already closed is reported broken even when
			// forceClose is false.
			if (isOpen() && !forceClose) {
				thriftPool.returnResource(this);
			} else {
				thriftPool.returnBrokenResource(this);
			}
		}else {
			destory();
		}
	}
	
	/**
	 * 检测连接是否已打开
	 */
	public boolean isOpen() {
		return null != transport && transport.isOpen();
	}
	
	/**
	 * 设置连接池
	 * @param thriftPool 连接池
	 */
	void setThriftPool(Pool<Thrift> thriftPool) {
		this.thriftPool = thriftPool;
	}

	/**
	 * 获取Thrift传输层
	 * @return Thrift传输层
	 */
	public TTransport getSocket() {
		return this.transport;
	}
	
}
