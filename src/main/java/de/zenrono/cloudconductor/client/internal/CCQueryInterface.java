/*
 * Read-only queries over the Hazelcast structures the managers write: the group and leader-group
 * registry sets, the per-service maps, the per-group maps and the shared leader map. Each instance
 * method delegates to a static helper that takes the Hazelcast instance explicitly, so the group
 * and leader managers call the same helpers with their connector's instance.
 */
package de.zenrono.cloudconductor.client.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;

import de.zenrono.cloudconductor.client.control.ICCQueryInterface;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class CCQueryInterface implements ICCQueryInterface {

	private final HazelcastInstance hzInstance;


	CCQueryInterface(final HazelcastInstance hzInstance) {
		this.hzInstance = hzInstance;
	}


	@Override
	public Collection<String> getAllGroups() {
		ISet<String> groupRegistry = this.hzInstance.getSet(CCGroupManager.GROUP_REGISTRY);
		// Copied into a HashSet, so the result is a snapshot that later registry changes do not
		// alter, and callers cannot change it.
		return Collections.unmodifiableSet(new HashSet<>(groupRegistry));
	}


	@Override
	public Collection<String> getAllLeaderGroups() {
		ISet<String> groupRegistry = this.hzInstance.getSet(CCLeaderManager.LEADER_GROUP_REGISTRY);
		return Collections.unmodifiableSet(new HashSet<>(groupRegistry));
	}


	@Override
	public Collection<ICCServiceClient> getAvaliableHostsForService(final String serviceName) {
		return CCQueryInterface.getForService(this.hzInstance, serviceName);
	}


	/**
	 * Each service has its own map named after the service and keyed by client name; the values
	 * are copied into a list, so an empty map gives an empty collection.
	 */
	static Collection<ICCServiceClient> getForService(final HazelcastInstance hzInstance, final String serviceName) {
		Collection<ICCServiceClient> result = new ArrayList<>();
		@SuppressWarnings("unchecked")
		IMap<String, CCServiceClient> map = hzInstance.getMap(serviceName);
		if (map != null) {
			if (!map.isEmpty()) {
				for (ICCServiceClient host : map.values()) {
					result.add(host);
				}
			}
		}
		return Collections.unmodifiableCollection(result);
	}


	@Override
	public Collection<ICCGroupMember> getAllGroupMembers(final String groupName) {
		return CCQueryInterface.getForGroup(this.hzInstance, groupName);
	}


	static Collection<ICCGroupMember> getForGroup(final HazelcastInstance hzInstance, final String groupName) {
		@SuppressWarnings("unchecked")
		IMap<String, ICCGroupMember> groupMap =  hzInstance.getMap(groupName);
		// Unlike the registry queries, the values collection is wrapped without copying it into a
		// new collection.
		return Collections.unmodifiableCollection(groupMap.values());
	}


	@Override
	public ICCGroupMember getCurrentLeader(final String leaderGroup) {
		return CCQueryInterface.getForLeaderGroup(this.hzInstance, leaderGroup);
	}


	static ICCGroupMember getForLeaderGroup(final HazelcastInstance hzInstance, final String leaderGroup) {
		@SuppressWarnings("unchecked")
		IMap<String, ICCGroupMember> groupMap =  hzInstance.getMap(CCLeaderManager.GROUP_MAP);
		// Wraps the member the map holds for the group, or answers null when no leader has been
		// recorded.
		ICCGroupMember member = groupMap.get(leaderGroup);
		return member == null ? null : new UnmodifiableCCGroupMember(member);
	}
}
