/*
 * Tracks this client's membership in a named group held in a Hazelcast map keyed by client name,
 * and passes every change any member makes to the registered callbacks. The constructor adds the
 * group name to the shared group registry set and attaches an entry listener to the group map;
 * each listener event is wrapped as a read-only member view and handed to each callback.
 * register() marks the manager registered, writes this client's entry and passes itself to the
 * connector as a publishable. publish() rewrites the entry with a fresh timestamp only while
 * registered; unregister() undoes register(), and dispose() also detaches the listener.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.collect.Maps;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.hazelcast.core.MapEvent;

import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCGroupCallback;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class CCGroupManager implements ICCGroupManager, IPublishable, IRequireCleaning {

	/**
	 * Adds, removals and evictions are always relayed, but updates are relayed only when the
	 * member's properties really changed.
	 */
	private final class GroupMapListener implements EntryListener<String, CCGroupMember> {

		@Override
		public void entryEvicted(final EntryEvent<String, CCGroupMember> event) {
			// An evicted entry has no current value, so the old value is what gets reported, the
			// same as for a removal.
			CCGroupManager.this.fireMemberRemoved(new UnmodifiableCCGroupMember(event.getOldValue()));
		}

		@Override
		public void entryAdded(final EntryEvent<String, CCGroupMember> event) {
			CCGroupManager.this.fireMemberAdded(new UnmodifiableCCGroupMember(event.getValue()));
		}

		@Override
		public void entryRemoved(final EntryEvent<String, CCGroupMember> event) {
			CCGroupManager.this.fireMemberRemoved(new UnmodifiableCCGroupMember(event.getOldValue()));
		}

		@Override
		public void entryUpdated(final EntryEvent<String, CCGroupMember> event) {
			ICCGroupMember oldEntry = event.getOldValue();
			// A republish that only moves the timestamp is not reported: old kv map {a=1} against
			// new {a=1} makes areEqual() true, so no callback runs. When the event carries no old
			// value, nothing fires either.
			if ((oldEntry != null)
					&&
					(!Maps.difference(oldEntry.getKvMap(), event.getValue().getKvMap()).areEqual())) {
				CCGroupManager.this.fireMemberChanged(new UnmodifiableCCGroupMember(event.getValue()));
			}
		}

		@Override
		public void mapEvicted(final MapEvent event) {
			// Evicting or clearing the whole map both become a single allMembersRemoved call, with
			// no per-member events.
			CCGroupManager.this.fireAllMembersRemoved();
		}

		@Override
		public void mapCleared(final MapEvent event) {
			CCGroupManager.this.fireAllMembersRemoved();
		}
	}


	/**
	 * Name of the shared Hazelcast set that holds every group name a manager was built for;
	 * CCQueryInterface.getAllGroups() reads it.
	 */
	final static String GROUP_REGISTRY = "cc_group_registry";
	private final String listenerId;
	/**
	 * Copy-on-write lets Hazelcast listener threads iterate while callbacks are added or removed,
	 * with no locking.
	 */
	private final List<ICCGroupCallback> callbacks = new CopyOnWriteArrayList<>();
	/**
	 * The same object is put into the group map on each publish, and setOwnProperty() changes its
	 * kv map in place.
	 */
	private final CCGroupMember ownInfo;
	private final CCClientConnector connector;
	/**
	 * Volatile because setOwnProperty() reads it without holding the lock used by register(),
	 * unregister() and publish().
	 */
	private volatile boolean registered = false;


	/**
	 * The registry entry and the listener are set up here, so callbacks hear about other members
	 * before this client calls register().
	 */
	CCGroupManager(final CCClientConnector connector, final String clientName, final String groupName, final String hostName, final String ip) {
		this.connector = connector;
		// Create group information
		this.ownInfo = new CCGroupMember();
		this.ownInfo.setClientName(clientName);
		this.ownInfo.setGroupName(groupName);
		this.ownInfo.setHostName(hostName);
		this.ownInfo.setIp(ip);
		this.ownInfo.setKvMap(new HashMap<String, Serializable>());

		// Register handler for this group (this handler will not publish)
		ISet<String> groupRegistry = connector.getHzInstance().getSet(CCGroupManager.GROUP_REGISTRY);
		groupRegistry.add(groupName);
		IMap<String, CCGroupMember> groupMap = connector.getHzInstance().getMap(groupName);
		// Passing true makes events carry entry values, which the listener reads; the id is kept
		// so dispose() can detach it.
		this.listenerId = groupMap.addEntryListener(new GroupMapListener(), true);
	}


	private void fireMemberAdded(final ICCGroupMember member) {
		for (ICCGroupCallback callback : this.callbacks) {
			callback.memberAdded(member);
		}
	}


	private void fireMemberRemoved(final ICCGroupMember member) {
		for (ICCGroupCallback callback : this.callbacks) {
			callback.memberRemoved(member);
		}
	}


	private void fireAllMembersRemoved() {
		for (ICCGroupCallback callback : this.callbacks) {
			callback.allMembersRemoved();
		}
	}


	private void fireMemberChanged(final ICCGroupMember member) {
		for (ICCGroupCallback callback : this.callbacks) {
			callback.memberPropertiesChanged(member);
		}
	}


	@Override
	public void addCallback(final ICCGroupCallback callback) {
		this.callbacks.add(callback);
	}


	@Override
	public void removeCallback(final ICCGroupCallback callback) {
		this.callbacks.remove(callback);
	}


	@Override
	public String getGroupName() {
		return this.ownInfo.getGroupName();
	}


	@Override
	public void dispose() {
		@SuppressWarnings("unchecked")
		IMap<String, CCGroupMember> groupMap =  this.connector.getHzInstance().getMap(this.ownInfo.getGroupName());
		// The listener is detached before unregister() removes this client's entry.
		groupMap.removeEntryListener(this.listenerId);
		this.unregister();
	}


	@Override
	public void setOwnProperty(final String property, final Serializable value) {
		// The property is stored even while unregistered; the first publish after register()
		// carries it to the group map.
		this.ownInfo.getKvMap().put(property, value);
		// Read without the lock; publish() checks the flag again under the lock before writing.
		if (this.registered) {
			this.publish();
		}
	}


	@Override
	public ICCGroupMember getOwnMemberInfo() {
		// Hands out a wrapper, not ownInfo itself.
		return new UnmodifiableCCGroupMember(this.ownInfo);
	}


	@Override
	public Collection<ICCGroupMember> getMembers() {
		// Reads the group map that every member writes to, through the same helper the query
		// interface uses.
		return CCQueryInterface.getForGroup(this.connector.getHzInstance(), this.ownInfo.getGroupName());
	}


	@Override
	public synchronized void publish() {
		if (this.registered) {
			@SuppressWarnings("unchecked")
			IMap<String, CCGroupMember> groupMap =  this.connector.getHzInstance().getMap(this.ownInfo.getGroupName());
			// The timestamp is set before the put, so the stored entry carries the time of this
			// write.
			this.ownInfo.setPublishingTimeInMillis(System.currentTimeMillis());
			groupMap.put(this.ownInfo.getClientName(), this.ownInfo);
		}
	}


	@Override
	public synchronized void register() {
		// A second call does nothing, so the entry is written and the connector told only once per
		// registration.
		if (this.registered) return;
		// Mark as registered first, otherwise publish() would skip writing myself to the group
		this.registered = true;
		this.publish();
		// The connector learns of this publishable only after the first write succeeded.
		this.connector.registerPublishable(this);
	}


	@Override
	public synchronized void unregister() {
		// Does nothing unless registered, so dispose() after unregister() is harmless.
		if (!this.registered) return;

		// Unregister me
		this.connector.unregisterPublishable(this);

		// Remove myself from group
		IMap<String, CCGroupMember> groupMap =  this.connector.getHzInstance().getMap(this.ownInfo.getGroupName());
		//tell the group we are gone
		groupMap.remove(this.ownInfo.getClientName());
		// Cleared after the map removal; publish() waits for this lock, so it cannot write the
		// entry back between the two steps.
		this.registered = false;
	}


	@Override
	public String getServiceName() {
		// Answers null: a group manager has no service name of its own.
		return null;
	}
}
