/*
 * Keeps a service's state and properties in memory only. register and unregister publish nothing,
 * so the values are visible only through this object's getters.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use this instead of the real service client manager if running in mock mode.
 * 
 * 
 */
public final class MockCCServiceClientManager implements ICCServiceClientManager {

    private final String serviceName;

    /**
     * Null until setState is first called; volatile so a state set on one thread is seen by
     * getState on another.
     */
    private volatile CCClientServiceState state;
    /**
     * ConcurrentHashMap rejects null, so a null property name or value makes get, containsKey or
     * put throw NullPointerException.
     */
    private final ConcurrentHashMap<String, Serializable> properties = new ConcurrentHashMap<String, Serializable>();

    /**
     * Default constructor
     * 
     * @param aServiceName Name of the service the client offers
     */
    public MockCCServiceClientManager(final String aServiceName) {
        this.serviceName = aServiceName;
    }

    @Override
    public String getServiceName() {
        return this.serviceName;
    }

    @Override
    public void register() {
        // nothing to do
    }

    @Override
    public void unregister() {
        // nothing to do
    }

    @Override
    public void setState(final CCClientServiceState aState) {
        this.state = aState;
    }

    @Override
    public CCClientServiceState getState() {
        return this.state;
    }

    @Override
    public Serializable getProperty(final String property) {
        return this.properties.get(property);
    }

    @Override
    public boolean hasProperty(final String property) {
        return this.properties.containsKey(property);
    }

    @Override
    public void setProperty(final String property, final Serializable value) {
        // Replaces any earlier value stored under that name.
        this.properties.put(property, value);
    }

}
