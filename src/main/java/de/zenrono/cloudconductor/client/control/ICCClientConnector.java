/*
 * Factory contract for the coordination features: cluster queries, service dependency tracking,
 * group membership, leader selection and service registration, plus connection-state callbacks and
 * disposal. Creators that resolve the local host declare UnknownHostException.
 */
package de.zenrono.cloudconductor.client.control;

import de.zenrono.cloudconductor.client.event.ICCConnectionCallback;

import java.net.UnknownHostException;

public interface ICCClientConnector {
	
	ICCQueryInterface createQueryInterface();

	ICCServiceDependencyManager createServiceDependencyManager(String serviceName, boolean overallUnique);

	ICCGroupManager createGroupManager(String clientName, String groupName) throws UnknownHostException;

	ICCLeaderManager createLeaderManager(String clientName, String leaderGroupName) throws UnknownHostException;

	ICCServiceClientManager createServiceClientManager(String clientName, String serviceName) throws UnknownHostException;

	void addConnectionCallback(ICCConnectionCallback connectionCallback);

	void removeConnectionCallback(ICCConnectionCallback connectionCallback);

	void dispose();

}
