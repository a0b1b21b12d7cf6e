/*
 * Publishes this client's entry for one service into a Hazelcast map named after the service and
 * keyed by client name. The constructor records the service name in the shared service registry
 * and prepares the entry in WAITING state, but writes nothing to the service map. register()
 * passes the manager to the connector and, on the first call, sets registered and publishes. State
 * and property setters change the local entry and call publish(), which writes only while
 * registered, so changes made before register() are carried by its first publish.
 */
package de.zenrono.cloudconductor.client.internal;

import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;

import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;

import java.io.Serializable;
import java.util.HashMap;

class CCServiceClientManager implements ICCServiceClientManager, IPublishable {

	final static String SERVICE_REGISTRY = "cc_service_registry";
	private volatile boolean registered = false;
	private final CCServiceClient info;
	private final CCClientConnector connector;


	CCServiceClientManager(final CCClientConnector connector, final String clientName, final String serviceName, final String ip, final String hostName) {
		this.connector = connector;

		// Create info
		this.info = new CCServiceClient();
		this.info.setClientName(clientName);
		this.info.setHostName(hostName);
		this.info.setIp(ip);
		this.info.setServiceName(serviceName);
		this.info.setKvMap(new HashMap<String, Serializable>());
		// Every client starts in WAITING until setState() is called.
		this.info.setState(CCClientServiceState.WAITING);

		// Write the service to the registry before I will be called on publish()
		ISet<String> serviceRegistry = this.connector.getHzInstance().getSet(CCServiceClientManager.SERVICE_REGISTRY);
		serviceRegistry.add(serviceName);
	}


	@Override
	public String getServiceName() {
		return this.info.getServiceName();
	}


	@Override
	public void register() {
		// Only the first call flips the flag and publishes.
		this.connector.registerPublishable(this);
		this.ensureRegistered();
	}


	@Override
	public synchronized void unregister() {
		this.connector.unregisterPublishable(this);
		// Stop publishing before the entry is removed
		this.registered = false;
		// Removes the entry keyed by client name; since unregister() and publish() share this
		// lock, publish() cannot write the entry back in between.
		this.connector.getHzInstance().getMap(this.info.getServiceName()).remove(this.info.getClientName());
	}


	@Override
	public void setState(final CCClientServiceState state) {
		this.info.setState(state);
		// The state is kept locally even when publish() writes nothing.
		this.publish();
	}


	@Override
	public CCClientServiceState getState() {
		return this.info.getState();
	}


	@Override
	public Serializable getProperty(final String property) {
		return this.info.getKvMap().get(property);
	}


	@Override
	public boolean hasProperty(final String property) {
		return this.info.getKvMap().containsKey(property);
	}


	@Override
	public void setProperty(final String property, final Serializable value) {
		this.info.getKvMap().put(property, value);
		// Each property change costs one map write while registered.
		this.publish();
	}


	private synchronized void ensureRegistered() {
		// The flag is set before publish(), otherwise publish() would skip the write.
		if (!this.registered) {
			this.registered = true;
			this.publish();
		}
	}


	@Override
	public synchronized void publish() {
		if (this.registered) {
			@SuppressWarnings("unchecked")
			IMap<String, CCServiceClient> map = this.connector.getHzInstance().getMap(this.info.getServiceName());
			// The timestamp is set before the put, so the stored entry records the time of this
			// write.
			this.info.setPublishingTimeInMillis(System.currentTimeMillis());
			map.put(this.info.getClientName(), this.info);
		}
	}

}
