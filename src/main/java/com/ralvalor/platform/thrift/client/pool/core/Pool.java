/*
 * Wraps a commons-pool2 GenericObjectPool built from the given factory and config. Objects are
 * lent by getResource and come back either through returnResource for reuse or through
 * returnBrokenResource, which invalidates and destroys them. Checked exceptions from borrowing or
 * invalidating are rethrown as IllegalStateException, with the original kept as the cause.
 */
package com.ralvalor.platform.thrift.client.pool.core;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * 连接池基类
 *
 */
public class Pool<T> {
	/**
	 * commons-pool2连接池
	 */
	protected final GenericObjectPool<T> internalPool;
	
	/**
	 * 创建实例
	 */
	@SuppressWarnings("unchecked")
	public Pool(final GenericObjectPoolConfig poolConfig, PooledObjectFactory<T> factory) {
		this.internalPool = new GenericObjectPool<T>(factory, poolConfig);
	}
	
	/**
	 * 从连接池中获取连接
	 * @return 连接
	 */
	public T getResource() {
		try {
			return internalPool.borrowObject();
		} catch (Exception e) {
			throw new IllegalStateException("从连接池获取连接失败", e);
		}
	}
	
	/**
	 * 将可用的连接放回连接池
	 * @param resource 连接
	 */
	public void returnResource(final T resource) {
		internalPool.returnObject(resource);
	}
	
	/**
	 * 将损坏的连接从连接池中移除并销毁
	 * @param resource 连接
	 */
	public void returnBrokenResource(final T resource) {
		try {
			// Invalidating destroys the object and frees its slot, so a later borrow may create a
			// new one.
			internalPool.invalidateObject(resource);
		} catch (Exception e) {
			throw new IllegalStateException("销毁连接失败", e);
		}
	}
}
