/*
 * Contract for publishing this client as a provider of one service, with a lifecycle state and
 * serializable key-value properties that others can read.
 */
package de.zenrono.cloudconductor.client.control;

import de.zenrono.cloudconductor.client.data.CCClientServiceState;

import java.io.Serializable;

public interface ICCServiceClientManager {
	
	String getServiceName();
	
	void register();
	
	void unregister();
	
	void setState(CCClientServiceState state);

	CCClientServiceState getState();
	
	Serializable getProperty(String key);
	
	boolean hasProperty(String key);
	
	void setProperty(String key, Serializable property);

}
