/*
 * No-op implementation of every group callback, so a listener can extend it and override only the
 * events it needs.
 */
package de.zenrono.cloudconductor.client.event;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;

public class CCGroupCallbackAdapter implements ICCGroupCallback {

	@Override
	public void memberPropertiesChanged(ICCGroupMember member) {}
	
	@Override
	public void memberAdded(ICCGroupMember member) {}
	
	@Override
	public void memberRemoved(ICCGroupMember member) {}

	@Override
	public void allMembersRemoved() {}
	
}
