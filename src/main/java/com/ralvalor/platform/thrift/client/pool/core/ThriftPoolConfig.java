/*
 * Default pool configuration used by the ThriftProxy factories that take no config; it changes
 * only the idle-testing and eviction settings from the inherited defaults.
 */
package com.ralvalor.platform.thrift.client.pool.core;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * ThriftPool连接池配置
 *
 */
public class ThriftPoolConfig extends GenericObjectPoolConfig {

	public ThriftPoolConfig() {
		// 自动测试对象池的连接,开启使用定时器检测闲置连接
		this.setTestWhileIdle(true);
		// 定时器检测到连接闲置至少60s，就销毁部分连接
		this.setMinEvictableIdleTimeMillis(60000);
		// 定时器每隔30s做一次检测
		this.setTimeBetweenEvictionRunsMillis(30000);
		// 定时器检测对象池中的所有连接
		this.setNumTestsPerEvictionRun(-1);
	}
}
