/*
 * Commons-pool factory base for Thrift connections: subclasses create them, destroyObject closes
 * their transport, and validateObject delegates to the subclass check. With testWhileIdle enabled,
 * the evictor calls validateObject on idle connections and destroys those that fail.
 */
package com.ralvalor.platform.thrift.client.pool.core;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * thrift连接工厂
 *
 */
public abstract class ThriftPooledObjectFactory<T extends Thrift> extends BasePooledObjectFactory<Thrift> {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public PooledObject<Thrift> wrap(Thrift obj) {
		return new DefaultPooledObject<Thrift>(obj);
	}
	
	/**
	 * 销毁连接对象
	 */
	@Override
	public void destroyObject(PooledObject<Thrift> p) throws Exception {
		final Thrift thrift = p.getObject();
		if (null != thrift) {
			thrift.destory();
		}
	}
	
	/**
	 * 检测连接
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean validateObject(PooledObject<Thrift> p) {
		final Thrift thrift = p.getObject();
		if (null != thrift) {
			// The unchecked cast assumes the pool holds only connections this factory created.
			return validate((T) thrift);
		}
		return false;
	}
	
	/**
	 * 检测连接是否可用
	 * @param thrift thrift连接
	 * @return true可用, false不可用
	 */
	public abstract boolean validate(T thrift);
}
