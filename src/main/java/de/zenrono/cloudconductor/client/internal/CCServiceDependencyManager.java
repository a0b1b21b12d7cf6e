/*
 * Keeps track of one usable host for a named service, using the Hazelcast map of that name. The
 * constructor attaches a ServiceMapListener and runs a first search. Each map event then calls
 * findService, which either keeps the held host or rescans the map values for a STARTED host that
 * the connector reports alive. A change of host fires hostChanged callbacks and wakes threads
 * blocked in waitOnAvailable on waiterMutex. A forced search that finds nothing fires
 * hostUnavailable instead. dispose detaches the listener and leaves the connector's cleaning list.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.base.Objects;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;

import de.zenrono.cloudconductor.client.control.ICCServiceDependencyManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;
import de.zenrono.cloudconductor.client.event.ICCDependencyCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a service dependency. Hand over the service to declare this dependency
 * 
 * 
 */
class CCServiceDependencyManager implements ICCServiceDependencyManager, IRequireCleaning {

	private final String serviceName;
	/**
	 * Id returned when the listener is attached; dispose needs it to detach the listener again.
	 */
	private final String listenerId;
	private final Object waiterMutex = new Object();
	/**
	 * Copy-on-write, so callbacks can be added or removed while findService iterates over them on
	 * a listener thread.
	 */
	private final List<ICCDependencyCallback> callbacks = new CopyOnWriteArrayList<ICCDependencyCallback>();
	private final boolean balancing;

	private final CCClientConnector connector;

	/**
	 * Null while no host qualifies; when set, it is always an UnmodifiableCCServiceClient. It is
	 * volatile because listener threads write it and other threads read it without the findService
	 * lock.
	 */
	private volatile ICCServiceClient currentHost;

	/**
	 * This is a listener for the underlying maps.
	 */
	private final class ServiceMapListener implements EntryListener<String, CCServiceClient> {

		/**
		 * With no host held, any update triggers a normal search. With a host held, only updates
		 * to that same host matter. If the host is still STARTED, the wrapper is replaced so
		 * getters see the new entry, and no callbacks fire. Otherwise a forced search drops the
		 * host.
		 */
		@Override
		public void entryUpdated(EntryEvent<String, CCServiceClient> event) {
			if (CCServiceDependencyManager.this.currentHost != null) {
				if (event.getValue().equals(CCServiceDependencyManager.this.currentHost)) {
					if (CCServiceDependencyManager.upAndRunning(event.getValue())) {
						CCServiceDependencyManager.this.currentHost = new UnmodifiableCCServiceClient(event.getValue());
					} else {
						CCServiceDependencyManager.this.findService(true);
					}
				}
			} else {
				CCServiceDependencyManager.this.findService(false);
			}
		}

		/**
		 * Removing any entry forces a rescan, not only removing the current host, so a different
		 * host may be chosen.
		 */
		@Override
		public void entryRemoved(EntryEvent<String, CCServiceClient> event) {
			CCServiceDependencyManager.this.findService(true);
		}

		@Override
		public void entryEvicted(EntryEvent<String, CCServiceClient> event) {
			CCServiceDependencyManager.this.findService(true);
		}

		@Override
		public void entryAdded(EntryEvent<String, CCServiceClient> event) {
			CCServiceDependencyManager.this.findService(false);
		}

		/**
		 * Non-forced, so a held host that is still STARTED is kept.
		 */
		@Override
		public void mapCleared(MapEvent event) {
			CCServiceDependencyManager.this.findService(false);
		}

		@Override
		public void mapEvicted(MapEvent event) {
			CCServiceDependencyManager.this.findService(false);
		}

	}

	CCServiceDependencyManager(CCClientConnector connector, String serviceName, boolean balancing) {
		this.connector = connector;
		this.balancing = balancing;
		this.serviceName = serviceName;
		IMap<String, CCServiceClient> serviceMap = connector.getHzInstance().getMap(serviceName);
		// The listener is attached before the first search, so an entry added between the two
		// steps is not missed.
		this.listenerId = serviceMap.addEntryListener(new ServiceMapListener(), true);
		this.findService(false);
	}

	@Override
	public Collection<ICCServiceClient> getAvaliableHosts() {
		return CCQueryInterface.getForService(this.connector.getHzInstance(), this.serviceName);
	}

