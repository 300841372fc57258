/*
 * Pool of Thrift connections that stamps each borrowed connection with this pool, so its close can
 * route it back here.
 */
package com.ralvalor.platform.thrift.client.pool.core;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Thrift连接池
 *
 */
public class ThriftPool extends Pool<Thrift> {
	
	/**
	 * 创建实例
	 */
	public ThriftPool(final GenericObjectPoolConfig poolConfig, PooledObjectFactory<Thrift> factory) {
		super(poolConfig, factory);
	}
	
	@Override
	public Thrift getResource() {
		Thrift thrift = super.getResource();
		// Without this, thriftPool stays null and close would destroy the connection instead of
		// returning it.
		thrift.setThriftPool(this);
		return thrift;
	}
}
