/*
 * Read-only member data; CCClientConnector.isAlive compares its publishing time against the lease
 * TTL to detect stale entries.
 */
package de.zenrono.cloudconductor.client.data;

import java.io.Serializable;
import java.util.Map;

public interface ICCGroupMember {
	
	String getClientName();
	
	String getGroupName();

	String getHostName();
	
	String getIp();

	long getPublishingTimeInMillis();
	
	Map<String, Serializable> getKvMap();

}
