/*
 * Simulates a group whose only member is the local client at the mock localhost address. The
 * member is built once in the constructor. The same mutable object is returned by getOwnMemberInfo
 * and inside getMembers, so values written by setOwnProperty show in both. register and unregister
 * change nothing, so the member is listed even before register is called.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.collect.Lists;

import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCGroupCallback;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Use this instead of the {@link CCGroupManager} if running in mock mode.
 * 
 * 
 */
public final class MockCCGroupManager implements ICCGroupManager {

    private final String groupName;
    private final CCGroupMember groupMember;

    private final CopyOnWriteArraySet<ICCGroupCallback> callbacks = new CopyOnWriteArraySet<ICCGroupCallback>();

    /**
     * Default constructor
     *
     * @param aClientName The client name
     * @param aGroupName The group name
     */
    public MockCCGroupManager(final String aClientName, final String aGroupName) {
        this.groupName = aGroupName;

        // A plain CCGroupMember with an empty mutable HashMap, which is the map that
        // setOwnProperty writes into.
        this.groupMember = new CCGroupMember();
        this.groupMember.setClientName(aClientName);
        this.groupMember.setGroupName(aGroupName);
        this.groupMember.setHostName(MockCCClientConnector.HOST);
        this.groupMember.setIp(MockCCClientConnector.IP);
        this.groupMember.setKvMap(new HashMap<String, Serializable>());
    }

    @Override
    public String getGroupName() {
        return this.groupName;
    }

    @Override
    public ICCGroupMember getOwnMemberInfo() {
        return this.groupMember;
    }

    @Override
    public void register() {
        // nothing to do;
    }

    @Override
    public void unregister() {
        // nothing to do;
    }

    @Override
    public void dispose() {
        // nothing to do;
    }

    @Override
    public void setOwnProperty(final String property, final Serializable value) {
        // Overwrites any earlier value stored under the same property name.
        this.groupMember.getKvMap().put(property, value);
    }

    @Override
    public Collection<ICCGroupMember> getMembers() {
        // Returns a new one-element list on each call, so callers may change the list without
        // affecting this manager.
        return Lists.newArrayList(this.getOwnMemberInfo());
    }

    @Override
    public void addCallback(final ICCGroupCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public void removeCallback(final ICCGroupCallback callback) {
        this.callbacks.remove(callback);
    }

}
