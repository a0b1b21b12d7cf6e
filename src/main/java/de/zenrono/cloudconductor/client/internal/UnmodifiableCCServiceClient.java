/*
 * Read-only view of a service client, used by CCServiceDependencyManager and its mock to hand out
 * hosts. Each getter forwards to the wrapped client. The property map is wrapped by
 * Collections.unmodifiableMap, so writes through it throw UnsupportedOperationException.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.base.Preconditions;

import de.zenrono.cloudconductor.client.data.CCClientServiceState;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * An unmodifiable decorator for an service client
 * 
 * 
 */
public class UnmodifiableCCServiceClient implements ICCServiceClient {

	private final ICCServiceClient info;

	UnmodifiableCCServiceClient(ICCServiceClient info) {
		// A null client is rejected with NullPointerException.
		Preconditions.checkNotNull(info);
		this.info = info;
	}

	@Override
	public CCClientServiceState getState() {
		return this.info.getState();
	}

	@Override
	public String getServiceName() {
		return this.info.getServiceName();
	}

	@Override
	public String getHostName() {
		return this.info.getHostName();
	}

	@Override
	public String getIp() {
		return this.info.getIp();
	}

	@Override
	public Map<String, Serializable> getKvMap() {
		// A view, not a copy: later changes to the wrapped client's map show through.
		return Collections.unmodifiableMap(this.info.getKvMap());
	}

	@Override
	public int hashCode() {
		return this.info.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Passes the other object on unchanged, so findService's Objects.equal comparison of two
		// wrappers depends on how the wrapped client's equals treats a wrapper.
		return this.info.equals(obj);
	}

	@Override
	public String getClientName() {
		return this.info.getClientName();
	}

	@Override
	public long getPublishingTimeInMillis() {
		return this.info.getPublishingTimeInMillis();
	}

	@Override
	public String toString() {
		return "(Unmodifiable)" + this.info.toString();
	}

}
