/*
 * Simulates leadership for a group of one. The local client is always the leader, whether or not
 * register was called. getCurrentLeader returns the same member object as getOwnMemberInfo.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.control.ICCLeaderManager;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCLeaderCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Use this instead of the {@link CCLeaderManager} if running in mock mode.
 * 
 * 
 */
public final class MockCCLeaderManager implements ICCLeaderManager {

    private final CCGroupMember groupMember;

    private final CopyOnWriteArraySet<ICCLeaderCallback> callbacks = new CopyOnWriteArraySet<ICCLeaderCallback>();

    /**
     * Default constructor
     * 
     * @param aClientName The client name
     * @param aLeaderGroupName The leader group name
     */
    public MockCCLeaderManager(final String aClientName, final String aLeaderGroupName) {
        // The member fields mirror MockCCGroupManager; the property map starts empty, and no
        // method here adds to it.
        this.groupMember = new CCGroupMember();
        this.groupMember.setClientName(aClientName);
        this.groupMember.setGroupName(aLeaderGroupName);
        this.groupMember.setHostName(MockCCClientConnector.HOST);
        this.groupMember.setIp(MockCCClientConnector.IP);
        this.groupMember.setKvMap(new HashMap<String, Serializable>());
    }

    @Override
    public boolean isLeader() {
        // Fixed at true, so code that branches on leadership always takes the leader path in mock
        // mode.
        return true;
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
    public ICCGroupMember getCurrentLeader() {
        // Returns the same mutable instance on each call, not an unmodifiable wrapper.
        return this.getOwnMemberInfo();
    }

    @Override
    public void dispose() {
        // nothing to do;
    }

    @Override
    public void addCallback(final ICCLeaderCallback callback) {
        // Set semantics: the same callback added twice is held only once.
        this.callbacks.add(callback);
    }

    @Override
    public void removeCallback(final ICCLeaderCallback callback) {
        this.callbacks.remove(callback);
    }

}
