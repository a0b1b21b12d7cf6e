/*
 * Simulates a dependency that is always met by one STARTED host at the mock localhost address. The
 * host record is built once in the constructor. Every getter and wait returns at once with a new
 * read-only wrapper around it; none of them blocks or returns null.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.collect.Lists;

import de.zenrono.cloudconductor.client.control.ICCServiceDependencyManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;
import de.zenrono.cloudconductor.client.event.ICCDependencyCallback;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Use this instead of the {@link CCServiceDependencyManager} if running in mock mode.
 * 
 * 
 */
public final class MockCCServiceDependencyManager implements ICCServiceDependencyManager {

    private final String serviceName;
    private final CCServiceClient serviceClient;

    private final CopyOnWriteArraySet<ICCDependencyCallback> callbacks = new CopyOnWriteArraySet<ICCDependencyCallback>();

    /**
     * Default constructor
     *
     * @param aServiceName Name of the required service
     */
    public MockCCServiceDependencyManager(final String aServiceName) {
        this.serviceName = aServiceName;

        this.serviceClient = new CCServiceClient();
        // The client name is the nanosecond clock reading taken at construction.
        this.serviceClient.setClientName(Long.toString(System.nanoTime()));
        this.serviceClient.setHostName(MockCCClientConnector.HOST);
        this.serviceClient.setIp(MockCCClientConnector.IP);
        this.serviceClient.setServiceName(this.serviceName);
        // Starts as an empty map; callers only reach it through an unmodifiable wrapper, so it
        // stays empty.
        this.serviceClient.setKvMap(new HashMap<String, Serializable>());
        // STARTED is the state CCServiceDependencyManager.upAndRunning requires of a usable host.
        this.serviceClient.setState(CCClientServiceState.STARTED);
    }

    @Override
    public void addCallback(final ICCDependencyCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public void removeCallback(final ICCDependencyCallback callback) {
        this.callbacks.remove(callback);
    }

    @Override
    public String getServiceName() {
        return this.serviceName;
    }

    @Override
    public ICCServiceClient waitOnAvailable(final long timeout) {
        // The timeout is ignored because a host is always available.
        return this.waitOnAvailable();
    }

    @Override
    public ICCServiceClient waitOnAvailable() {
        return new UnmodifiableCCServiceClient(this.serviceClient);
    }

    @Override
    public void dispose() {
        // nothing to do
    }

    @Override
    public ICCServiceClient getCurrentHost() {
        // Builds a new wrapper on each call, around the same record.
        return new UnmodifiableCCServiceClient(this.serviceClient);
    }

    @Override
    public Collection<ICCServiceClient> getAvaliableHosts() {
        // Returns a one-element list that callers cannot modify.
        return Collections.unmodifiableList(Lists.newArrayList(this.getCurrentHost()));
    }

}
