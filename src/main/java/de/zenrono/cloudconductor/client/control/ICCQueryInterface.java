/*
 * Read-only cluster lookups: names of all groups and leader groups, hosts offering a service, the
 * members of a group and a group's current leader.
 */
package de.zenrono.cloudconductor.client.control;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;

import java.util.Collection;

public interface ICCQueryInterface {
	
	Collection<String> getAllGroups();

	Collection<String> getAllLeaderGroups();

	Collection<ICCServiceClient> getAvaliableHostsForService(String serviceName);

	Collection<ICCGroupMember> getAllGroupMembers(String groupName);

	ICCGroupMember getCurrentLeader(String leaderGroupName);

}
