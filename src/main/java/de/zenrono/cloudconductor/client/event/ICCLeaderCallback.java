/*
 * Listener told whether this client or another member was selected as leader.
 */
package de.zenrono.cloudconductor.client.event;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;

public interface ICCLeaderCallback {
	
	void selectedOtherLeader(ICCGroupMember newLeader);
	
	void selectedAsLeader();

}
