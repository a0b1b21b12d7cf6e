/*
 * Answers every query as if the cluster were empty. Each collection method returns the shared
 * immutable empty list, and the leader lookup returns null.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.control.ICCQueryInterface;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;

import java.util.Collection;
import java.util.Collections;

/**
 * Returns empty collections for all methods
 */
public class MockCCQueryInterface implements ICCQueryInterface {

    @Override
    public Collection<String> getAllGroups() {
        // Collections.EMPTY_LIST is immutable, so adding to a returned collection throws
        // UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    @Override
    public Collection<String> getAllLeaderGroups() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Collection<ICCServiceClient> getAvaliableHostsForService(final String serviceName) {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Collection<ICCGroupMember> getAllGroupMembers(final String groupName) {
        return Collections.EMPTY_LIST;
    }

    @Override
    public ICCGroupMember getCurrentLeader(final String leaderGroup) {
        // Callers must handle null here, since no leader exists.
        return null;
    }

}
