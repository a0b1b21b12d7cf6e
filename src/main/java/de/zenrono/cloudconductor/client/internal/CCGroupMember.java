/*
 * Serializable value object for one member of a group, stored as a Hazelcast map value by the
 * group manager (under its client name) and the leader manager (under its group name). Identity
 * for equals and hashCode is client name, host name and group name only; ip, timestamp and kv map
 * are ignored. So an entry republished with new properties still equals its older version, which
 * the leader listener relies on to stay quiet on refreshes.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.base.Objects;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;

import java.io.Serializable;
import java.util.Map;

public class CCGroupMember implements ICCGroupMember, Serializable {

	private static final long serialVersionUID = 1L;
	private String clientName;
	private String groupName;
	private String hostName;
	private String ip;
	private long publishingTimeInMillis;
	/**
	 * Free-form properties; the getter returns this live map, so changing the returned map changes
	 * this member.
	 */
	private Map<String, Serializable> kvMap;


	@Override
	public String getGroupName() {
		return this.groupName;
	}


	public void setGroupName(final String pGroupName) {
		this.groupName = pGroupName;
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
		return Objects.hashCode(this.getClientName(),this.getHostName(),this.getGroupName());
	}



	@Override
	public boolean equals(final Object obj) {
		// Accepts any ICCGroupMember and compares through getters, so a wrapped view can equal the
		// member it wraps.
		if (obj instanceof ICCGroupMember) {
			ICCGroupMember other = (ICCGroupMember) obj;
			return Objects.equal(this.getClientName(), other.getClientName())
					&&
					Objects.equal(this.getHostName(), other.getHostName())
					&&
					Objects.equal(this.getGroupName(), other.getGroupName());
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
	public String toString() {
		// Leaves out ip and kv map.
		return Objects.toStringHelper(this)
				.add("clientName", this.clientName)
				.add("groupName", this.groupName)
				.add("hostName", this.hostName)
				.add("lastUpdate", this.publishingTimeInMillis)
				.toString();
	}


	@Override
	public long getPublishingTimeInMillis() {
		return this.publishingTimeInMillis;
	}


	public void setPublishingTimeInMillis(final long pPublishingTimeInMillis) {
		this.publishingTimeInMillis = pPublishingTimeInMillis;
	}


}
