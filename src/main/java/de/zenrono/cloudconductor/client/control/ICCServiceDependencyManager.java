/*
 * Contract for a consumer tracking the providers of one service: exposes the current and available
 * hosts, blocking waits for a host, and callbacks when the host changes or is lost.
 */
package de.zenrono.cloudconductor.client.control;

import de.zenrono.cloudconductor.client.data.ICCServiceClient;
import de.zenrono.cloudconductor.client.event.ICCDependencyCallback;

import java.util.Collection;

public interface ICCServiceDependencyManager {
	
	void addCallback(ICCDependencyCallback callback);
	void removeCallback(ICCDependencyCallback callback);

	String getServiceName();
	
	ICCServiceClient waitOnAvailable(long timeout);

	ICCServiceClient waitOnAvailable();

	void dispose();

	ICCServiceClient getCurrentHost();

	Collection<ICCServiceClient> getAvaliableHosts();

}
