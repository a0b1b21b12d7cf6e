/*
 * Contract for taking part in leader selection within one group: reports whether this client leads
 * and who leads, and notifies callbacks on change.
 */
package de.zenrono.cloudconductor.client.control;

import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.event.ICCLeaderCallback;

public interface ICCLeaderManager {
	
	boolean isLeader();
	
	ICCGroupMember getOwnMemberInfo();
	
	void register();

	void unregister();

	ICCGroupMember getCurrentLeader();
	
	void dispose();
	
	
	void addCallback(ICCLeaderCallback callback);
	void removeCallback(ICCLeaderCallback callback);
	
}
