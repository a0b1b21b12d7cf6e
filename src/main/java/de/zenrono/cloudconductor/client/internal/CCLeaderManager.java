/*
 * Runs leader election for one leader group, using a Hazelcast lock per group and a single shared
 * map from group name to current leader. register() starts a daemon thread that blocks on the
 * group's lock with a lease; once it holds the lock it writes ownInfo as the group's leader, waits
 * one refresh period and loops, rewriting the entry each round. A listener on the shared map turns
 * entries for this group into selectedAsLeader or selectedOtherLeader callbacks. unregister()
 * clears running and wakes the waiting thread so the loop ends; dispose() also detaches the
 * listener.
 */
package de.zenrono.cloudconductor.client.internal;

import com.hazelcast.core.EntryAdapter;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.hazelcast.spi.exception.TargetDisconnectedException;

import de.zenrono.cloudconductor.client.control.ICCLeaderManager;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCLeaderCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CCLeaderManager implements ICCLeaderManager {

	/**
	 * Milliseconds the election thread sleeps after hitting an inactive Hazelcast instance, so the
	 * loop does not spin.
	 */
	private static final int INACTIVE_BACKOFF = 1000;
	final static String LEADER_GROUP_REGISTRY = "cc_leader_group_registry";
	private final static String LOCK_PREFIX = "LOCK_";
	/**
	 * One map shared by all leader groups: key is the group name, value the member that last wrote
	 * itself as leader.
	 */
	final static String GROUP_MAP = "GROUP_MAP";
	private final static Logger logger = LoggerFactory.getLogger(CCLeaderManager.class);

	private final CCGroupMember ownInfo;
	private final List<ICCLeaderCallback> callbacks = new CopyOnWriteArrayList<>();
	private final String listenerId;
	private final CCClientConnector connector;
	/**
	 * Both the loop flag of the election thread and the monitor it waits on between refreshes.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);
	private volatile boolean registered = false;


	/**
	 * Unlike the group manager, the listener is attached to the one map shared by every leader
	 * group, so it must filter events by key.
	 */
	CCLeaderManager(final CCClientConnector connector, final String clientName, final String leaderGroup, final String hostName, final String ip) {
		this.connector = connector;
		// Create groupinformation
		this.ownInfo = new CCGroupMember();
		this.ownInfo.setClientName(clientName);
		this.ownInfo.setGroupName(leaderGroup);
		this.ownInfo.setHostName(hostName);
		this.ownInfo.setIp(ip);
		this.ownInfo.setKvMap(new HashMap<String, Serializable>());

		// Register handler for this group (this handler will not publish)
		ISet<String> groupRegistry = connector.getHzInstance().getSet(CCLeaderManager.LEADER_GROUP_REGISTRY);
		groupRegistry.add(leaderGroup);
		IMap<String, CCGroupMember> groupMap = connector.getHzInstance().getMap(CCLeaderManager.GROUP_MAP);
		this.listenerId = groupMap.addEntryListener(new LeaderMapListener(), true);
	}


	private void fireElected() {
		for (ICCLeaderCallback callback : this.callbacks) {
			callback.selectedAsLeader();
		}
	}


	private void fireOthers(final ICCGroupMember member) {
		for (ICCLeaderCallback callback : this.callbacks) {
			callback.selectedOtherLeader(member);
		}
	}


	@Override
	public boolean isLeader() {
		@SuppressWarnings("unchecked")
		IMap<String, CCGroupMember> groupMap =  this.connector.getHzInstance().getMap(CCLeaderManager.GROUP_MAP);
		// Compares by client, host and group name through CCGroupMember.equals; when no leader is
		// recorded the map gives null and the answer is false.
		return this.ownInfo.equals(groupMap.get(this.ownInfo.getGroupName()));
	}


	private final class LeaderMapListener extends EntryAdapter<String, CCGroupMember> {

		@Override
		public void entryAdded(final EntryEvent<String, CCGroupMember> event) {
			// Events for other leader groups arrive on the same shared map and are dropped here.
			if (CCLeaderManager.this.ownInfo.getGroupName().equals(event.getKey())) {
				ICCGroupMember member = event.getValue();
				if (CCLeaderManager.this.ownInfo.equals(member)) {
					CCLeaderManager.this.fireElected();
				} else {
					// A null leader value is passed on as null rather than wrapped.
					CCLeaderManager.this.fireOthers(member == null ? null : new UnmodifiableCCGroupMember(member));
				}
			}
		}


		@Override
		public void entryUpdated(final EntryEvent<String, CCGroupMember> event) {
			if (CCLeaderManager.this.ownInfo.getGroupName().equals(event.getKey())) {
				// Callbacks fire only when the leader's identity changes: when A rewrites itself
				// each refresh period, only the timestamp differs, equals() is true and nothing is
				// fired.
				if (!event.getValue().equals(event.getOldValue())) {
					ICCGroupMember member = event.getValue();
					if (CCLeaderManager.this.ownInfo.equals(member)) {
						CCLeaderManager.this.fireElected();
					} else {
						CCLeaderManager.this.fireOthers(member == null ? null : new UnmodifiableCCGroupMember(member));
					}
				}
			}
		}
	}


	@Override
	public synchronized void register() {
		if (this.registered) return;
		// Set before the thread starts, so a second register() returns early instead of starting a
		// second election thread.
		this.registered = true;
		Thread t = new Thread() {

			@Override
			public void run() {
				while (CCLeaderManager.this.running.get()) {
					try {
						// The lock name is the prefix plus the group name, so group "db" uses lock
						// "LOCK_db" and only one client per group can hold it.
						ILock lock = CCLeaderManager.this.connector.getHzInstance().getLock(CCLeaderManager.LOCK_PREFIX + CCLeaderManager.this.ownInfo.getGroupName());
						// Blocks until acquired; the lease lets the lock lapse after the
						// configured TTL, so another client can take over when this holder stops.
						lock.lock(CCLeaderManager.this.connector.getTimingConfig().getLeaseTTL(), CCLeaderManager.this.connector.getTimingConfig().getLeaseTimeUnit());
						// Checked again after the possibly long wait, so a stopped manager never
						// writes itself as leader.
						if (!CCLeaderManager.this.running.get()) {
							// unregister() was called while this thread waited for the lock
							lock.unlock();
							break;
						}

						@SuppressWarnings("unchecked")
						IMap<String, CCGroupMember> groupMap =  CCLeaderManager.this.connector.getHzInstance().getMap(CCLeaderManager.GROUP_MAP);
						// this will overwrite the current leader entry of the group
						groupMap.put(CCLeaderManager.this.ownInfo.getGroupName(), CCLeaderManager.this.ownInfo);
						// The refresh time is converted to milliseconds using the lease time unit,
						// as wait() expects.
						synchronized (CCLeaderManager.this.running) {
							try {
								// Waits one refresh period on the running monitor; unregister()
								// notifies this monitor, so a thread already waiting exits without
								// waiting out the full period.
								CCLeaderManager.this.running.wait(CCLeaderManager.this.connector.getTimingConfig().getLeaseTimeUnit().toMillis(CCLeaderManager.this.connector.getTimingConfig().getLeaseRefreshTime()));
							} catch (InterruptedException e) {
								// Nothing to do here
							}
						}
					} catch (HazelcastInstanceNotActiveException e) {
						// Logged and slept on, then the loop retries while running stays true.
						CCLeaderManager.logger.error("Leader manager encountered inactive hazelcast instance.", e);
						try {
							Thread.sleep(CCLeaderManager.INACTIVE_BACKOFF);
						} catch (InterruptedException e1) {
							CCLeaderManager.logger.error("Backoff failed", e1);
						}
					} catch (TargetDisconnectedException e) { // NOSONAR NO_PMD
						// Temporary target disconnect, just continue
						CCLeaderManager.logger.info("Leader manager failed to reach server: Retry");
					} catch (Exception e) {
						CCLeaderManager.logger.error("Leader manager encountered an unhandled exception.", e);
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive on exit.
		t.setDaemon(true);
		t.start();
	}


	@Override
	public ICCGroupMember getCurrentLeader() {
		// Wrapped copy of the map's entry, or null when no leader has been written for the group.
		return CCQueryInterface.getForLeaderGroup(this.connector.getHzInstance(), this.ownInfo.getGroupName());
	}


	@Override
	public synchronized void unregister() {
		if (!this.registered) return;
		this.registered = false;
		// notifyAll() must be called while holding the monitor that the election thread waits on.
		synchronized (this.running) {
			this.running.set(false);
			this.running.notifyAll();
		}
	}


	@Override
	public void dispose() {
		@SuppressWarnings("unchecked")
		IMap<String, CCGroupMember> groupMap =  this.connector.getHzInstance().getMap(CCLeaderManager.GROUP_MAP);
		// The listener is detached before the election loop is told to stop.
		groupMap.removeEntryListener(this.listenerId);
		this.unregister();
	}


	@Override
	public ICCGroupMember getOwnMemberInfo() {
		// Returns ownInfo itself, not a wrapper.
		return this.ownInfo;
	}


	@Override
	public void addCallback(final ICCLeaderCallback callback) {
		this.callbacks.add(callback);
	}


	@Override
	public void removeCallback(final ICCLeaderCallback callback) {
		this.callbacks.remove(callback);
	}
}
