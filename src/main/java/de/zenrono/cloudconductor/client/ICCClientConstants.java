/*
 * Property key names; hz.host and hz.group.name configure the default Hazelcast client, and the
 * lease keys name the timing settings.
 */
package de.zenrono.cloudconductor.client;

public interface ICCClientConstants {
	String HZ_LEASE_REFRESH_TIME	= "hz.lease.refresh.time";
	String HZ_LEASE_REFRESH_DELAY	= "hz.lease.refresh.delay";
	String HZ_LEASE_TTL				= "hz.lease.ttl";
	String HZ_LEASE_TIMEUNIT		= "hz.lease.timeunit";
	String HZ_GROUP_NAME			= "hz.group.name";
	String HZ_HOST					= "hz.host";
}
