/*
 * Reads four lease timing settings from Properties into an immutable value, using a default for
 * each key that is absent. The single time unit applies to all three numbers.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.ICCClientConstants;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Configure the refresh time and delay of the timer. Additionally, the TTL of the hazelcast nodes can be configured
 * 
 * 
 */
class CCTimingConfig {

	/**
	 * Defaults are plain numbers measured in DEFAULT_LEASE_TIME_UNIT: refresh time 1, refresh
	 * delay 2 and TTL 5, all in seconds.
	 */
	private static final long DEFAULT_LEASE_REFRESH_TIME = 1;
	private static final long DEFAULT_LEASE_REFRESH_DELAY = 2;
	private static final long DEFAULT_LEASE_TTL = 5;
	private static final TimeUnit DEFAULT_LEASE_TIME_UNIT = TimeUnit.SECONDS;

	private final long leaseRefreshTime;
	private final long leaseRefreshDelay;
	private final long leaseTTL;
	private final TimeUnit leaseTimeUnit;

	/**
	 * This is the only way to build a config, since the constructor is private. An absent key
	 * gives the default, but a present key is parsed strictly: an empty or non-numeric value makes
	 * Long.parseLong throw NumberFormatException.
	 */
	static CCTimingConfig createFromProperties(Properties properties) {
		String refreshTimeProp = properties.getProperty(ICCClientConstants.HZ_LEASE_REFRESH_TIME);
		long leaseRefreshTime = refreshTimeProp == null ? CCTimingConfig.DEFAULT_LEASE_REFRESH_TIME : Long
				.parseLong(refreshTimeProp);

		String refreshDelayProp = properties.getProperty(ICCClientConstants.HZ_LEASE_REFRESH_DELAY);
		long leaseRefreshDelay = refreshDelayProp == null ? CCTimingConfig.DEFAULT_LEASE_REFRESH_DELAY : Long
				.parseLong(refreshDelayProp);

		String ttlProp = properties.getProperty(ICCClientConstants.HZ_LEASE_TTL);
		long leaseTTL = ttlProp == null ? CCTimingConfig.DEFAULT_LEASE_TTL : Long.parseLong(ttlProp);

		String timeUnitProp = properties.getProperty(ICCClientConstants.HZ_LEASE_TIMEUNIT);
		// TimeUnit.valueOf needs the exact constant name, such as MILLISECONDS, and throws
		// IllegalArgumentException otherwise. Setting only the unit to MILLISECONDS gives 1, 2 and
		// 5 milliseconds, because the defaults are unitless numbers.
		TimeUnit leaseTimeUnit = timeUnitProp == null ? CCTimingConfig.DEFAULT_LEASE_TIME_UNIT : TimeUnit
				.valueOf(timeUnitProp);

		return new CCTimingConfig(leaseRefreshTime, leaseRefreshDelay, leaseTTL, leaseTimeUnit);
	}

	private CCTimingConfig(long leaseRefreshTime, long leaseRefreshDelay, long leaseTTL, TimeUnit leaseTimeUnit) {
		this.leaseRefreshDelay = leaseRefreshDelay;
		this.leaseRefreshTime = leaseRefreshTime;
		this.leaseTTL = leaseTTL;
		this.leaseTimeUnit = leaseTimeUnit;
	}

	/**
	 * @return the leaseRefreshTime
	 */
	public long getLeaseRefreshTime() {
		return this.leaseRefreshTime;
	}

	/**
	 * @return the leaseRefreshDelay
	 */
	public long getLeaseRefreshDelay() {
		return this.leaseRefreshDelay;
	}

	/**
	 * @return the leaseTTL
	 */
	public long getLeaseTTL() {
		return this.leaseTTL;
	}

	/**
	 * @return the leaseTimeUnit
	 */
	public TimeUnit getLeaseTimeUnit() {
		return this.leaseTimeUnit;
	}

}
