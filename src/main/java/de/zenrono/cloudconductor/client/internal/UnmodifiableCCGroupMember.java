/*
 * Read-only view of a group member. Every getter forwards to the wrapped member. The property map
 * is returned through Collections.unmodifiableMap, so writes throw UnsupportedOperationException,
 * while later changes to the wrapped member still show through.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.base.Preconditions;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * An unmodifiable decorator for a group member
 * 
 * 
 */
public class UnmodifiableCCGroupMember implements ICCGroupMember {

	private final ICCGroupMember groupMember;

	UnmodifiableCCGroupMember(ICCGroupMember groupMember) {
		// A null member is rejected with a NullPointerException from Preconditions.checkNotNull.
		Preconditions.checkNotNull(groupMember);
		this.groupMember = groupMember;
	}

	@Override
	public String getGroupName() {
		return this.groupMember.getGroupName();
	}

	@Override
	public String getHostName() {
		return this.groupMember.getHostName();
	}

	@Override
	public String getIp() {
		return this.groupMember.getIp();
	}

	@Override
	public Map<String, Serializable> getKvMap() {
		return Collections.unmodifiableMap(this.groupMember.getKvMap());
	}

	@Override
	public int hashCode() {
		// hashCode and equals forward to the wrapped member, so a wrapper hashes like its target.
		// equals passes the other object on unchanged, so comparing two wrappers depends on the
		// wrapped type's equals.
		return this.groupMember.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return this.groupMember.equals(obj);
	}

	@Override
	public String getClientName() {
		return this.groupMember.getClientName();
	}

	@Override
	public long getPublishingTimeInMillis() {
		return this.groupMember.getPublishingTimeInMillis();
	}

	@Override
	public String toString() {
		return "(Unmodifiable)" + this.groupMember.toString();
	}

}
