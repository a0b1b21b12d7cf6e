/*
 * Serializable value object for one client of a service, stored as a value under its client name
 * in a Hazelcast map named after the service. Equality and hash use only client name, host name
 * and service name; state, ip, timestamp and kv map are ignored, so two entries that differ only
 * in state compare equal.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.base.Objects;

import de.zenrono.cloudconductor.client.data.CCClientServiceState;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;

import java.io.Serializable;
import java.util.Map;

public class CCServiceClient implements ICCServiceClient, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The manager starts every client in WAITING and changes it through setState().
	 */
	private CCClientServiceState state;
	private String clientName;
	private String serviceName;
	private String hostName;
	private String ip;
	private long publishingTimeInMillis;
	/**
	 * Free-form properties; the getter returns this live map, so the manager's property setters
	 * change it in place.
	 */
	private Map<String, Serializable> kvMap;


	@Override
	public CCClientServiceState getState() {
		return this.state;
	}


	public void setState(final CCClientServiceState pState) {
		this.state = pState;
	}


	@Override
	public String getServiceName() {
		return this.serviceName;
	}


	public void setServiceName(final String pServiceName) {
		this.serviceName = pServiceName;
	}


	@Override
	public String getHostName() {
		return this.hostName;
	}


	public void setHostName(final String pHostName) {
		this.hostName = pHostName;
	}


	@Override
	public String getIp() {
		return this.ip;
	}


	public void setIp(final String pIp) {
		this.ip = pIp;
	}


	@Override
	public Map<String, Serializable> getKvMap() {
		return this.kvMap;
	}


	public void setKvMap(final Map<String, Serializable> pKvMap) {
		this.kvMap = pKvMap;
	}


	@Override
	public int hashCode() {
		// Hashes the same three fields equals() compares, keeping the two consistent.
		return Objects.hashCode(this.getClientName(),this.getHostName(),this.getServiceName());
	}


	@Override
	public boolean equals(final Object obj) {
		// Accepts any ICCServiceClient and compares through getters, not fields.
		if (obj instanceof ICCServiceClient) {
			ICCServiceClient other = (ICCServiceClient) obj;
			return Objects.equal(this.getClientName(), other.getClientName())
					&&
					Objects.equal(this.getHostName(), other.getHostName())
					&&
					Objects.equal(this.getServiceName(), other.getServiceName());
		}
		return false;
	}


	@Override
	public String getClientName() {
		return this.clientName;
	}


	public void setClientName(final String pClientName) {
		this.clientName = pClientName;
	}


	@Override
	public long getPublishingTimeInMillis() {
		return this.publishingTimeInMillis;
	}


	public void setPublishingTimeInMillis(final long pTime) {
		this.publishingTimeInMillis = pTime;
	}


	@Override
	public String toString() {
		// Leaves out state, ip and kv map.
		return Objects.toStringHelper(this)
				.add("clientName", this.clientName)
				.add("serviceName", this.serviceName)
				.add("hostName", this.hostName)
				.add("lastUpdate", this.publishingTimeInMillis)
				.toString();
	}
}