	/**
	 * Does the search for an appropriate service
	 * 
	 */
	private synchronized void findService(boolean evicted) {
		// A forced search (evicted true) always rescans; a normal search keeps a held STARTED
		// host.
		if (CCServiceDependencyManager.upAndRunning(this.currentHost) && !evicted) {
			// Already up and running
			return;
		}

		// The old host is saved to choose the callbacks later; readers see null while the scan
		// runs.
		ICCServiceClient oldHost = this.currentHost;
		this.currentHost = null;

		IMap<String, CCServiceClient> serviceMap = this.connector.getHzInstance().getMap(this.serviceName);
		if ((serviceMap == null) || serviceMap.isEmpty()) {
			this.currentHost = null;
		} else {
			boolean found = false;
			// Values are copied into a list so they can be shuffled; without balancing, the map's
			// iteration order decides which host is picked.
			List<CCServiceClient> hosts = new ArrayList<CCServiceClient>(serviceMap.values());
			if (this.balancing) {
				Collections.shuffle(hosts);
			}
			for (ICCServiceClient host : hosts) {
				if (CCServiceDependencyManager.upAndRunning(host)) {
					if (this.connector.isAlive(host)) {
						this.currentHost = new UnmodifiableCCServiceClient(host);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				this.currentHost = null;
			}
		}
		// A forced search with no host found fires only hostUnavailable. Any other change,
		// compared null-safely, fires hostChanged and wakes waiters. Example: held host A is
		// removed and B qualifies, giving hostChanged(A, B). A normal search where A has stopped
		// and nothing qualifies gives hostChanged(A, null). Callbacks run while this object's lock
		// is held.
		if ((this.currentHost == null) && evicted) {
			this.fireUnavailableCallbacks();
		} else if (!Objects.equal(oldHost, this.currentHost)) {
			this.fireCallbacks(oldHost, this.currentHost);
			synchronized (this.waiterMutex) {
				this.waiterMutex.notifyAll();
			}
		}
	}

	private void fireUnavailableCallbacks() {
		for (ICCDependencyCallback callback : this.callbacks) {
			callback.hostUnavailable();
		}
	}

	private void fireCallbacks(ICCServiceClient oldHost, ICCServiceClient newHost) {
		for (ICCDependencyCallback callback : this.callbacks) {
			callback.hostChanged(oldHost, newHost);
		}
	}

	@Override
	public void addCallback(ICCDependencyCallback callback) {
		this.callbacks.add(callback);
	}

	@Override
	public void removeCallback(ICCDependencyCallback callback) {
		this.callbacks.remove(callback);
	}

	/**
	 * Null-safe; only the STARTED state counts as running.
	 */
	static boolean upAndRunning(ICCServiceClient host) {
		return (host != null) && CCClientServiceState.STARTED.equals(host.getState());
	}

	@Override
	public String getServiceName() {
		return this.serviceName;
	}

	/**
	 * Waits once at most; per Object.wait, a timeout of 0 has no limit. Returns null if the time
	 * passes with no host or the thread is interrupted.
	 */
	@Override
	public ICCServiceClient waitOnAvailable(long timeout) {
		synchronized (this.waiterMutex) {
			if (this.currentHost == null) {
				try {
					this.waiterMutex.wait(timeout);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		return this.currentHost;
	}

	/**
	 * Loops until a host is set; an interrupt ends the wait with null.
	 */
	@Override
	public ICCServiceClient waitOnAvailable() {
		synchronized (this.waiterMutex) {
			while (this.currentHost == null) {
				try {
					this.waiterMutex.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}

		return this.currentHost;
	}

	@Override
	public ICCServiceClient getCurrentHost() {
		return this.currentHost;
	}

	/**
	 * Registered callbacks are kept; only the listener and the cleaning registration are removed.
	 */
	@Override
	public void dispose() {
		this.connector.unregisterToBeCleaned(this);
		IMap<String, CCServiceClient> serviceMap = this.connector.getHzInstance().getMap(this.serviceName);
		serviceMap.removeEntryListener(this.listenerId);
	}

	@Override
	public String getGroupName() {
		// A dependency has no group, so it returns null, as IRequireCleaning allows.
		return null;
	}

}
