/*
 * Connector for mock mode that hands out managers which do no networking. Each create call builds
 * a new, independent object, so two managers for the same service or group share no state.
 * Connection callbacks are kept in a copy-on-write set.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.control.ICCLeaderManager;
import de.zenrono.cloudconductor.client.control.ICCQueryInterface;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.control.ICCServiceDependencyManager;
import de.zenrono.cloudconductor.client.event.ICCConnectionCallback;

import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Use this instead of the {@link CCClientConnector} if running in mock mode.
 *
 */
public final class MockCCClientConnector implements ICCClientConnector {

    /**
     * Address reported by every member or host that the mock group, leader and dependency managers
     * build.
     */
    static final String HOST = "localhost";
    static final String IP = "127.0.0.1";

    /**
     * A set, so registering the same callback twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<ICCConnectionCallback> callbacks = new CopyOnWriteArraySet<ICCConnectionCallback>();

    @Override
    public ICCServiceDependencyManager createServiceDependencyManager(final String serviceName, final boolean balancing) {
        return new MockCCServiceDependencyManager(serviceName);
    }

    @Override
    public ICCGroupManager createGroupManager(final String clientName, final String groupName) throws UnknownHostException {
        return new MockCCGroupManager(clientName, groupName);
    }

    @Override
    public ICCLeaderManager createLeaderManager(final String clientName, final String leaderGroupName) throws UnknownHostException {
        return new MockCCLeaderManager(clientName, leaderGroupName);
    }

    @Override
    public ICCServiceClientManager createServiceClientManager(final String clientName, final String serviceName) throws UnknownHostException {
        // The client name is not passed on; the mock keeps only the service name.
        return new MockCCServiceClientManager(serviceName);
    }

    @Override
    public ICCQueryInterface createQueryInterface() {
        return new MockCCQueryInterface();
    }

    @Override
    public void addConnectionCallback(final ICCConnectionCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public void removeConnectionCallback(final ICCConnectionCallback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * No connections or listeners are held, so there is nothing to release.
     */
    @Override
    public void dispose() {
        // nothing to do
    }

}
