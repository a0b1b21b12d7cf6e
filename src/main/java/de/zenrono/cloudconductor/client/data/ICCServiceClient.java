/*
 * Read-only view of a published service provider and its state; the publishing time decides
 * liveness in CCClientConnector.isAlive.
 */
package de.zenrono.cloudconductor.client.data;

import java.io.Serializable;
import java.util.Map;

public interface ICCServiceClient {
	
	String getClientName();
	
	CCClientServiceState getState();
	
	String getServiceName();
	
	String getHostName();
	
	String getIp();
	
	long getPublishingTimeInMillis();

	Map<String, Serializable> getKvMap();
	
}
