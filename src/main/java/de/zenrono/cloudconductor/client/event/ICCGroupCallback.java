/*
 * Listener for group membership events: a member added, removed or changed, or all members removed
 * at once.
 */
package de.zenrono.cloudconductor.client.event;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;

public interface ICCGroupCallback {
	
	void memberPropertiesChanged(ICCGroupMember member);

	void memberAdded(ICCGroupMember member);

	void memberRemoved(ICCGroupMember member);
	
	void allMembersRemoved();
	
}
